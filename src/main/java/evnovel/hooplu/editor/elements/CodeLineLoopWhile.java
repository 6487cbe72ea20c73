/*
 * Edits a while loop as one editor line: a coloured "while" keyword and a multi-line button
 * showing the loop's conditions form the head, and the loop's statements sit below it in the
 * footer. The constructor lays out the head, then refreshCodeLine renders the conditions and
 * builds a fresh StatementBlock from the instruction's loop block. Pressing the condition button
 * opens a condition editor on that same block and, on approval, re-renders only the condition
 * text. markLine marks this line when it owns the given instruction and otherwise passes the
 * request down into the body.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.Block;
import evnovel.hooplu.interpreter.instructions.Condition;
import evnovel.hooplu.interpreter.instructions.InstrBlock;
import evnovel.hooplu.interpreter.instructions.InstrLoopWhile;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CodeLineLoopWhile extends CodeLineBlock
{
    /**
     * Serves both as the resource key for the button's placeholder text and as the action command
     * that actionPerformed matches.
     */
    static final String DEFINE_CONDITIONS = "CODELINE_IF_ELSE.DEFINE_CONDITIONS";
    static final String OPTIONAL_BLOCKS = "CODELINE_OPTIONAL_CONDITIONS";
    
    JLabel lbWhileKeyword;
    HiddenMultilineButton btCondition;
    /**
     * Condition editor, created on the first button press and reused for every later one.
     */
    ConditionEditorDialog ced = null;
    /**
     * Statement editor for the loop body; refreshCodeLine replaces it on each call, and markLine
     * searches it for instructions that are not this line's own.
     */
    StatementBlock body;  

    public CodeLineLoopWhile (ClassView cv,
                           InstructionBlock parent, 
                           LineIndent li,
                           ClassManager classes,
                           Context context,
                           String currClass,
                           InstrLoopWhile instr,
                           ClassDef owner, 
                           MethodDef methodDef,
                           MethodDef.Signature signature,
                           ResourceBundle rb)
    {
        // The loop block is handed to the superclass as this line's instruction block, the same
        // block whose conditions and statements the rest of the class edits.
        super(cv, parent, li, classes, context, currClass, instr, owner, methodDef, signature, instr.getLoopBlock(), rb);
        cfInactiv.setEditable(true);
        
        JPanel cp = getCodePanel();
        
        lbWhileKeyword = new JLabel("while");
        lbWhileKeyword.setForeground(ColorTable.getStdColorTable().getKeywordColor());
        
        btCondition = new HiddenMultilineButton();
        btCondition.setHTMLStyle();
        btCondition.setStaticButtonText(rb.getString(DEFINE_CONDITIONS));
        btCondition.getEditableComp().setActionCommand(DEFINE_CONDITIONS);
        btCondition.getEditableComp().addActionListener(this);
        registerHiddenElement(btCondition);

        makePopupSensible(lbWhileKeyword);
        makePopupSensible(btCondition);

        // The head grid has two rows and three columns: the keyword in row 0 of column 0 above a
        // filler, the condition button spanning both rows in column 1, and two fillers in column 2
        // whose horizontal weight pushes keyword and button to the left.
        GridBagLayout l = new GridBagLayout();
        cp.setLayout(l);
        GridBagConstraints c = new GridBagConstraints();
        JLabel lb;
        
        // Add keyword while
        c.gridx = 0; 
        c.gridy = 0;
        c.gridwidth = 1; 
        // -1 is GridBagConstraints.RELATIVE, so the keyword takes the rows up to the last one and
        // leaves row 1 to the filler below it.
        c.gridheight = -1; 
        c.weightx = 0.0; 
        c.weighty = 0.0;
        c.insets = new Insets(6, 00, 00, 00);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;      
        l.addLayoutComponent(lbWhileKeyword, c);
        cp.add(lbWhileKeyword);
        
        // Padding below keyword
        c.gridx = 0; 
        c.gridy = 1;
        c.gridwidth = 1; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 0.0; 
        c.weighty = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        lb = new JLabel();
        makePopupSensible(lb);
        l.addLayoutComponent(lb, c);
        cp.add(lb);
        
        // Add condition button
        c.gridx = 1; 
        // The constraints object is reused, so any field not reassigned here, such as the zero
        // insets set for the filler above, carries over from the previous component.
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.RELATIVE; 
        // Spanning both rows lets the button grow with multi-line condition text while the keyword
        // stays in the top row.
        c.gridheight = 2; 
        c.weightx = 0.0; 
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        l.addLayoutComponent(btCondition, c);
        cp.add(btCondition);
        
        // Padding right of buttons
        c.gridx = 2; 
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.gridheight = GridBagConstraints.RELATIVE; 
        c.weightx = 1.0; 
        c.weighty = 0.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        lb = new JLabel();
        makePopupSensible(lb);
        l.addLayoutComponent(lb, c);
        cp.add(lb);    
        
        // Padding below of buttons
        c.gridx = 2; 
        c.gridy = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 1.0; 
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        lb = new JLabel();
        makePopupSensible(lb);
        l.addLayoutComponent(lb, c);
        cp.add(lb);
        
        // Renders the current conditions and builds the body once the head is in place.
        refreshCodeLine();
    }
    
    
    /**
     * Handles only the condition button; every other command goes to the superclass. The dialog is
     * given the loop block itself, and the button text is re-rendered only when the dialog reports
     * APPROVED, so a cancelled edit leaves the shown text as it was.
     */
    public void actionPerformed(ActionEvent e)
    {
        if(e.getActionCommand().equals(DEFINE_CONDITIONS))
        {
            if(ced == null)
                ced = new ConditionEditorDialog(Hooplu.mainFrame, context, currClass, rb, instr.getSignatureId(), instr);
            System.out.println("Start condition editing");
            if(ced.showDialog(((InstrLoopWhile)instr).getLoopBlock()) == ConditionEditorDialog.APPROVED)
            {
                System.out.println("End condition editing -> refresh conditions");
                refreshConditions(((InstrLoopWhile)instr).getLoopBlock(), btCondition);
            }
            System.out.println("End condition editing done.");
        }
        else
            super.actionPerformed(e);
    }
    
    /**
     * Renders the block's conditions as HTML into the button: an opening bracket, each condition
     * as object or object.method(params), the operator on a new line before every condition after
     * the first, and a closing bracket. Parameters found in the literal pool show their literal
     * value; all others go through elementText. For example, an AND block holding a and b.isX with
     * the literal 5 renders as (a, a line break, then && b.isX(5)); a block with no conditions
     * renders as ().
     */
    protected void refreshConditions(Block b, HiddenMultilineButton f)
    {
        // The ampersands are written as HTML entities because the text is shown as HTML; && stands
        // for an AND block, || for any other.
        String op = b.isAndOp() ? "&amp;&amp;" : "||";  
        
        
        
        Enumeration<Condition> cs = b.getConditions();
        ColorTable ct = ColorTable.getStdColorTable();
        StringBuffer sb = new StringBuffer();
        sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
        sb.append("<font color=\"");
        sb.append(ColorTable.colorToHTML(ct.getSignColor()));
        sb.append("\">(</font>");
        // insertOp is false only for the first condition, so the operator goes between conditions
        // and never before the first one.
        boolean insertOp = false;
        while(cs.hasMoreElements())
        {
            if(insertOp == true)
            {
                sb.append("<br>");
                sb.append("<font color=\"");
                sb.append(ColorTable.colorToHTML(ct.getSignColor()));
                sb.append("\">");
                sb.append(op);
                sb.append("</font>&nbsp;");
            }
            else
                insertOp = true;
            Condition c = cs.nextElement();
            sb.append("<font color=\"");
            sb.append(ColorTable.colorToHTML(ct.getObjectColor()));
            sb.append("\">");
            sb.append(elementText(c.getObject()));
            sb.append("</font>");
            // A condition without a method shows its object alone, with no dot or brackets.
            if(c.getMethod() != null)
            {
                sb.append("<font color=\"");
                sb.append(ColorTable.colorToHTML(ct.getSignColor()));
                sb.append("\">.</font>");
                
                // Method
                sb.append("<font color=\"");
                sb.append(ColorTable.colorToHTML(ct.getMethodColor()));
                sb.append("\">");
                sb.append(c.getMethod());
                sb.append("</font>");
                
                // Parameterklammer oeffnen "("
                sb.append("<font color=\"");
                sb.append(ColorTable.colorToHTML(ct.getSignColor()));
                sb.append("\">(</font>");

                // Parameter auflisten
                String[] ps = c.getParameters();
                LiteralPool lp = context.getClassManager().getLiteralPool();
                for(int i = 0; i < ps.length; i++)
                {
                    // Komma einfuegen
                    if(i > 0)
                    {
                        sb.append("<font color=\"");
                        sb.append(ColorTable.colorToHTML(ct.getSignColor()));
                        sb.append("\">,</font>&nbsp;");
                    }
                    // Parameter einfuegen
                    if(lp.isLiteral(ps[i]))
                    {
                        sb.append("<font color=\"");
                        sb.append(ColorTable.colorToHTML(ct.getLiteralColor()));
                        sb.append("\">");
                        sb.append(lp.getLiteral(ps[i]));
                        sb.append("</font>");
                    }
                    else
                    {
                        sb.append("<font color=\"");
                        sb.append(ColorTable.colorToHTML(ct.getObjectColor()));
                        sb.append("\">");
                        sb.append(elementText(ps[i]));
                        sb.append("</font>");
                    }
                }
                
                // Parameterklammer schliessen ")"
                sb.append("<font color=\"");
                sb.append(ColorTable.colorToHTML(ct.getSignColor()));
                sb.append("\">)</font>");
            }
        }
        sb.append("<font color=\"");
        sb.append(ColorTable.colorToHTML(ct.getSignColor()));
        sb.append("\">)</font>");
        sb.append("</font></b>");
        // revalidate lets the layout resize the button to the new number of lines.
        f.setText(sb.toString());
        f.revalidate();
    }
    
    
    /**
     * Picks the while colour, or the alternative one when the parent panel already has the while
     * colour, so a loop placed in a panel of that colour stands out from it.
     */
    protected Color getBGColor()
    {
        Color c = ColorTable.getStdColorTable().getWhileBlockColor();
        
        if( parent instanceof JPanel && c.equals( ((JPanel) parent).getBackground() ) )
        {
            c = ColorTable.getStdColorTable().getWilBlockAlternativeColor();
        }
        return c;
    }
    
    /**
     * Only installs a GridBagLayout on the footer; refreshCodeLine casts the footer's layout to
     * GridBagLayout, so this layout must be in place before any refresh, and the body is added
     * there rather than here.
     */
    protected void fillBlock(ClassView cv, LineIndent li, ClassDef owner, MethodDef methodDef, InstrBlock instrBlock) 
    {
        GridBagLayout l = new GridBagLayout();
        footer.setLayout(l);     
    }
    
    /**
     * Rebuilds the footer from scratch: removeAll drops the previous body, the condition text is
     * re-rendered, and a new StatementBlock for the loop block fills the whole footer, taking all
     * spare width and height. The body is given getBGColor so its colour follows this line's
     * choice.
     */
    protected void refreshCodeLine()
    {{ 
        System.out.println("Refresh CodeLineIfElse");
        footer.removeAll();
        GridBagLayout l = (GridBagLayout) footer.getLayout();
        GridBagConstraints c = new GridBagConstraints();
        
        Block b = ((InstrLoopWhile)instr).getLoopBlock();
        
        refreshConditions(b, btCondition);
        // Add loop body
        body = new StatementBlock(cv, owner, methodDef, signature, context, b, rb, li, getBGColor());

        c.gridx = 0; 
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER; 
        c.gridheight = GridBagConstraints.REMAINDER; 
        c.weightx = 1.0; 
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        l.setConstraints(body, c);
        footer.add(body);
        footer.revalidate();       
    }}
    
    /**
     * Returns true once the instruction is found. Only this line's own instruction marks the
     * indent and code panel, and scrolling happens only when marking, not when unmarking; any
     * other instruction is looked for in the body, and false comes back when body is null or does
     * not hold it.
     */
    public boolean markLine(Object instr, boolean mark)
    {
        boolean done = false;
        if(instr == this.instr)
        {
            li.markIndent(mark);
            jpCode.markCodePanel(mark);
            if(mark)
                scrollToVisible(this);
            done = true;
        }
        else if(body != null)
        {
            done = body.markLine(instr, mark);
        }
        return done;
    }
}
