package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.elements.conditiondialog.SingleCondition;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.Block;
import evnovel.hooplu.interpreter.instructions.Condition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Dialog zum Editieren der Bedingung in if- und while-Anweisungen.
 */
public class ConditionEditorDialog extends JDialog implements ActionListener, ConditionDeleteListener
{
  /**
   * Konstante zum Anzeigen, dass die Änderungen gewählt wurden
   */
  public static final int APPROVED = 1;
  
  /**
   * Konstante zum Anzeigen, dass die Änderungen nicht gewählt wurden
   */
  public static final int CANCEL = APPROVED + 1;

  /**
   * Label für die and-Operatoren in der Bedingungsliste
   */
  final String OP_AND = "CONDITION_EDITOR.OP_AND";  //$NON-NLS-1$

  /**
   * Label für die or-Operatoren in der Bedingungsliste
   */
  final String OP_OR = "CONDITION_EDITOR.OP_OR";  //$NON-NLS-1$
  
  /**
   * Label für Ja-Button
   */
  final String BUTTON_OK = "BUTTON.OK"; //$NON-NLS-1$
  
  /**
   * Label für Abbrechen-Button
   */
  final String BUTTON_CANCEL = "BUTTON.CANCEL"; //$NON-NLS-1$
  
  /**
   * Label für Hinzufügen-Button
   */
  final String BUTTON_ADD = "BUTTON.ADD"; //$NON-NLS-1$
  
  /**
   * Selektierbarer Knopf für UND-Verknüpfung
   */
  JRadioButton rbAnd;
  
  /**
   * Selektierbarer Knopf für ODER-Verknüpfung
   */
  JRadioButton rbOr;
  
  /**
   * Gruppe aus den entsprechenden Knöpfen
   */
  ButtonGroup bgOP;
  
  /**
   * Box für die Bedingungen.
   */
  Box pCond;
  
  /**
   * Knopf zum Hinzufügen einer neuen Bedingung
   */
  JButton btAddRow;
  
  /**
   * Knopf zum Entfernen einer bestehenden Bedingung
   */
  JButton btDelRow;
  
  /**
   * Abbrechen-Knopf für Dialog
   */
  JButton btCancel;
  
  /**
   * Ja-Knopf für Dialog
   */
  JButton btOk;
  
  /**
   * Box für Buttons
   */
  Box pControl;
  
  /**
   * Landessprache
   */
  ResourceBundle rb;
  
  /**
   * Kontext der Bedingung
   */
  Context context;
  
  /**
   * Klasse, in der die Bedingung eingesetzt wird
   */
  String currClass;
  
  /**
   * Anweisung, welche die Bedingungen besitzen
   */
  Instruction instr;
  
  /**
   * Signatur-ID der Bedingung
   */
  String sigId;
  
  /**
   * Block, zu dem die Bedingungen gehören.
   */
  Block block;
  
  /**
   * Mit diesem Zustand wird das Ergebnis des Dialogs abgeliefert.
   */
  int state;
  
  /**
   * Erzeugt den Umsetzungsdialog für die Änderungen in Schleifen und if-Bedingungen.
   * @param parent Übergeordnetes Fensterbjekt
   * @param context Kontext mit alle relevater Daten und Objekten
   * @param currClass Klasse, welche die Bedingung prüft
   * @param rb Landesauswahl
   * @param sigId Signatur-ID der Anweisung
   * @param instr Bedingte Anweisung
   */
  public ConditionEditorDialog(JFrame parent, Context context, String currClass, ResourceBundle rb, String sigId, Instruction instr)
  {
    // The dialog is modal, so setVisible(true) in showDialog blocks until OK or Cancel hides the
    // dialog. Only then is state returned.
    super(parent, true);
    setTitle(rb.getString("CONDITION_EDITOR.TITLE")); //$NON-NLS-1$
    this.currClass = currClass;
    this.context = context;
    this.rb = rb;
    this.sigId = sigId;
    this.instr = instr;
    
    rbAnd = new JRadioButton(rb.getString(OP_AND));
    rbOr = new JRadioButton(rb.getString(OP_OR));
    bgOP = new ButtonGroup();
    bgOP.add(rbAnd);
    bgOP.add(rbOr);
    // AND is preselected here; showDialog then selects the mode of the block it edits.
    rbAnd.setSelected(true);
    rbAnd.setActionCommand(OP_AND);
    rbOr.setActionCommand(OP_OR);
    rbAnd.addActionListener(this);
    rbOr.addActionListener(this);

    pCond = Box.createVerticalBox();
    
    // Knöpfe
    pControl = Box.createHorizontalBox();
    pControl.add(Box.createHorizontalGlue());
    btAddRow = new JButton(rb.getString(BUTTON_ADD));
    btAddRow.setActionCommand(BUTTON_ADD);
    btAddRow.addActionListener(this);
    pControl.add(btAddRow);
    pControl.add(Box.createHorizontalStrut(5));
    btOk = new JButton(rb.getString(BUTTON_OK));
    btOk.setActionCommand(BUTTON_OK);
    btOk.addActionListener(this);
    pControl.add(btOk);
    pControl.add(Box.createHorizontalStrut(5));
    btCancel = new JButton(rb.getString(BUTTON_CANCEL));
    btCancel.setActionCommand(BUTTON_CANCEL);
    btCancel.addActionListener(this);
    pControl.add(btCancel);
    
    // Layout-Komponenten für den Aufbau
    GridBagLayout l = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    
    // Bedingungen einsetzen
    JPanel pCond2 = new JPanel();
    pCond2.setLayout(l);
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // A value of -1 is GridBagConstraints.RELATIVE. The condition box sits at the top of its
    // wrapper panel, which is what makes the scroll pane view fill from the top.
    c.gridheight = -1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    c.weighty = 1;
    c.anchor = GridBagConstraints.NORTH;
    pCond2.add(pCond);
    l.setConstraints(pCond, c);
    
    l = new GridBagLayout();
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    p.setLayout(l);
    
    // And- und Or-Buttons einfügen
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0;
    c.weighty = 0;
    p.add(rbAnd);
    l.setConstraints(rbAnd, c);
    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    c.weighty = 0;
    p.add(rbOr);
    l.setConstraints(rbOr, c);

    // Bereich mit den Bedingungen einfügen
    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 2;
    c.gridheight = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    JScrollPane sp = new JScrollPane(pCond2);
    Dimension d = sp.getMinimumSize();
    // Only the height is fixed at 200 pixels, so the condition list keeps a usable scroll area
    // even when few conditions exist. The width still comes from the scroll pane's own minimum.
    d.height = 200;
    sp.setMinimumSize(d);
    sp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10,0,10,0), BorderFactory.createLineBorder(Color.BLACK)));
    p.add(sp);
    l.setConstraints(sp, c);

    // Knöpfe einfügen
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 2;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    c.weighty = 0;
    p.add(pControl);
    l.setConstraints(pControl, c);

    getContentPane().add(p);
  }
  
  /**
   * Neue Bedingung einfügen
   */
  protected void insertCondition()
  {
    // Needs block to be set, so it may only be called after showDialog has assigned it. The new
    // condition inherits the method signature of the block's owner.
    Condition cond = new Condition(context,instr.getSignatureId(),instr);
    MethodDef.Signature s = context.getClassManager().getSignature(block.getOwner().getSignatureId());
    cond.setMethodSignature(s);
    SingleCondition sc = new SingleCondition(context, context.getClassManager().getLiteralPool(), cond, currClass, rb);
    sc.addConditionDeleteListener(this);
    // The first row never shows an operator. Later rows get the operator that matches the current
    // radio button.
    if (pCond.getComponentCount()>0) sc.setLogicOp(rbAnd.isSelected()?"&&":"||");
    pCond.add(sc, pCond.getComponentCount());
    pCond.revalidate();
  }
  
  /**
   * Dialog anzeigen und aufbauen
   */
  public int showDialog(Block block)
  {
    this.block = block;
    (block.isAndOp() ? rbAnd : rbOr).setSelected(true);
    // Alle Bedingung einsetzen
    pCond.removeAll();
    Enumeration<Condition> conds = block.getConditions();
    if (conds.hasMoreElements())
    {
      while (conds.hasMoreElements())
      {
        // The dialog edits copies, so the block's own conditions stay untouched until OK replaces
        // them. Cancel must then dispose of these copies.
        Condition cond = conds.nextElement().getCopy();
  
        SingleCondition sc = new SingleCondition(context, context.getClassManager().getLiteralPool(), cond, currClass, rb);
        // The block stores a single mode for all links, so every row shows the same operator. The
        // first one is blanked after the loop.
        sc.setLogicOp(block.isAndOp()?"&&":"||");
        sc.addConditionDeleteListener(this);
        pCond.add(sc);
      }
      // Operation des ersten Elementes ist leer
      ((SingleCondition)pCond.getComponent(0)).setLogicOp("");
    }
    // Wenn nicht vorhanden, neue Bedingung einsetzen
    else
    {
      // An empty block gets one fresh condition, because the dialog never allows zero conditions.
      insertCondition();
    }
    pack();  
    
    if (Hooplu.mainFrame!=null)
    {
      int x = Hooplu.mainFrame.getX();
      int y = Hooplu.mainFrame.getY();
      int w = Hooplu.mainFrame.getWidth();
      int h = Hooplu.mainFrame.getHeight();
      int dw = getWidth();
      int dh = getHeight();
      // Centres the dialog over the main window. For example, a 1000x800 frame at (100,50) with a
      // 400x300 dialog gives (400,300).
      setLocation(x+(w-dw)/2, y+(h-dh)/2);
    }
    
    // Mindestgröße festlegen
    Dimension d = getMinimumSize();
    // A width of at least 400 pixels applies after pack(). It only limits later resizing, since
    // the packed size is already in place.
    d.width = Math.max(d.width, 400);
    setMinimumSize(d);
    // Closing the window is a cancel, also when the dialog was approved before.
    state = CANCEL;
    setVisible(true);
    return state;
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().equals(BUTTON_CANCEL))
    {
      // Bearbeitugnen zurücksetzen
      Component[] cp = pCond.getComponents();
      // Cancel discards every displayed condition, both copies and newly added ones, so none of
      // them leaves state behind. The block itself is not modified.
      for (int i=0; i<cp.length; i++) ((SingleCondition)cp[i]).getCondition().deleteCondition();
      // Anzeige aslöschen
      pCond.removeAll();
      state = CANCEL;
      setVisible(false);
    }
    else if (e.getActionCommand().equals(BUTTON_OK))
    {
      // Entferne alle Bedingungen
      block.clearConditions();
      // Bedingungen setzen
      Component[] cp = pCond.getComponents();
      for (int i=0; i<cp.length; i++) block.addCondition(((SingleCondition)cp[i]).getCondition());
      // Modus setzen
      block.setConditionMode(rbAnd.isSelected());
      
      state = APPROVED;
      setVisible(false);
    }
    else if (e.getActionCommand().equals(BUTTON_ADD))
    {
      // Neue Bedingung einsetzen
      insertCondition();
    }
    else if (e.getActionCommand().equals(OP_AND))
    {
      Component[] cs = pCond.getComponents();
      // Index 0 is skipped because the first condition never has a leading operator.
      for (int i=1; i<cs.length; i++) ((SingleCondition)cs[i]).setLogicOp("&&");
      pCond.revalidate();
    }
    else if (e.getActionCommand().equals(OP_OR))
    {
      Component[] cs = pCond.getComponents();
      for (int i=1; i<cs.length; i++) ((SingleCondition)cs[i]).setLogicOp("||");
      pCond.revalidate();
    }
  }

  /* (non-Javadoc)
   * @see evnovel.hooplu.editor.elements.ConditionDeleteListener#deleteCondition(evnovel.hooplu.editor.elements.conditiondialog.SingleCondition)
   */
  public void deleteCondition(SingleCondition sc)
  {
    // At least one condition must remain. Deleting the last one is refused with a message.
    if (1<pCond.getComponentCount())
    {
      Component[] cs = pCond.getComponents();
      int i = 0;
      while (i<cs.length && sc!=cs[i]) i++;
      if (i<cs.length && sc==cs[i])
      {
        sc.removeConditionDeleteListener(this);
        sc.getCondition().deleteCondition();
        pCond.remove(sc);
        // Operation für erstes Element ist leer
        ((SingleCondition)pCond.getComponent(0)).setLogicOp("");
        pCond.revalidate();
      }
    }
    else
    {
      // Nicht möglich, weil mindestens eine Bedingung verlangt ist
      JOptionPane.showMessageDialog(this, rb.getString("CONDITION_EDITOR.ERROR_MESSAGE"), rb.getString("CONDITION_EDITOR.ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
    }
  }
}
