/*
 * Shows the local variables of one method signature as a single HTML button in the code panel.
 * Clicking it opens a VariableDefinitionDialog filled from the vars array. On approval the
 * differences are written into sig and vars is rebuilt from sig. Then, whether or not the dialog
 * was approved, refreshParameterField regenerates the button text, ReturnTypeChangedListeners are
 * told and the enclosing panels are validated. vars is the copy of sig's declarations that both
 * the dialog and the text are built from.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * VariableBlock is a <code>CodeLine</code> shows the local variables
 * defined for a MethodDef.Signature.
 * 
 * 
 * @see evnovel.hooplu.interpreter.MethodDef
 */
public class VariableBlock extends PassiveCodeLine {

    /**
     * Action command sent by the button's editable component and matched in actionPerformed.
     */
    static final String VARIABELS = "VARIABLES";

    HiddenMultilineButton btVariables;
    /**
     * Created on the first click and reused afterwards.
     */
    VariableDefinitionDialog vdd = null;

    StringBuffer sb;

    MethodDef.Signature sig;

    /**
     * Localized texts of the opening and closing comment lines, read from rb.
     */
    String cmBV, cmEV;

    VarDecl[] vars;

    Vector<ReturnTypeChangedListener> retTypeChgListeners;

    /**
     * Constructs a new VariableBlock line in the parent
     * <code>InstructionBlock</code> indented by the <code>LineIndent</code>
     * <EM>li</EM>.
     * @param parent The parent <code>InstructionBlock</code>
     * @param li The indention of the instruction block.
     * @param classes The classes known at this position.
     * @param currClass The name of the current class.
     * @param rb The locales of the texts shown in this instruction block.
     * @param sig The MethodDef.Signature for which the variables are shown.
     */
    public VariableBlock(InstructionBlock parent, LineIndent li, ClassManager classes,
                         Context context, String currClass, ResourceBundle rb, MethodDef.Signature sig) {
        super(parent, li, classes, context, currClass, null, rb);

        this.sig = sig;
        retTypeChgListeners = new Vector<ReturnTypeChangedListener>();

        sb = new StringBuffer();

        cmBV = rb.getString("VARIABLE_BLOCK.BEGIN");
        cmEV = rb.getString("VARIABLE_BLOCK.END");

        btVariables = new HiddenMultilineButton();
        btVariables.setIndent(btVariables.getMinimumWidth() + btVariables.getAdditionalWidth());
        makePopupSensible(btVariables);

        registerHiddenElement(btVariables);

        btVariables.getEditableComp().setActionCommand(VARIABELS);
        btVariables.getEditableComp().addActionListener(this);

        btVariables.setHTMLStyle();

        // initialise variable table
        Enumeration<VarDecl> vs = sig.getVariableDelarations();
        // The array is sized by the count and filled from the enumeration, so both must agree on
        // the number of variables.
        vars = new VarDecl[sig.getVariableCount()];

        int i = 0;
        while (vs.hasMoreElements()) {
            vars[i] = vs.nextElement();
            i++;
        }

        // Must run after vars is filled, since the text is built from it.
        refreshParameterField();

        btVariables.setStaticButtonText(rb.getString("VARIABLE_BLOCK.DEFINE"));
        // The indent is computed again now that the static text is set.
        btVariables.setIndent(btVariables.getMinimumWidth() + btVariables.getAdditionalWidth());

        // add parameter button to panel
        JPanel code = getCodePanel();

        GridBagLayout l = new GridBagLayout();
        code.setLayout(l);

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        // A width and height of 0 equal GridBagConstraints.REMAINDER, so the button takes the rest
        // of its row and column, anchored west without stretching.
        c.gridwidth = 0;
        c.gridheight = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;

        l.addLayoutComponent(btVariables, c);
        code.add(btVariables);
    }

    /**
     * Null and an already registered listener are ignored, so each listener is called once per
     * change.
     */
    synchronized public void addReturnTypeChangedListener(ReturnTypeChangedListener l) {
        if (l != null) {
            if (!retTypeChgListeners.contains(l)) {
                retTypeChgListeners.add(l);
            }
        }
    }

    synchronized public void removeReturnTypeChangedListener(ReturnTypeChangedListener l) {
        if (l != null) {
            retTypeChgListeners.remove(l);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        System.out.println(e.getActionCommand());

        if (e.getActionCommand().equals(VARIABELS)) {

            if (vdd == null) {
                vdd = new VariableDefinitionDialog(Hooplu.mainFrame, "", context, rb, VariableDefinitionDialog.VARIABLE_DIALOG);
            }

            // The dialog is given the current list every time it opens.
            vdd.setVariables(vars);

            if (vdd.showDialog() == VariableDefinitionDialog.APPROVED) {
                // Keyed by name, so changes are detected per variable name.
                Hashtable<String, VarDecl> oldVars = new Hashtable<String, VarDecl>();
                for (int i = 0; i < vars.length; i++) {
                    oldVars.put(vars[i].getVarName(), vars[i]);
                }

                Hashtable<String, VarDecl> newVars = new Hashtable<String, VarDecl>();
                VarDecl[] vs = vdd.getVariables();
                for (int i = 0; i < vs.length; i++) {
                    newVars.put(vs[i].getVarName(), vs[i]);
                }

                // Each new name is added, a kept name with another type is removed and added
                // again, and a kept name with the same type is left as is. Example: old a:Int,
                // b:String and new a:String, c:Int replace a, add c and leave b for removal below.
                Enumeration<String> varNames = newVars.keys();

                while (varNames.hasMoreElements()) {
                    String v = varNames.nextElement();

                    if (oldVars.containsKey(v)) {
                        VarDecl vd = oldVars.get(v);

                        if (!vd.getVarType().equals(newVars.get(v).getVarType())) {
                            sig.removeVariable(v);
                            sig.addVariable(newVars.get(v));
                        }

                        // Removing matched names leaves in oldVars only the variables deleted in
                        // the dialog.
                        oldVars.remove(v);
                    } else {
                        sig.addVariable(newVars.get(v));
                    }
                }

                varNames = oldVars.keys();
                while (varNames.hasMoreElements()) {
                    sig.removeVariable(varNames.nextElement());
                }

                // Rebuilt from sig rather than from the dialog, so vars follows sig's own order.
                vars = new VarDecl[sig.getVariableCount()];
                int i = 0;
                Enumeration<VarDecl> vds = sig.getVariableDelarations();
                while (vds.hasMoreElements()) {
                    vars[i++] = vds.nextElement();
                }
            }

            refreshParameterField();
            // The return line offers the variables of the return type, so it is refilled.
            for (ReturnTypeChangedListener l : retTypeChgListeners)
                l.refreshReturnValues(new ReturnTypeChangedEvent(this, sig.getReturnType()));

            // Validates the grandparent when there is one, otherwise the parent or this line, so
            // the new button text is laid out.
            if (getParent() != null) {
                if (getParent().getParent() != null) {
                    getParent().getParent().validate();
                } else {
                    getParent().validate();
                }
            } else {
                validate();
            }
        } else {
            // Other commands go to the PassiveCodeLine handling.
            super.actionPerformed(e);
        }
    }

    /**
     * Builds the button's HTML: a comment-colored "// " line with the begin text, one line per
     * variable with type, name and ";" in their own colors, then a "// " line with the end text.
     * For vars holding Int count, the middle line reads Int count; in three colors.
     */
    protected void refreshParameterField() {
        ColorTable ct = ColorTable.getStdColorTable();

        sb.setLength(0);
        sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
        sb.append("<font color=\"");
        sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
        sb.append("\">//&nbsp;");

        sb.append(cmBV);

        VarDecl[] ps = vars;
        for (int i = 0; i < ps.length; i++) {
            sb.append("<br/><font color=\"");
            sb.append(ColorTable.colorToHTML(ct.getClassColor()));
            sb.append("\">");
            // An array variable shows the text of getArrayType followed by a sign-colored [ ].
            if (ps[i].isArrayType()) {
                sb.append(ps[i].getArrayType());
                sb.append("<font color=\"");
                sb.append(ColorTable.colorToHTML(ct.getSignColor()));
                sb.append("\">&nbsp;[&nbsp;]");
            } else {
                sb.append(ps[i].getVarType());
            }
            sb.append("</font>&nbsp;<font color=\"");
            sb.append(ColorTable.colorToHTML(ct.getObjectColor()));
            sb.append("\">");
            sb.append(ps[i].getVarName());
            sb.append("</font><font color=\"");
            sb.append(ColorTable.colorToHTML(ct.getSignColor()));
            sb.append("\">;</font>");
        }

        sb.append("<br/><font color=\"");
        sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
        sb.append("\">//&nbsp;");
        sb.append(cmEV);
        sb.append("</font></font></b>");

        System.out.println(sb);

        btVariables.setText(sb.toString());
    }
}
