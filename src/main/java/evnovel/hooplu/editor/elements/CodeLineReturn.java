package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modelliert eine Code-Zeile mit einem return-Statement.
 */
public class CodeLineReturn extends CodeLine
{
  static final String RETURN_OBJECT = "RETURN_OBJECT"; //$NON-NLS-1$

  /**
   * Element for return
   */
  JLabel lbReturn;
  
  /**
   * Element with objects of correct type for return
   */
  HiddenObjectSelection cbReturnObj;

  /**
   * Element for end of line
   */
  JLabel lbEOL;
  
  /**
   * Current type in return statement as expected (e.g. int for return 3;)
   */
  String type;
  
  /**
   * Owner of editor to retrieve methods and fields of class
   */
  ClassDef owner;
  
  /**
   * If <code>true</code>, changes in the combo box are set by the program and are not written to the instruction
   */
  boolean dontModify;
  
  /**
   * Create editor element for return code line
   */
  public CodeLineReturn(InstructionBlock parent, LineIndent li, ClassManager classes, Context context, String currClass, InstrReturn instr, ResourceBundle rb, String type)
  {
    super(parent, li, classes, context, currClass, instr, rb);
    
    owner = context.getClassManager().getClassDef(currClass);

    lbReturn = new JLabel("return"); //$NON-NLS-1$
    cbReturnObj = new HiddenObjectSelection(context, context.getClassManager().getLiteralPool());
    cbReturnObj.setNullDefaultValue(true);
    lbEOL = new JLabel(";"); //$NON-NLS-1$
    makePopupSensible(lbReturn);
    makePopupSensible(cbReturnObj);
    makePopupSensible(lbEOL);
    
    registerHiddenElement(cbReturnObj);
    
    ColorTable ct = ColorTable.getStdColorTable();
    lbReturn.setForeground(ct.getKeywordColor());
    cbReturnObj.setFontColor(ct.getObjectColor());
    lbEOL.setForeground(ct.getSignColor());
    lbReturn.setBorder(BorderFactory.createEmptyBorder(0, cbReturnObj.getMinimumWidth()+cbReturnObj.getAdditionalWidth(), 0, 0));
    cbReturnObj.setEmptyOrNULLDefaultValue(false);
    
    cbReturnObj.setActionCommand(RETURN_OBJECT);
    cbReturnObj.addActionListener(this);
    
    GridBagLayout l = new GridBagLayout();
    JPanel code = getCodePanel();
    code.setLayout(l);
    GridBagConstraints c = new GridBagConstraints();
    Insets i = c.insets;
    
    c.gridx = 0;
    c.gridy = 0;
    // Column 0 holds the "return" keyword. The left border set earlier is the combo box's minimum
    // plus additional width, presumably so the line starts where the hidden selection would have
    // pushed it.
    c.gridwidth = 1;
    c.gridheight = 0;
    c.weightx = 0;
    c.weighty = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0,0,0,5);
    l.addLayoutComponent(lbReturn, c);
    code.add(lbReturn);
    
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.gridheight = 0;
    c.weightx = 0;
    c.weighty = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.NONE;
    c.insets = i;
    l.addLayoutComponent(cbReturnObj, c);
    code.add(cbReturnObj);
    
    c.gridx = 2;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 1;
    c.weighty = 1;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    l.addLayoutComponent(lbEOL, c);
    code.add(lbEOL);
    
    // Suppresses write-back while the type and initial selection are applied programmatically.
    // Without it, refresh() and the combo box action events would overwrite the instruction's
    // stored return object with whatever the box selects first.
    dontModify = true;
    
    setType(type);

    // A missing return object and the literal "null" are both shown as "null", so a fresh
    // instruction displays the null default rather than an empty selection.
    if (instr.getReturnObj()!=null && !instr.getReturnObj().equals("null")) //$NON-NLS-1$
    {
      System.out.println("Init Return Object: " + instr.getReturnObj()); //$NON-NLS-1$
      cbReturnObj.setSelectedObject(instr.getReturnObj());
    }
    else
    {
      cbReturnObj.setSelectedObject("null"); //$NON-NLS-1$
    }
    
    // Only after this point do user changes in the combo box reach the instruction.
    dontModify = false;
  }

  public void refresh()
  {
    // Stays null while the method is void, because setType never stores "void". Then no items are
    // loaded and nothing is written.
    if (type!=null)
    {
      System.out.println("Return: type=" + type + " : " + VarDecl.isArrayType(type)); //$NON-NLS-1$ //$NON-NLS-2$
      cbReturnObj.setArrayTypeOnly(VarDecl.isArrayType(type));
      String ret = ((InstrReturn)instr).getReturnObj();
      cbReturnObj.setItems(owner, type);
      // The rebuilt list selects its first entry: the return object is selected again if it is
      // still offered, and outside initialisation the instruction is synced to what the box shows.
      if (ret != null) cbReturnObj.setSelectedObject(ret);
      if (!dontModify) ((InstrReturn)instr).setReturnObj(cbReturnObj.getSelectedObject());
    }
  }

  /**
   * Set return type of method
   */
  protected void setType(String type)
  {
    // "void" is ignored, and so is a type equal to the current one. The combo box is therefore
    // only rebuilt when the expected return type really changes. A null argument throws here.
    if (!type.equals("void") && (this.type==null || !this.type.equals(type))) //$NON-NLS-1$
    {
      this.type = type;
      refresh();
    }
  }
  
  /**
   * Reset the return instruction.
   */
  public void setInstruction(String type, InstrReturn instr)
  {
    // The instruction is swapped before setType, so a refresh triggered by a type change targets
    // the new instruction. dontModify still blocks writing to it until the selection is restored.
    this.instr = instr;
    dontModify = true;
    
    setType(type);
    
    if (instr.getReturnObj()!=null && !instr.getReturnObj().equals("null")) //$NON-NLS-1$
    {
      System.out.println("Set Instruction: Init Return Object: " + instr.getReturnObj()); //$NON-NLS-1$
      cbReturnObj.setSelectedObject(instr.getReturnObj());
    }
    else
    {
      cbReturnObj.setSelectedObject("null"); //$NON-NLS-1$
    }

    dontModify = false;    
  }
  
  @Override
  public InstrReturn getInstruction()
  {
    return (InstrReturn)instr;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Only selection events from the return combo box are handled here, and only when not set by
    // the program. Every other command goes to the base class.
    if (e.getActionCommand().equals(RETURN_OBJECT) && !dontModify)
    {
      System.out.println("Return value: " + cbReturnObj.getSelectedObject()); //$NON-NLS-1$
      ((InstrReturn)instr).setReturnObj(cbReturnObj.getSelectedObject());
    }
    else
    {
      super.actionPerformed(e);
    }
  }
}
