/*
 * A single editor row for one interpreter Instruction. From left to right it shows three read-only
 * control fields (inactive, breakpoint, new thread), a LineIndent, a code panel and a filler that
 * takes up spare width, with an optional footer row below. Subclasses supply their own code panel
 * and footer by overriding createCodePanel and createFooter, which the constructor calls. A popup
 * menu, opened by right-clicks on the row or on registered child components, sends commands to
 * actionPerformed. That method passes deletes, moves, clipboard operations and inserts on to the
 * parent InstructionBlock. setCodeLineState and clearCodeLineState enable or disable menu items
 * according to where the line sits, and markLine together with scrollToVisible highlights a line
 * and scrolls it into view.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Instruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

// Basisklasse für alle Code-Repräsentationen
// Hält den Instruction-Verweis
public class CodeLine
extends JComponent
implements ActionListener
{
  /**
   * Bit flags that are ORed together in codeLineState. Apart from NORMAL_LINE, which is 0 and
   * means no flag, each flag is a distinct power of two, so FIRST_LINE|LAST_LINE gives 6.
   */
  public static final int NORMAL_LINE = 0;
  public static final int BEFORE_FIRST_LINE = 1;
  public static final int FIRST_LINE = 2;
  public static final int LAST_LINE = 4;
  public static final int BEHIND_LAST_LINE = 8;
  public static final int NO_CODE_LINE = 16;
  public static final int NO_COMANDS = 32;

  /**
   * Action commands for the three control fields; the popup menu uses commands starting with "MC."
   * instead.
   */
  static final String INACTIV      = "INACTIV";
  static final String BREAK_POINT  = "BREAK_POINT";
  static final String NEW_THREAD   = "NEW_THREAD";

  protected ControlField cfInactiv;
  protected ControlField cfBreakPoint;
  protected ControlField cfNewThread;

  /**
   * Created on the first copy or cut and reused for every later one.
   */
  ClipboardMonitorDialog cmd;
  LineIndent li;
  CodePanel jpCode;
  JPanel filler;
  JPanel footer;
  GridBagLayout layout;

  PopupMenu menu;
  MouseAdapter ma;


  protected ClassManager classes;
  protected Context context;
  protected String currClass;
  protected Instruction instr;
  protected ResourceBundle rb;
  /**
   * Elements registered by subclasses. All of them are told to hide their editable component
   * whenever the popup menu opens or closes.
   */
  Vector<HiddenElement> hes;


  /**
   * Receives every structural edit that this row triggers.
   */
  protected InstructionBlock parent;

  /**
   * Starts at 0, which is NORMAL_LINE, until setCodeLineState adds flags.
   */
  protected int codeLineState;


  // Verweis auf unsich selbst, damit Subklassen evt. die Klasse innerhalb
  // der Klasse repräsentieren können
  public CodeLine currCL = this;


  /**
   * instr may be null. In that case the control fields keep their initial state, and the three
   * toggle commands in actionPerformed do nothing.
   */
  public CodeLine (InstructionBlock parent,
                   LineIndent li,
                   ClassManager classes,
                   Context context,
                   String currClass,
                   Instruction instr,
                   ResourceBundle rb)
  {
    this.parent = parent;
    this.classes = classes;
    this.context = context;
    this.currClass = currClass;
    this.instr = instr;
    this.rb = rb;
    menu = PopupMenu.create (this, rb);

    hes = new Vector<HiddenElement> ();

    // Felder Für lauflaufsteuerung
    cfInactiv = ControlField.create (ControlField.INACTIVE);
    cfBreakPoint = ControlField.create (ControlField.BREAK_POINT);
    cfNewThread = ControlField.create (ControlField.NEW_THREAD);

    this.li = li;

    // These virtual factories run inside this constructor. A subclass override therefore runs
    // before that subclass's own field initialisers and constructor body.
    jpCode = createCodePanel ();
    footer = createFooter ();


    // Action-Command setzen
    cfInactiv.getEditableComp ().setActionCommand (INACTIV);
    cfBreakPoint.getEditableComp ().setActionCommand (BREAK_POINT);
    cfNewThread.getEditableComp ().setActionCommand (NEW_THREAD);
    // Any action from the control fields reaches actionPerformed under its INACTIV, BREAK_POINT or
    // NEW_THREAD command.
    cfInactiv.getEditableComp ().addActionListener (this);
    cfBreakPoint.getEditableComp ().addActionListener (this);
    cfNewThread.getEditableComp ().addActionListener (this);

    // Feldzustand setzen
    if (instr != null) {
      // The inactive field shows the opposite of isActive.
      cfInactiv.setState (instr.isActive () == false);
      cfBreakPoint.setState (instr.isBreakPoint ());
      cfNewThread.setState (instr.isNewThread ());
    }
    // in keinem Fall editierbar!
    cfInactiv.setEditable (false);
    cfBreakPoint.setEditable (false);
    cfNewThread.setEditable (false);


    layout = new GridBagLayout ();
    setLayout (layout);
    GridBagConstraints c = new GridBagConstraints ();
    // Without a footer, row 0 takes the REMAINDER of the grid and all the vertical weight. With a
    // footer, row 0 is RELATIVE with weight 0, and the footer in row 1 gets weighty 1.
    int height = (footer == null) ? GridBagConstraints.REMAINDER : GridBagConstraints.RELATIVE;
    double weighty = (footer == null) ? 1.0 : 0;



    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = height;
    c.weightx = 0;
    c.weighty = weighty;
    // VERTICAL fill keeps each control field at its preferred width while stretching it to the
    // full row height.
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    layout.addLayoutComponent (cfInactiv, c);
    add (cfInactiv);

    c.gridx = 1;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = height;
    c.weightx = 0;
    c.weighty = weighty;
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    layout.addLayoutComponent (cfBreakPoint, c);
    add (cfBreakPoint);

    c.gridx = 2;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = height;
    c.weightx = 0;
    c.weighty = weighty;
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    layout.addLayoutComponent (cfNewThread, c);
    add (cfNewThread);

    c.gridx = 3;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = height;
    c.weightx = 0;
    c.weighty = weighty;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    layout.addLayoutComponent (li, c);
    add (li);

    c.gridx = 4;
    c.gridy = 0;
    // The code panel keeps its preferred width (weightx 0) and sits to the west. The filler in
    // column 5 has weightx 1 and takes all spare width, so the code stays left-aligned.
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.gridheight = height;
    c.weightx = 0;
    c.weighty = weighty;
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.WEST;
    layout.addLayoutComponent (jpCode, c);
    add (jpCode);


    c.gridx = 5;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = height;
    c.weightx = 1;
    c.weighty = weighty;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.WEST;
    filler = new JPanel ()
    {
      // The filler fills itself with its background colour. This lets the colour changes from
      // setBackground and markCodePanel run across the whole width of the row.
      protected void paintComponent (Graphics g) {
        if (getBackground () != null) {
          g.setColor (getBackground ());
          g.fillRect (0, 0, getWidth (), getHeight ());
        }
        else {
          super.paintComponents (g);
        }
      }
    };
    layout.addLayoutComponent (filler, c);
    add (filler);




    // Fuß einfügen wenn gewünscht
    if (footer != null) {
      c.gridx = 0;
      c.gridy = 1;
      // The footer spans all six columns, 0 to 5, under the first row.
      c.gridwidth = 6;
      c.gridheight = GridBagConstraints.REMAINDER;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      c.anchor = GridBagConstraints.WEST;
      layout.addLayoutComponent (footer, c);
      add (footer);
    }


    // This calls the overridden setBackground, which also colours jpCode and filler. It must
    // therefore run after both have been created.
    setBackground (ColorTable.getStdColorTable ().getMethodBackground ());


    ma = new MouseAdapter () {
      // The popup trigger is checked on both press and release because Swing platforms differ in
      // which of the two events carries the trigger.
      public void mouseReleased (MouseEvent evt) {
        if (evt.isPopupTrigger ()) {
          showMenu (evt);
        }
      }
      public void mousePressed (MouseEvent evt) {
        if (evt.isPopupTrigger ()) {
          showMenu (evt);
        }
      }
    };
    addMouseListener (ma);
  }


  protected void paintComponent (Graphics g) {
    if (getBackground () != null) {
      g.setColor (getBackground ());
      g.fillRect (0, 0, getWidth (), getHeight ());
    }
    else {
      super.paintComponents (g);
    }
  }


  /**
   * Passes the colour on to the code panel and filler so the whole row shows one background.
   */
  public void setBackground (Color bg)
  {
    super.setBackground (bg);
    jpCode.setBackground (bg);
    filler.setBackground (bg);
  }

  /**
   * Acts only when the parent is a JPanel with a non-null background. It gives the code panel and
   * filler a border with a 5-pixel top inset that is filled with the parent's colour, so
   * neighbouring rows look separated by a strip of the parent colour.
   */
  public void setlineDist ()
  {
    if (parent instanceof JPanel) {
      final Color color = ((JPanel)parent).getBackground ();
      if (color != null) {
        Border border = new Border () {
          public void paintBorder (Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor (color);
            // The strip uses the component's own width, not the width argument, and is always 5
            // pixels high to match the inset.
            g.fillRect (x, y, c.getWidth (), 5);
          }
          public boolean isBorderOpaque () {
            return false;
          }
          public Insets getBorderInsets (Component c) {
            return new Insets (5, 0, 0, 0);
          }
        };

        li.setBorder (true);
        jpCode.setBorder (border);
        filler.setBorder (border);
      }
    }
  }



  public Instruction getInstruction ()
  {
    return instr;
  }


  protected void registerHiddenElement (HiddenElement he)
  {
    // A null element is ignored, so it never receives hideEditableComponent calls.
    if (he != null) {
      hes.add (he);
    }
  }

  /**
   * A HiddenElement receives the mouse adapter through its own method, and a menu listener is
   * added that hides the editable parts of every element registered so far. Any other component
   * gets the adapter directly, so right-clicking it opens this row's menu.
   */
  protected void makePopupSensible (JComponent c)
  {
    if (c instanceof HiddenElement) {
      ((HiddenElement)c).makePopupSensible (ma);

      // Wenn das Popup-Menü auftaucht/verschwindet, müssen
      // die editierbaren Feldern ausgeblendet werden
      menu.addPopupMenuListener (new PopupMenuListener () {
        public void popupMenuWillBecomeVisible (PopupMenuEvent e) {
          for (int i=0; i<hes.size (); i++) {
            hes.elementAt (i).hideEditableComponent ();
          }
        }
        public void popupMenuWillBecomeInvisible (PopupMenuEvent e) {
          for (int i=0; i<hes.size (); i++) {
            hes.elementAt (i).hideEditableComponent ();
          }
        }
        public void popupMenuCanceled (PopupMenuEvent e) {
        }
      });
    }
    else {
      c.addMouseListener (ma);
    }
  }

  //------------------------------------------------------------
  // Virtuelle Methode
  //------------------------------------------------------------
  protected CodePanel createCodePanel ()
  {
    return new CodePanel ();
  }

  protected JPanel createFooter ()
  {
    // Returning null means the row has no footer, and row 0 takes the full height of the grid.
    return null;
  }


  //------------------------------------------------------------
  // Hilfs-Methoden zum Zugriff
  //------------------------------------------------------------
  protected JPanel getCodePanel ()
  {
    return jpCode;
  }

  public LineIndent getLineIndent ()
  {
    return li;
  }



  //------------------------------------------------------------
  // Sonderfunktionen
  //------------------------------------------------------------
  protected class CodePanel
  extends JPanel
  {
    /**
     * mark selects error-colour painting; bg holds the background saved at the moment of marking.
     */
    boolean mark = false;
    Color bg;

    public void paintComponent (Graphics g)
    {
      // When not marked, the panel paints its parent's background rather than its own, so it
      // blends in with the row.
      if (getBackground () != null  &&  mark == false) {
        g.setColor (getParent ().getBackground ());
        g.fillRect (0, 0, getWidth (), getHeight ());
      }
      else if (mark == true) {
        g.setColor (ColorTable.getStdColorTable ().getErrorColor ());
        g.fillRect (0, 0, getWidth (), getHeight ());
      }
      else {
        super.paintComponents (g);
      }
    }


    /**
     * bg is saved only on a true call, so a false call restores the colour saved by the most
     * recent true call. The row's filler changes colour along with the panel.
     */
    public void markCodePanel (boolean mark)
    {
      this.mark = mark;
      if (mark) {
        bg = getBackground ();
        setBackground (ColorTable.getStdColorTable ().getErrorColor ());
        filler.setBackground (ColorTable.getStdColorTable ().getErrorColor ());
      }
      else {
        setBackground (bg);
        filler.setBackground (bg);
      }
      repaint ();
    }
  }




  //------------------------------------------------------------
  // Pop-Up Menü bedienen
  //------------------------------------------------------------
  public void actionPerformed (ActionEvent e)
  {
    // Each of the three toggles changes the Instruction only when instr is not null.
    if (e.getActionCommand ().equals (INACTIV)) {
      if (instr != null) {
        instr.toggleActive ();
      }
    }

    else if (e.getActionCommand ().equals (BREAK_POINT)) {
      if (instr != null) {
        instr.toggleBreakPoint ();
      }
    }

    else if (e.getActionCommand ().equals (NEW_THREAD)) {
      if (instr != null) {
        instr.toggleRunInNewThread ();
      }
    }

    else if (e.getActionCommand ().equals ("MC.DELETE")) {
      parent.removeInstr (this);
    }

    else if (e.getActionCommand ().equals ("MC.MOVE_UP")) {
      parent.moveUpInstr (this);
    }

    else if (e.getActionCommand ().equals ("MC.MOVE_DOWN")) {
      parent.moveDownInstr (this);
    }

    else if (e.getActionCommand ().equals ("MC.COPY")) {
      // The count of selected instructions comes from the menu and is passed to the parent with
      // this row. The clipboard dialog is then shown with no conflicts, and the modal show call
      // blocks until the user presses OK.
      int line = menu.getSelectedNumberOfInstruntions ();
      parent.copy (this, line);
      if (cmd == null) {  // Clipboard-Dialog erzeugen
        cmd = new ClipboardMonitorDialog (Hooplu.mainFrame, rb);
      }
      cmd.show (null, context.getClassManager ());
    }

    else if (e.getActionCommand ().equals ("MC.CUT")) {
      int line = menu.getSelectedNumberOfInstruntions ();
      parent.cut (this, line);
      if (cmd == null) {  // Clipboard-Dialog erzeugen
        cmd = new ClipboardMonitorDialog (Hooplu.mainFrame, rb);
      }
      cmd.show (null, context.getClassManager ());
    }

    else if (e.getActionCommand ().equals ("MC.PASTE")) {
      // Unlike copy and cut, paste does not open the clipboard dialog.
      parent.paste (this);
    }




    //----------------------------------------------------
    // Neue Anweisung einfügen
    //----------------------------------------------------
    else if (e.getActionCommand ().indexOf ('#') > 0) {
      // Offset bestimmen (vor oder hinter mir selbst)
      int offs = e.getActionCommand ().startsWith ("MC.BEVOR") ? 0 : 1;

      // Neues Objekt erzeugen?
      if (e.getActionCommand ().endsWith ("MC.INSERT_NEW")) {
        // Insert commands contain a '#' after their first character. offs is 0, meaning before
        // this row, when the command starts with MC.BEVOR, and 1 otherwise. For example, a command
        // that ends with MC.INSERT_MC but does not start with MC.BEVOR leads to
        // insertMethodCall(this, 1).
        parent.insertCreateObject (this, offs);
      }

      // Neues Array erzeugen?
      else if  (e.getActionCommand ().endsWith ("MC.INSERT_NEW_ARRAY")) {
        // The suffix tests are exact, so a command ending in MC.INSERT_NEW_ARRAY does not match
        // the earlier MC.INSERT_NEW test.
        parent.insertCreateArray (this, offs);
      }

      // Methode ausführen
      else if (e.getActionCommand ().endsWith ("MC.INSERT_MC")) {
        parent.insertMethodCall (this, offs);
      }

      // Kommentar einfügen?
      else if (e.getActionCommand ().endsWith ("MC.INSERT_CM")) {
        parent.insertComment (this, offs);
      }

      // Zuweisung von Objekten? 
      else if (e.getActionCommand ().endsWith ("MC.INSERT_ASSIGN_OBJECTS")) {
        parent.insertAssign (this, offs);
      }

      // Zuweisung von Arrays?
      else if (e.getActionCommand ().endsWith ("MC.INSERT_ASSIGN_ARRAYS")) {
        parent.insertAssignArray (this, offs);
      }

      // if/else Anweisung
      else if (e.getActionCommand ().endsWith ("MC.INSERT_IF_ELSE")) {
        parent.insertIfElseStatement (this, offs);
      }

      // for Anweisung
      else if (e.getActionCommand ().endsWith ("MC.INSERT_FOR")) {
        parent.insertForStatement (this, offs);
      }

      // while Anweisung
      else if (e.getActionCommand ().endsWith ("MC.INSERT_WHILE")) {
        parent.insertWhileStatement (this, offs);
      }
    }
  }


  /**
   * setCodeLineState only ORs flags in and only disables items. This reset, which enables all
   * eight items, must therefore come before new position flags are applied to a line that has
   * moved.
   */
  public void clearCodeLineState ()
  {
    codeLineState = NORMAL_LINE;

    menu.setEnabledMenuItem ("MC.BEVOR", true);
    menu.setEnabledMenuItem ("MC.BEHIND", true);
    menu.setEnabledMenuItem ("MC.MOVE_UP", true);
    menu.setEnabledMenuItem ("MC.MOVE_DOWN", true);
    menu.setEnabledMenuItem ("MC.DELETE", true);
    menu.setEnabledMenuItem ("MC.COPY", true);
    menu.setEnabledMenuItem ("MC.CUT", true);
    menu.setEnabledMenuItem ("MC.PASTE", true);
  }


  public void setCodeLineState (int cls)
  {
    // Flags build up over calls. For example, FIRST_LINE followed by LAST_LINE leaves 6, which
    // disables both MOVE_UP and MOVE_DOWN. NO_CODE_LINE disables nothing here; only showMenu reads
    // it.
    codeLineState |= cls;

    if ((codeLineState & BEFORE_FIRST_LINE) == BEFORE_FIRST_LINE) {
      menu.setEnabledMenuItem ("MC.BEVOR", false);
      menu.setEnabledMenuItem ("MC.MOVE_UP", false);
      menu.setEnabledMenuItem ("MC.MOVE_DOWN", false);
      menu.setEnabledMenuItem ("MC.DELETE", false);
      menu.setEnabledMenuItem ("MC.COPY", false);
      menu.setEnabledMenuItem ("MC.CUT", false);
    }

    if ((codeLineState & FIRST_LINE) == FIRST_LINE) {
      menu.setEnabledMenuItem ("MC.MOVE_UP", false);
    }

    if ((codeLineState & LAST_LINE) == LAST_LINE) {
      menu.setEnabledMenuItem ("MC.MOVE_DOWN", false);
    }

    if ((codeLineState & BEHIND_LAST_LINE) == BEHIND_LAST_LINE) {
      menu.setEnabledMenuItem ("MC.BEHIND", false);
      menu.setEnabledMenuItem ("MC.MOVE_UP", false);
      menu.setEnabledMenuItem ("MC.MOVE_DOWN", false);
      menu.setEnabledMenuItem ("MC.DELETE", false);
      menu.setEnabledMenuItem ("MC.COPY", false);
      menu.setEnabledMenuItem ("MC.CUT", false);
      menu.setEnabledMenuItem ("MC.PASTE", false);
    }

    if ((codeLineState & NO_COMANDS) == NO_COMANDS) {
      menu.setEnabledMenuItem ("MC.BEVOR", false);
      menu.setEnabledMenuItem ("MC.BEHIND", false);
      menu.setEnabledMenuItem ("MC.COPY", false);
      menu.setEnabledMenuItem ("MC.CUT", false);
      menu.setEnabledMenuItem ("MC.PASTE", false);
    }
  }


  void showMenu (MouseEvent evt)
  {
    // This is an equality test, not a bit test. The menu is suppressed only when the state is
    // exactly 16, so 16|2 = 18 still shows it.
    if (codeLineState != NO_CODE_LINE) {
      menu.show ((Component)evt.getSource (), evt.getX (), evt.getY ());
      menu.startTimer ();
    }
  }



  //------------------------------------------------------------
  // Markiert die Code-Zeile, wenn sie mit der uebergebenen
  // instr identisch ist; abgeleitete Klassen auch, wenn sie
  // diese enthalten
  //------------------------------------------------------------
  public boolean markLine (Object instr, boolean mark)
  {
    // Die CodeLine die gesucht wir ist gefunden
    if (instr == this.instr) {
      // The comparison uses ==, so only the identical Instruction object matches. Scrolling
      // happens only when marking, not when unmarking.
      li.markIndent (mark);
      jpCode.markCodePanel (mark);
      if (mark) {
        scrollToVisible (this);
      }
      return true;
    }
    return false;
  }




  //------------------------------------------------------------
  // Dient zum scrollen einer markierten Zeile in den
  // entsprechenden Sichtbreich der ClassView
  //------------------------------------------------------------
  public static void scrollToVisible (Container c)
  {
    // The walk climbs parents up to the nearest ClassView. Until it meets the first JViewport,
    // each step adds the y of the component below it. For example, a chain of c (y=10), panel
    // (y=40), viewport gives d = 10: the y of the view directly inside the viewport is left out.
    // If there is no ClassView ancestor, nothing scrolls.
    Container p = c;
    int d = 0;
    int y = 0;
    boolean add = true;
    while (p != null  &&  !(p instanceof ClassView)) {
      add = add  &&  !(p instanceof JViewport);
      if (add) {
        d += y;
        y = p.getBounds ().y;
      }
      p = p.getParent ();
    }
    if (p != null) {
      ((ClassView)p).scrollToMarkedLine (d);
    }
  }




}
