/*
 * Edits one method-call instruction as a line of the form target = object.method(params); with
 * each part a selection or button. The constructor lays out the six parts, fills the object list
 * from the current class and then either restores object, method, signature and target from the
 * instruction or picks the first object. Selection changes run from object to method to signature:
 * selectObject sets the class so and category objCat, selectMethod sets sm, and selectSignature
 * sets s and the return target. While dontModifyInstr is true these steps update only the display;
 * otherwise they write method, signature, target and all-"null" parameters back into the
 * instruction.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CodeLineMethodCall extends CodeLine implements ItemListener
{    
    static final String ASSIGN_TO = "ASSIGN_TO";
    static final String OBJECT = "OBJECT";
    static final String METHOD = "METHOD";
    static final String PARAMETERS = "PARAMETERS";
    
    /**
     * Object category kept in objCat: OBJ for a variable, OBJ_THIS and OBJ_SUPER for this and
     * super; any value other than OBJ is passed as true to the method selection and lets
     * selectMethod search the superclasses.
     */
    static final int OBJ_SUPER = 2;
    static final int OBJ_THIS = 1;
    static final int OBJ = 0;
    static final int MIN_WIDTH = 50;
    
    HiddenObjectSelection cbReturnAssign;
    JLabel lbAssign;
    HiddenObjectSelection cbObjects;
    JLabel lbDot;
    HiddenMethodSelection cbMethods;
    HiddenButton btParameters;
    ParameterEditor pe;
    int objCat = OBJ;
    /**
     * Current class, method and signature of the selection; selectObject, selectMethod and
     * selectSignature set them in that order, and the parameter button and parameter editor read
     * them.
     */
    ClassDef so;
    MethodDef sm;
    MethodDef.Signature s;
    String assignedTo;
    /**
     * Name of the object the line has taken over; each new selection is compared with it to tell
     * whether the type changed.
     */
    String object;    
    
    LiteralPool literalPool;
    
    Counter line;
    /**
     * True while the constructor restores selections from the instruction, so that the selection
     * methods show them without writing anything back.
     */
    boolean dontModifyInstr;

    public CodeLineMethodCall(
                    InstructionBlock parent,
                    LineIndent li,
                    ClassManager classes,
                    Context context,
                    String currClass,
                    InstrCallMethod instr,
                    LiteralPool literalPool,
                    ResourceBundle rb)
    {
        super(parent, li, classes, context, currClass, instr, rb);
        this.literalPool = literalPool;
        
        cfInactiv.setEditable(true);
        line = new Counter(0);
        assignedTo = null;
        object = null;
        
        // Initialisiere Elemente
        cbReturnAssign = new HiddenObjectSelection(context, literalPool);
        lbAssign = new JLabel("=");
        cbObjects = new HiddenObjectSelection(context, literalPool);
        lbDot = new JLabel(".");
        cbMethods = new HiddenMethodSelection(null);
        btParameters = new HiddenButton();
        pe = null;
        
        // Registriere Popupmenu
        makePopupSensible(cbReturnAssign);
        makePopupSensible(lbAssign);
        makePopupSensible(cbObjects);
        makePopupSensible(lbDot);
        makePopupSensible(cbMethods);
        makePopupSensible(btParameters);

        registerHiddenElement(cbReturnAssign);  
        registerHiddenElement(cbObjects);       
        registerHiddenElement(cbMethods);       
        registerHiddenElement(btParameters);    
        
        cbReturnAssign.setIndent(cbReturnAssign.getMinimumWidth() + cbReturnAssign.getAdditionalWidth());
        
        // Ausrichtung von Objekten und Gleichheitszeichen setzen
        lbAssign.setHorizontalAlignment(JLabel.CENTER);
        // The "=" label is given at least 20 pixels of preferred and minimum width, keeping room
        // around the centred sign.
        Dimension d = lbAssign.getPreferredSize();
        d.width = Math.max(20, d.width);
        lbAssign.setPreferredSize(d);
        d = lbAssign.getMinimumSize();
        d.width = Math.max(20, d.width);
        lbAssign.setMinimumSize(d);
        cbObjects.setHorizontalAlignment(JLabel.RIGHT);      
           
        // Setze Inhalt
        btParameters.setText("(...)");
        
        // Setze Farben
        ColorTable ct = ColorTable.getStdColorTable();
        cbReturnAssign.setFontColor(ct.getObjectColor());
        lbAssign.setForeground(ct.getSignColor());
        cbObjects.setFontColor(ct.getObjectColor());
        lbDot.setForeground(ct.getSignColor());
        cbMethods.setFontColor(ct.getMethodColor());
        btParameters.setFontColor(ct.getSignColor());
        
        // ActionCommands setzen
        cbReturnAssign.setActionCommand(ASSIGN_TO);
        cbObjects.setActionCommand(OBJECT);
        cbMethods.getEditableComp().setActionCommand(METHOD);
        btParameters.getEditableComp().setActionCommand(PARAMETERS);
        
        // ActionListener hinzufuegen
        cbObjects.addActionListener(this);
        cbReturnAssign.addActionListener(this);
        // The method selection reports through itemStateChanged, unlike the other parts, which
        // report through actionPerformed.
        cbMethods.addItemListener(this);
        btParameters.getEditableComp().addActionListener(this);
                
        // Erzeuge Layout
        JPanel cp = getCodePanel();
        // One row of six cells: target, "=", object, ".", method and parameters; only the
        // parameters button has horizontal weight and fill, so it takes all the spare width.
        GridBagLayout layout = new GridBagLayout();
        cp.setLayout(layout);
        GridBagConstraints c = new GridBagConstraints();
        
        // Rueckgabefeld
        c.gridx = 0; 
        c.gridy = 0; 
        c.gridwidth = 1; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 0.0; 
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        layout.addLayoutComponent(cbReturnAssign, c);
        cp.add(cbReturnAssign);
        
        // Zuweisungsoperator
        c.gridx = 1; 
        c.gridy = 0; 
        c.gridwidth = 1; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 0.0; 
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        layout.addLayoutComponent(lbAssign, c);
        cp.add(lbAssign);
        
        // Objekt
        c.gridx = 2; 
        c.gridy = 0; 
        c.gridwidth = 1; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 0.0; 
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER; 
        layout.addLayoutComponent(cbObjects, c);
        cp.add(cbObjects);
        
        // Punkt
        c.gridx = 3; 
        c.gridy = 0; 
        c.gridwidth = 1; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 0.0; 
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER; 
        layout.addLayoutComponent(lbDot, c);
        cp.add(lbDot);
        
        // Methode
        c.gridx = 4;       
        c.gridy = 0; 
        c.gridwidth = GridBagConstraints.RELATIVE; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 0.0; 
        c.weighty = 0.0;    
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER; 
        layout.addLayoutComponent(cbMethods, c);
        cp.add(cbMethods);
        
        // Parameter
        c.gridx = 5;     
        c.gridy = 0; 
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        layout.addLayoutComponent(btParameters, c);
        cp.add(btParameters);
        
        // Initialisiere InitElemente
        InstrCallMethod code = instr;
        // Set before any selection so that restoring the stored object, method and signature does
        // not overwrite the instruction's parameters or target.
        dontModifyInstr = true;
        addObjetcs();
        // Waehle Objekt, Methode, Signatur und Rueckgabeobjekt aus
        if(code.getObject() != null)
        {
            // Waehle Objekt
            cbObjects.setSelectedObject(code.getObject());
            
            // Waehle Methode
            cbMethods.getEditableComp().setSelectedItem(code.getMethod());
            System.out.println(code.getMethod());
            
            // Waehle Signatur
            selectSignature(code.getMethodSignature());
            
            // Waehle Rueckgabeobjekt
            if(code.getAssingTo() != null)
                cbReturnAssign.setSelectedObject(code.getAssingTo());
            
            // Initialisiere 
            object = code.getObject();
            dontModifyInstr = false;
        }
        else
        {
            // In this branch the flag is cleared before the first object is chosen, so any
            // selection handling reached from here may write into the instruction.
            dontModifyInstr = false;
            cbObjects.selectFirstObject();
            object = cbObjects.getSelectedObject();
        }
        
        // When the instruction has no parameters yet, the placeholder count comes from s, so a
        // signature must be selected by now.
        refreshParametersButton();
    }

    /**
     * Shows the instruction's parameters as (p1,p2,...); on the button. Without stored parameters,
     * one "null" per parameter of the current signature is shown, so s must be set. A pooled
     * literal shows its literal value; an array element shows its object with the index in
     * brackets, the index itself resolved through the literal pool when it is a literal. For
     * example, a literal 5 followed by a plain variable x gives (5,x); and an empty list gives
     * ();.
     */
    protected void refreshParametersButton()
    {
        String ps[] = ((InstrCallMethod)instr).getParameters();
        
        if(ps == null)
        {
            ps = new String[s.getParams().length];
            
            for(int i = 0; i < ps.length; i++)
            {
                ps[i] = "null";
            }
        }
        
        String delim = "";
        StringBuffer psList = new StringBuffer();
        for(int i = 0; i < ps.length; i++)
        {
            psList.append(delim);
            String p = ps[i];
            if(context.isArray(ps[i]))
            {
                p = Context.getObject(ps[i]);
                String idx = Context.getIndex(ps[i]);
                if(idx != null)
                {
                    if(literalPool.isLiteral(idx))
                        p += "[" + literalPool.getLiteral(idx) + "]";
                    else
                        p += "[" + idx + "]";
                }
            }           
            // The literal check on the whole parameter takes precedence over the array text built
            // above.
            psList.append(literalPool.isLiteral(ps[i]) ?  literalPool.getLiteral(ps[i]) : p);
            delim = ",";
        }
        btParameters.setText("(" + psList.toString() + ");");
    }
    
    /**
     * Initialisiere die Combobox mit Objekten, die zum aktuellen Kontext
     * passen.
     * 
     */
    protected void addObjetcs()
    {
        cbObjects.setItems(classes.getClassDef(currClass));
    }    
    
    /**
     * Waehle ein Objekt aus. Zum Objekt passende Methoden sind in der
     * Methoden Combobox enthalten.
     * 
     * @param o
     * @return false, and nothing changes, if the object offers no method
     */
    protected boolean selectObject(String o)
    {
        ClassDef cd;
        // this and super resolve from the current class; any other name is looked up as a variable
        // type in the context, and an array type is reduced to its element type, so the methods
        // offered are those of the element class.
        if(o.equals("this"))
        {
            cd = classes.getClassDef(currClass);
        }
        else if(o.equals("super"))
        {
            cd = classes.getClassDef(currClass).getSuperClass();
        }
        else
        {
            System.out.println("o=" + o);
            String t = context.getType(o);
            if(VarDecl.isArrayType(t))
                t = VarDecl.arrayType(t);
            cd = classes.getClassDef(t);
        }
        // An object whose class offers no method is not taken over.
        if(cd == null || cd.getMethodsCount() == 0)
            return false;
        so = cd;
        objCat = o.equals("this") ? OBJ_THIS : o.equals("super") ? OBJ_SUPER : OBJ;
        
        cbMethods.setClassDef(so, objCat != OBJ);
        // The first method is selected only when the type differs from that of the previous
        // object, so switching between two variables of one type keeps the chosen method.
        if(object == null 
                || o == null 
                || !context.getType(object).equals( context.getType(o) ))
        selectMethod(cbMethods.getEditableComp().getItemAt(0).toString());
        return true;
    }
    
    /**
     * Waehle eine Methode aus. Die Methode wird vom aktuellen Objekt
     * geliefert. Folglich kann eine Methode von der Superklasse geliefert
     * werden, wenn ein Objekt gecastet wurde.
     * <p>
     * Alternativ kann die private/statische Methode der aktuellen Klasse
     * geliefert werden, wenn das aktuelle Objekt eine Instanz der aktuellen
     * Klasse ist.
     * 
     * @param m
     */
    protected void selectMethod(String m)
    {
        // Suche Signatur
        sm = so.getMethod(m);
        // Methode nicht statisch bzw. in der aktuelle Klasse
        // -> alle Methoden stehen zur Auswahl
        if(sm == null && objCat != OBJ)
        {
            // The superclass walk stops at the first class that defines m or at the end of the
            // chain; the name must be found, since a null sm makes getFirstSignature below throw
            // NullPointerException.
            ClassDef superCD = so.getSuperClass();
            while(sm == null && superCD != null)
            {
                sm = superCD.getMethod(m);
                superCD = superCD.getSuperClass();
            }
        }
        // A newly selected method always starts on its first signature.
        selectSignature(sm.getFirstSignature());
        if(!dontModifyInstr)
        {
        // The parameter array is sized to the new signature and filled with the text "null", which
        // clears the parameters of the previous method.
        String params[] = new String[s.getParams().length];
        for(int i = 0; i < params.length; i++)
        {
            params[i] = "null";
        }
        ((InstrCallMethod)instr).callMethod(sm.getName(), s);
        ((InstrCallMethod)instr).setParameters(params);
        }
        // Because sm is already set, the item event that may follow this selection finds the same
        // name in itemStateChanged and does nothing there.
        cbMethods.getEditableComp().setSelectedItem(m);
        refreshParametersButton();
    }
    
    /**
     * Waehle eine Signatur aus, wenn mehrere Signaturen fuer eine Methode
     * existieren. Bei jedem Wechsel der Methodensignatur muessen die aktuellen
     * Parameter entsprechend ueberarbeitet werden.
     * 
     * @param sig
     */
    protected void selectSignature(MethodDef.Signature sig)
    {
        // Signatures are compared by reference, so selecting the current one again changes
        // nothing.
        if(this.s != sig)
        {
            this.s = sig;
            System.out.println(s.getId());
            // Without a return value the target is disabled, "=" is hidden and any stored
            // assignment is cleared; within this class "=" becomes visible again only in the
            // ASSIGN_TO branch of actionPerformed.
            if(s.getReturnType() == null || s.getReturnType().equals("void"))
            {
                cbReturnAssign.setEditable(false);
                lbAssign.setVisible(false);
                if(!dontModifyInstr)
                {
                ((InstrCallMethod) instr).assignTo(null);
                }
                assignedTo = null;
            }
            else
            {
                // With a return value the target is offered items for the return type, and
                // setArrayTypeOnly is told whether that type is an array type.
                cbReturnAssign.setItems(s.getReturnType());
                cbReturnAssign.setEditable(true);
                cbReturnAssign.setArrayTypeOnly(VarDecl.isArrayType(s.getReturnType()));
            }
        }
    }
       
    /**
     * Colours the line and its code panel with the error colour, or resets both to null so that
     * Swing paints them with their parent's background.
     */
    protected void hasErrors(boolean b)
    {
        if(b)
        {
            setBackground(ColorTable.getStdColorTable().getErrorColor());
            getCodePanel().setBackground(ColorTable.getStdColorTable().getErrorColor());
        }
        else
        {
            setBackground(null);
            getCodePanel().setBackground(null);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {        
        // Setze Parameter
        if(e.getActionCommand().equals(PARAMETERS))
        {
            // The parameter editor is built once and reused, and each time it is given the current
            // class, method, signature and instruction.
            if(pe == null)
                pe = new ParameterEditor(Hooplu.mainFrame, rb);
            if(object.equals("this"))
            {
                pe.setParameters(so, sm, s, (InstrCallMethod) instr, context, literalPool);
            }
            else
            {
                pe.setParameters(so, sm, s, (InstrCallMethod) instr, context, literalPool);
            }
            // The display is updated only on approval; the editor may have changed the
            // instruction's signature, so that signature is selected again before the button text
            // is rebuilt.
            if(pe.showDialog() == ParameterEditor.APPROVED)
            {
                // Waehle Signatur aus
                selectSignature(((InstrCallMethod)instr).getMethodSignature());
                refreshParametersButton();

            }
            
        }
        // Aendere Objekt
        else if(e.getActionCommand().equals(OBJECT))
        {
            String sObject = cbObjects.getSelectedObject();
            // Choosing the same object again does nothing.
            if(object == null ||
                    !object.equals(sObject))
            {
            // If selectObject rejects the object, the method returns before object or the
            // instruction change.
            if(!selectObject(Context.getObject(sObject)))
            {
                // The line keeps its object; a new line goes on to the next object.
                if(object != null)
                    cbObjects.setSelectedObject(object);
                else if(cbObjects.getEditableComp().cbObjects.getSelectedIndex() + 1 < cbObjects.getItemCount())
                    cbObjects.getEditableComp().cbObjects.setSelectedIndex(cbObjects.getEditableComp().cbObjects.getSelectedIndex() + 1);
                return;
            }
            // Waehle die erste Methode, sofern die beiden Objekte
            // verschiedene Typen besitzen
            if(object == null 
                    || sObject == null 
                    || !context.getType(object).equals( context.getType(sObject) ))
            {
                // On a type change the first method of the new class is chosen, which also resets
                // the instruction's method and parameters unless dontModifyInstr is set.
                selectMethod(cbMethods.getEditableComp().getItemAt(0).toString());
                selectSignature(s);
            }
            if(!dontModifyInstr)
            {
            // object is taken over only while the instruction may be written, and the
            // instruction's object is set to the same value.
            object = sObject;
            String params[] = new String[s.getParams().length];
            for(int i = 0; i < params.length; i++)
            {
                params[i] = "null";
            }
            ((InstrCallMethod) instr).setObject(object);
            if(!(object != null 
                    && sObject != null 
                    && context.getType(object).equals( context.getType(sObject) )))
            {
            ((InstrCallMethod)instr).callMethod(sm.getName(), s);
            ((InstrCallMethod)instr).setParameters(params);
            }
            }
            }
        }
        else if(e.getActionCommand().equals(ASSIGN_TO))
        {
            String o = cbReturnAssign.getSelectedObject();
            // An empty selection means no target: null is stored and "=" is hidden.
            if(o.length() <= 0)
                o = null;
            if(!dontModifyInstr)
            {
                ((InstrCallMethod)instr).assignTo(o);
            }
            assignedTo = o;
            lbAssign.setVisible(o != null);
        }
        else
            super.actionPerformed(e);
        
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Reacts only to the method combo, and only when the chosen name differs from sm, which
        // skips the event caused by selectMethod's own setSelectedItem. A new method gets its
        // first signature and, unless dontModifyInstr is set, a parameter list of "null" entries
        // sized to that signature.
        if(e.getSource().equals(cbMethods.getEditableComp()))
        {
            Object item = cbMethods.getEditableComp().getSelectedItem();
            if(item != null && !sm.getName().equals(item.toString()))
            {
                selectMethod(item.toString());
                selectSignature(s);
                if(!dontModifyInstr)
                {
                    String params[] = new String[s.getParams().length];
                    for(int i = 0; i < params.length; i++)
                    {
                        params[i] = "null";
                    }
                    ((InstrCallMethod)instr).callMethod(sm.getName(), s);
                    ((InstrCallMethod)instr).setParameters(params);
                }
            }
        }
    }
}
