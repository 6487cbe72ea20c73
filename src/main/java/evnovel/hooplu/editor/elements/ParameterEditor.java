/*
 * Modal dialog for choosing one signature of a method or constructor, editing its argument values
 * and writing the choice back into a Condition or an Instruction. One of the setParameters
 * overloads must run before showDialog. It fills one CardLayout card per signature, reusing the
 * panels kept in pDefs, with a label and a typed selection field for each parameter. It also
 * prefills the default signature's card from the condition or instruction and shows that card.
 * showDialog then sizes and centers the window and blocks until actionPerformed disposes it on OK
 * or Cancel, while Backward and Forward cycle through the cards. On OK the visible card's fields
 * are read and stored into cond when it is set, otherwise into instr, using the shared index
 * currPanelIdx, which selects the same entry in sigs, in pDefs and among the cards.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ConstructorDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.Condition;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Muster für Fenster zum Wählen der Paramterliesten.<br>
 * <br>
 * 
 * Benötigte Ressourcen:<br>
 * <ul>
 * <li>PARAMETER_EDITOR.SUB_TITLE<br></li>
 * </ul>
 * 
 */
public class ParameterEditor extends JDialog implements ActionListener {

  /**
   * Value state is reset to by showDialog before the dialog opens; only APPROVED or CANCEL replace
   * it, in actionPerformed.
   */
  static int WAIT = 0;

  public static final int APPROVED = 1;

  public static final int CANCEL = 2;

  /** Linker und rechter Abstand der Panels. */
  static int ind = 10;

  /** Label für die Anzeige von "Parameter" */
  JLabel lbTitle;

  /** Label für den Returntype */
  JLabel lbReturnType;

  /** Label für die Methodeninformation */
  JLabel lbMethod;

  /** Button um die nächste Methode anzuzeigen */
  JButton btForward;

  /** Button um die vorige Methode anzuzeigen */
  JButton btBackward;

  /**
   * Center panel managed by layout; each signature gets a card named "P" followed by its index,
   * added lazily by setParameters.
   */
  JPanel editor;

  /** Verwaltung der Panels. */
  CardLayout layout;

  /** Panels für Parameterdefinitionen */
  Vector<JPanel> pDefs;

  /** Gefundene Signaturen */
  Vector<Signature> sigs;

  /** Anzahl der Signaturen */
  int pDefsSize;

  /** Index der gerade vodere gezeichneten Signatur. */
  int currPanelIdx = 0;

  /* Angezeigte Anweisung */
  Instruction instr;

  /** Interne Bedingung für die Markierungen */
  Condition cond;

  /** Leiste mit den Navigationselementen */
  JComponent controlBar1;

  /** Grid für die Parameterdefinition */
  JPanel paramDefs;

  /** Leiste mit dem Steuerelementen */
  JComponent controlBar2;

  /** Bestätigungsbutton */
  JButton btOk;

  /** Abbruch erzeugnen */
  JButton btCancel;

  /**
   * Class name shown in the title, as in "Foo.bar(...)" or, for constructors, "Foo(...)".
   */
  String clName;

  /**
   * Method name for the title; the constructor overload sets it to an empty string.
   */
  String mtName;

  LiteralPool literalPool;

  Counter line;

  /** Resourcenbündel */
  ResourceBundle rb;

  /**
   * Result of showDialog; set by actionPerformed just before dispose, which ends the blocking
   * setVisible call.
   */
  int state;

  /** Titel der aktuellen Methode, ohne Returntype */
  String titel;

  /**
   * Vorbereitet einen Paramtereditor mit leernen Panels.
   * 
 * @param owner Der Parent
   */
  public ParameterEditor(JFrame owner, ResourceBundle rb) {
    // The second argument makes the dialog modal, which is why setVisible(true) in showDialog does
    // not return until the dialog is disposed.
    super(owner, true);
    this.rb = rb;
    line = new Counter(0);

    controlBar1 = Box.createHorizontalBox();
    paramDefs = new JPanel();
    controlBar2 = Box.createHorizontalBox();

    // The top bar has no bottom inset and the bottom bar no top inset, so the cards' own outer
    // margins provide the spacing between the three rows.
    controlBar1.setBorder(BorderFactory.createEmptyBorder(ind, ind, 0, ind));
    paramDefs.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    controlBar2.setBorder(BorderFactory.createEmptyBorder(0, ind, ind, ind));

    // ResourceBundle.getString throws MissingResourceException if a key is absent, so the bundle
    // must hold this key and the four BUTTON keys used below.
    lbTitle = new JLabel(rb.getString("PARAMETER_EDITOR.SUB_TITLE") + " ");
    lbReturnType = new JLabel();
    lbMethod = new JLabel();

    lbReturnType.setForeground(ColorTable.getStdColorTable().getClassColor());
    lbMethod.setForeground(ColorTable.getStdColorTable().getMethodColor());

    btBackward = new JButton(rb.getString("BUTTON.BACKWARD"));
    btForward = new JButton(rb.getString("BUTTON.FORWARD"));

    // actionPerformed dispatches on these command strings, so they must match the strings compared
    // there.
    btBackward.setActionCommand("BACKWARD");
    btForward.setActionCommand("FORWARD");

    btBackward.addActionListener(this);
    btForward.addActionListener(this);

    controlBar1.add(btBackward);
    controlBar1.add(Box.createHorizontalGlue());
    controlBar1.add(lbTitle);
    controlBar1.add(lbReturnType);
    controlBar1.add(lbMethod);
    controlBar1.add(Box.createHorizontalGlue());
    controlBar1.add(btForward);

    btOk = new JButton(rb.getString("BUTTON.OK"));
    btCancel = new JButton(rb.getString("BUTTON.CANCEL"));

    btOk.setActionCommand("OK");
    btCancel.setActionCommand("CANCEL");

    btOk.addActionListener(this);
    btCancel.addActionListener(this);

    // Binding Enter in the WHEN_IN_FOCUSED_WINDOW map of the OK button lets Enter approve the
    // dialog from any focused component in the window.
    InputMap inputMap = btOk.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    inputMap.put(enter, "ENTER");
    btOk.getActionMap().put("ENTER", new AbstractAction() {

      @Override
			public void actionPerformed(ActionEvent arg0) {
        // doClick fires the button's action listeners with command "OK", so Enter takes exactly
        // the same path as a mouse click.
        btOk.doClick();
      }

    });

    controlBar2.add(Box.createHorizontalGlue());
    controlBar2.add(btOk);
    controlBar2.add(Box.createHorizontalStrut(5));
    controlBar2.add(btCancel);

    // Cards are added to editor only in setParameters; before that call the center is empty.
    editor = new JPanel();
    layout = new CardLayout();
    editor.setLayout(layout);

    setLayout(new BorderLayout());
    add(controlBar1, BorderLayout.NORTH);
    add(editor, BorderLayout.CENTER);
    add(controlBar2, BorderLayout.SOUTH);

    // pDefs only grows; panels from earlier calls are cleared and reused, and pDefsSize says how
    // many of them belong to the current method.
    pDefs = new Vector<>();
    pDefsSize = 0;

    sigs = new Vector<>();
  }

  /**
   * Zeigt das Dialogfenster an und wartet bis der Benutzer eine Entscheidung trifft.
   * 
   * @return APPROVED oder CANCEL
   */
  public int showDialog() {

    // pack computes the natural size first, and the minimum width is then raised to at least 400
    // pixels, e.g. a minimum of 320 by 200 becomes 400 by 200.
    pack();
    Dimension d = getMinimumSize();
    d.width = Math.max(d.width, 400);
    setMinimumSize(d);

    if (Hooplu.mainFrame != null) {

      // Centers the dialog over the main frame and clamps to 0 so it never starts off-screen to
      // the left or top; e.g. frame at (100, 50) sized 800 by 600 and dialog 400 by 300 gives
      // (300, 200).
      int x = Hooplu.mainFrame.getX();
      int y = Hooplu.mainFrame.getY();
      int w = Hooplu.mainFrame.getWidth();
      int h = Hooplu.mainFrame.getHeight();
      int dw = getWidth();
      int dh = getHeight();
      setLocation(Math.max(0, x + (w - dw) / 2), Math.max(0, y + (h - dh) / 2));
    }

    // Returns only after the dialog is disposed. If the window is closed without OK or Cancel,
    // state stays 0 (WAIT).
    state = WAIT;
    setVisible(true);

    return state;
  }

  /**
   * Definiert die Parametereditor
   * 
   * @param clName Name der Klasse
   * @param method Methode mit ihren Signaturen
   * @param s Defaultauswahl
   * @param cond Löst diese Bedingung aus
   * @param context Etwaige Variablen
   * @param literalPool Etwaige Literale
   */
  public void setParameters(String clName, MethodDef method, Signature s,
      Condition cond, Context context, LiteralPool literalPool) {

    // cond is assigned before delegating because the delegate clears cond only when its
    // instruction is non-null, and here it receives null, so the condition survives.
    this.cond = cond;
    // The cast picks the Instruction overload; a bare null would be ambiguous between the
    // Condition and Instruction parameter types.
    setParameters(clName, method, s, (Instruction)null, context, literalPool);
  }

  /**
   * Definiert die Parametereditor
   * 
   * @param clName Name der Klasse
   * @param method Methode mit ihren Signaturen
   * @param s Defaultauswahl
   * @param instr Löst diese Anweisung aus
   * @param context Etwaige Variablen
   * @param literalPool Etwaige Literale
   */
  public void setParameters(String clName, MethodDef method, Signature s,
      Instruction instr, Context context, LiteralPool literalPool) {

    this.clName = clName;
    mtName = method.getName();
    this.literalPool = literalPool;
    this.instr = instr;

    // When instr is null, any cond left from an earlier call stays set, and it then takes
    // precedence both for prefilling and in actionPerformed.
    if (instr != null)
      this.cond = null;

    // The title names the method without its return type, which is prepended per shown signature.
    titel = clName + "." + mtName + "(...)";

    // Vorbereiten
    int nom = method.getSignatureCount();

    // Adds only the missing panels; e.g. with 2 panels already made and a method with 4
    // signatures, cards P2 and P3 are created and P0 and P1 are reused.
    if (pDefs.size() < nom) {
      for (int i = pDefs.size(); i < nom; i++) {
        // Neuen Panel mit GridLayout erzeugen
        ParameterLayout l = new ParameterLayout(0.3f);
        // Vertical gap of 5 pixels between parameter rows.
        l.setVgap(5);

        JPanel p = new JPanel(l);
        // Outer empty margin, then a black line, then inner padding of ind pixels inside the line.
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory
            .createEmptyBorder(ind, ind, ind, ind), BorderFactory
            .createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(ind, ind, ind, ind))));

        pDefs.add(p);
        editor.add(p, "P" + i);
      }
    }

    // Cards beyond pDefsSize may remain in editor from earlier calls, but navigation wraps at
    // pDefsSize, so they are never shown.
    pDefsSize = nom;

    // Navigation is only possible when the method has at least two signatures.
    btBackward.setEnabled(1 < pDefsSize);
    btForward.setEnabled(1 < pDefsSize);

    // Clearing sigs keeps it aligned with the panel index j, so sigs.get(i) is the signature of
    // card "P" + i.
    sigs.setSize(0);

    // Font metrics of a default label are used to measure label text widths for maxWidth1.
    JLabel lb = new JLabel();
    FontMetrics fm = lb.getFontMetrics(lb.getFont());

    int maxWidth1 = 0;
    int maxWidth2 = 0;

    Enumeration<Signature> es = method.getSignatures();
    int j = 0;
    int selPan = 0;

    while (es.hasMoreElements()) {
      Signature sig = es.nextElement();

      // Writes the signature id and its parameters to standard output, one line per signature.
      System.out.print(sig.getId());

      sigs.add(sig);

      // Parametertyp durchgehen
      // werden in der Reihenfolge der Definition abgeliefert
      VarDecl ps[] = sig.getParams();

      for (int q = 0; q < ps.length; q++)
        System.out.print(" " + ps[q]);

      System.out.println();

      // removeAll drops the fields from any earlier use of this panel before new ones are added.
      JPanel p = pDefs.elementAt(j);
      p.removeAll();

      // Anzahl der Parameter anpassen
      GridLayout layout = (GridLayout)p.getLayout();
      layout.setRows(ps.length);

      // Parameter auslesen
      String[] vals;

      // Only the default signature's card is prefilled, and selPan records its index; if no
      // signature equals s, the first card is shown with all fields set to "null".
      if (sig.equals(s)) {
        if (cond != null) {
          vals = cond.getParameters();
        } else if (instr instanceof InstrCallMethod) {
          vals = ((InstrCallMethod)instr).getParameters();
        } else if (instr instanceof InstrCreateObject) {
          vals = ((InstrCreateObject)instr).getParameters();
        } else if (instr instanceof InstrLoopFor) {

          // For a for-loop instruction the return type picks the stored argument list: null gives
          // the constructor parameters, Boolean the condition ones, Integer the counter ones, and
          // any other type again the constructor parameters.
          if (s.getReturnType() == null)
            vals = ((InstrLoopFor)instr).getConstrParam();
          else if (s.getReturnType().equals("Boolean"))
            vals = ((InstrLoopFor)instr).getCondParam();
          else if (s.getReturnType().equals("Integer"))
            vals = ((InstrLoopFor)instr).getCounterParam();
          else {
            vals = ((InstrLoopFor)instr).getConstrParam();
          }
        } else {
          // A null vals makes every field below start with the string "null".
          vals = null;
        }

        selPan = j;

      } else
        vals = null;

      setFocusCycleRoot(true);
      // Focus order for this card: the String, Boolean, Integer and Float fields in parameter
      // order, then OK and Cancel.
      Vector<JComponent> ifList = new Vector<>();

      // Each parameter adds exactly two components, a label and then a field, so the field of
      // parameter i sits at index 2 * i + 1; actionPerformed reads the fields by that index.
      for (int i = 0; i < ps.length; i++) {
        String n = ps[i].getVarName();
        String t = ps[i].getVarType();
        String str = t + " " + n + " =";

        p.add(new JLabel(str));
        maxWidth1 = Math.max(maxWidth1, fm.stringWidth(str));

        String type = ps[i].getVarType();

        if (type.equals("String")) {
          // When vals is not null it must hold at least as many entries as the signature has
          // parameters, or vals[i] throws ArrayIndexOutOfBoundsException.
          String v = vals == null ? "null" : vals[i];

          StrSelectionField ssf = new StrSelectionField(context, literalPool);
          ssf.setValue(v);
          p.add(ssf);
          ifList.add(ssf);

        } else if (type.equals("Boolean")) {
          String v = vals == null ? "null" : vals[i];

          BoolSelectionField bsf = new BoolSelectionField(context, literalPool);
          bsf.setValue(v);
          p.add(bsf);
          ifList.add(bsf);

        } else if (type.equals("Integer")) {
          String v = vals == null ? "null" : vals[i];

          IntSelectionField isf = new IntSelectionField(context, literalPool);
          isf.setValue(v);
          p.add(isf);
          ifList.add(isf);

        } else if (type.equals("Float")) {
          String v = vals == null ? "null" : vals[i];

          FloatSelectionField fsf = new FloatSelectionField(context, literalPool);
          fsf.setValue(v);
          p.add(fsf);
          ifList.add(fsf);

        } else {
          String v = vals == null ? "null" : vals[i];
          ObjectSelectionField cb = new ObjectSelectionField(context, literalPool);
          cb.addAdditionalSubclasses(true);
          cb.setArayTypeOnly(VarDecl.isArrayType(type));
          cb.setItems(type);
          cb.setSelectedObject(v);
          p.add(cb);
        }

        // The field just added is the last component, so its preferred width updates maxWidth2.
        maxWidth2 = Math.max(maxWidth2, p
            .getComponent(p.getComponentCount() - 1).getPreferredSize().width);
      }

      ifList.add(btOk);
      ifList.add(btCancel);

      // Policy over ifList that wraps at both ends; components not in the list yield null.
      new FocusTraversalPolicy() {

        @Override
				public Component getComponentAfter(Container arg0, Component arg1) {
          int idx = ifList.indexOf(arg1);

          if (idx < 0)
            return null;

          else {
            // Wraps forward; e.g. with 3 entries, index 2 moves to 0.
            idx = (idx + 1) % ifList.size();
            return ifList.elementAt(idx);
          }
        }

        @Override
				public Component getComponentBefore(Container arg0, Component arg1) {
          int idx = ifList.indexOf(arg1);

          if (idx < 0)
            return null;

          else {
            // Wraps backward; index 0 moves to the last entry.
            if (--idx < 0)
              idx = ifList.size() - 1;

            return ifList.elementAt(idx);
          }
        }

        @Override
				public Component getDefaultComponent(Container arg0) {
          return ifList.firstElement();
        }

        @Override
				public Component getFirstComponent(Container arg0) {
          return ifList.firstElement();
        }

        @Override
				public Component getLastComponent(Container arg0) {
          return ifList.lastElement();
        }

      };

      j++;
    }

    // Repacking sizes the dialog for the new cards.
    pack();

  // Fenster komplett anzeigen
    currPanelIdx = selPan;
    // Shows the card of the default signature, or the first card if none matched.
    layout.show(editor, "P" + currPanelIdx);

    // A return type gets a trailing space for display; e.g. "Integer" and "Foo.bar(...)" give the
    // title "Integer Foo.bar(...)", and a null return type gives just "Foo.bar(...)".
    String rt = sigs.get(currPanelIdx).getReturnType();

    if (rt == null)
      rt = "";
    else
      rt = rt + " ";

    setTitle(rt + titel);
    lbReturnType.setText(rt);
    lbMethod.setText(titel);

    // validate lays out the changed components again.
    validate();
  }

  /**
   * Definiert die Parametereditor<br>
   * 
   * @param cd Klasse, deren Oberklassen ebenfalls durchsucht werden
   * @param method Methode mit ihren Signaturen
   * @param s Defaultauswahl
   * @param instr Löst diese Anweisung aus
   * @param context Etwaige Variablen
   * @param literalPool Etwaige Literale
   */
  public void setParameters(ClassDef cd, MethodDef method, Signature s,
      Instruction instr, Context context, LiteralPool literalPool) {

    clName = cd.getClassName();
    mtName = method.getName();
    this.literalPool = literalPool;
    this.instr = instr;

    if (instr != null)
      this.cond = null;

    titel = clName + "." + mtName + "(...)";

    // Vorbereiten
    Hashtable<String, Signature> currSigs = new Hashtable<>();

    // Walks from cd up through every superclass; a signature is kept only if no earlier class
    // yielded one with the same typeToString key, so subclass definitions shadow superclass ones
    // with the same type string.
    for (ClassDef cdTemp = cd; cdTemp != null; cdTemp = cdTemp.getSuperClass()) {
      MethodDef md = cdTemp.getMethod(mtName);

      if (md != null) {
        Enumeration<Signature> tempSigs = md.getSignatures();

        while (tempSigs.hasMoreElements()) {
          Signature tempSig = tempSigs.nextElement();
          String type = tempSig.typeToString();

          if (!currSigs.containsKey(type))
            currSigs.put(type, tempSig);
        }
      }
    }

    // Only the distinct signatures found in the hierarchy count toward the number of cards.
    int nom = currSigs.size();

    if (pDefs.size() < nom) {
      for (int i = pDefs.size(); i < nom; i++) {
        // Neuen Panel mit GridLayout erzeugen
        ParameterLayout l = new ParameterLayout(0.3f);
        l.setVgap(5);

        JPanel p = new JPanel(l);
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory
            .createEmptyBorder(ind, ind, ind, ind), BorderFactory
            .createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(ind, ind, ind, ind))));

        pDefs.add(p);
        editor.add(p, "P" + i);
      }
    }

    pDefsSize = nom;

    btBackward.setEnabled(1 < pDefsSize);
    btForward.setEnabled(1 < pDefsSize);

    sigs.setSize(0);

    JLabel lb = new JLabel();
    FontMetrics fm = lb.getFontMetrics(lb.getFont());

    int maxWidth1 = 0;
    int maxWidth2 = 0;

    // Hashtable enumeration order is not insertion order, so cards may appear in an order
    // different from declaration; sigs is filled in the same pass, so indices still match the
    // cards.
    Enumeration<Signature> es = currSigs.elements();
    int j = 0;
    int selPan = 0;

    while (es.hasMoreElements()) {
      Signature sig = es.nextElement();

      System.out.print(sig.getId());
      sigs.add(sig);

      // Parametertyp durchgehen
      // werden in der Reihenfolge der Definition abgeliefert
      VarDecl ps[] = sig.getParams();

      for (int q = 0; q < ps.length; q++)
        System.out.print(" " + ps[q]);

      System.out.println();

      JPanel p = pDefs.elementAt(j);
      p.removeAll();

      // Anzahl der Parameter anpassen
      GridLayout layout = (GridLayout)p.getLayout();
      layout.setRows(ps.length);

      // Parameter auslesen
      String[] vals;

      // Same prefill rules as the method overload with a String class name; this variant builds no
      // focus list.
      if (sig.equals(s)) {
        if (cond != null) {
          vals = cond.getParameters();
        } else if (instr instanceof InstrCallMethod) {
          vals = ((InstrCallMethod)instr).getParameters();
        } else if (instr instanceof InstrCreateObject) {
          vals = ((InstrCreateObject)instr).getParameters();
        } else if (instr instanceof InstrLoopFor) {
          if (s.getReturnType() == null)
            vals = ((InstrLoopFor)instr).getConstrParam();
          else if (s.getReturnType().equals("Boolean"))
            vals = ((InstrLoopFor)instr).getCondParam();
          else if (s.getReturnType().equals("Integer"))
            vals = ((InstrLoopFor)instr).getCounterParam();
          else {
            vals = ((InstrLoopFor)instr).getConstrParam();
          }
        } else {
          vals = null;
        }

        selPan = j;

      } else
        vals = null;

      // Same two components per parameter, label then field, so actionPerformed can read field i
      // at index 2 * i + 1.
      for (int i = 0; i < ps.length; i++) {
        String n = ps[i].getVarName();
        String t = ps[i].getVarType();
        String str = t + " " + n + " =";

        p.add(new JLabel(str));
        maxWidth1 = Math.max(maxWidth1, fm.stringWidth(str));

        String type = ps[i].getVarType();

        if (type.equals("String")) {
          String v = vals == null ? "null" : vals[i];

          StrSelectionField ssf = new StrSelectionField(context, literalPool);
          ssf.setValue(v);
          p.add(ssf);

        } else if (type.equals("Boolean")) {
          String v = vals == null ? "null" : vals[i];

          BoolSelectionField bsf = new BoolSelectionField(context, literalPool);
          bsf.setValue(v);
          p.add(bsf);

        } else if (type.equals("Integer")) {
          String v = vals == null ? "null" : vals[i];

          IntSelectionField isf = new IntSelectionField(context, literalPool);
          isf.setValue(v);
          p.add(isf);

        } else if (type.equals("Float")) {
          String v = vals == null ? "null" : vals[i];

          FloatSelectionField fsf = new FloatSelectionField(context, literalPool);
          fsf.setValue(v);
          p.add(fsf);

        } else {
          String v = vals == null ? "null" : vals[i];
          ObjectSelectionField cb = new ObjectSelectionField(context, literalPool);
          cb.addAdditionalSubclasses(true);
          cb.setArayTypeOnly(VarDecl.isArrayType(type));
          cb.setItems(type);
          cb.setSelectedObject(v);
          p.add(cb);
        }

        maxWidth2 = Math.max(maxWidth2, p
            .getComponent(p.getComponentCount() - 1).getPreferredSize().width);
      }

      j++;
    }

    pack();

  // Fenster komplett anzeigen
    currPanelIdx = selPan;
    layout.show(editor, "P" + currPanelIdx);

    String rt = sigs.get(currPanelIdx).getReturnType();

    if (rt == null)
      rt = "";
    else
      rt = rt + " ";

    setTitle(rt + titel);
    lbReturnType.setText(rt);
    lbMethod.setText(titel);

    validate();
  }

  /**
   * Definiert die Parametereditor
   * 
   * @param clName Name der Klasse
   * @param cSigs Konstruktoren mit ihren Signaturen
   * @param s Defaultauswahl
   * @param cond Löst diese Bedingung aus
   * @param context Etwaige Variablen
   * @param literalPool Etwaige Literale
   */
  public void setParameters(String clName, ConstructorDef cSigs, Signature s,
      Condition cond, Context context, LiteralPool literalPool) {

    this.cond = cond;
    setParameters(clName, cSigs, s, (Instruction)null, context, literalPool);
  }

  /**
   * Definiert die Parametereditor
   * 
   * @param clName Name der Klasse
   * @param cSigs Konstruktoren mit ihren Signaturen
   * @param s Defaultauswahl
   * @param instr Löst diese Anweisung aus
   * @param context Etwaige Variablen
   * @param literalPool Etwaige Literale
   */
  public void setParameters(String clName, ConstructorDef cSigs, Signature s,
      Instruction instr, Context context, LiteralPool literalPool) {

    // Constructors have no method name, so the title below is just the class name with "(...)".
    this.clName = clName;
    mtName = "";
    this.literalPool = literalPool;
    this.instr = instr;

    if (instr != null)
      this.cond = null;

    titel = clName + "(...)";

    // Vorbereiten
    int nom = cSigs.getSignatureCount();

    // Panels are created as in the method overloads but without setting a vertical gap.
    if (pDefs.size() < nom) {
      for (int i = pDefs.size(); i < nom; i++) {
        // Neuen Panel mit GridLayout erzeugen
        ParameterLayout l = new ParameterLayout(0.3f);
        JPanel p = new JPanel(l);
        p.setBorder(BorderFactory.createCompoundBorder(BorderFactory
            .createEmptyBorder(ind, ind, ind, ind), BorderFactory
            .createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(ind, ind, ind, ind))));

        pDefs.add(p);
        editor.add(p, "P" + i);
      }
    }

    pDefsSize = nom;

    btBackward.setEnabled(1 < pDefsSize);
    btForward.setEnabled(1 < pDefsSize);

    sigs.setSize(0);

    JLabel lb = new JLabel();
    FontMetrics fm = lb.getFontMetrics(lb.getFont());

    int maxWidth1 = 0;
    int maxWidth2 = 0;

    // Signatures come in the ConstructorDef's enumeration order, which defines the card order and
    // the order of sigs.
    Enumeration<Signature> es = cSigs.getSignatures();
    int j = 0;
    int selPan = 0;

    while (es.hasMoreElements()) {
      Signature sig = es.nextElement();

      System.out.print(sig.getId());

      sigs.add(sig);

      // Parametertyp durchgehen
      // werden in der Reihenfolge der Definition abgeliefert
      VarDecl ps[] = sig.getParams();

      for (int q = 0; q < ps.length; q++)
        System.out.print(" " + ps[q]);

      System.out.println();

      JPanel p = pDefs.elementAt(j);
      p.removeAll();

      // Anzahl der Parameter anpassen
      GridLayout layout = (GridLayout)p.getLayout();
      layout.setRows(ps.length);

      // Parameter auslesen
      String[] vals;

      if (sig.equals(s)) {
        if (cond != null) {
          vals = cond.getParameters();
        } else if (instr instanceof InstrCallMethod) {
          vals = ((InstrCallMethod)instr).getParameters();
        } else if (instr instanceof InstrCallConstructor) {
          vals = ((InstrCallConstructor)instr).getParameters();
        } else if (instr instanceof InstrCreateObject) {
          vals = ((InstrCreateObject)instr).getParameters();
        } else if (instr instanceof InstrLoopFor) {

          if (s.getReturnType() == null)
            vals = ((InstrLoopFor)instr).getConstrParam();
          else if (s.getReturnType().equals("Boolean"))
            vals = ((InstrLoopFor)instr).getCondParam();
          else if (s.getReturnType().equals("Integer"))
            vals = ((InstrLoopFor)instr).getCounterParam();
          else {
            vals = ((InstrLoopFor)instr).getConstrParam();
          }
        } else {
          vals = null;
        }

        selPan = j;

      } else
        vals = null;

      // Same two-components-per-parameter layout that actionPerformed depends on.
      for (int i = 0; i < ps.length; i++) {
        String n = ps[i].getVarName();
        String t = ps[i].getVarType();
        String str = t + " " + n + " =";

        p.add(new JLabel(str));
        maxWidth1 = Math.max(maxWidth1, fm.stringWidth(str));

        String type = ps[i].getVarType();

        if (type.equals("String")) {
          String v = vals == null ? "null" : vals[i];

          StrSelectionField ssf = new StrSelectionField(context, literalPool);
          ssf.setValue(v);
          p.add(ssf);

        } else if (type.equals("Boolean")) {
          String v = vals == null ? "null" : vals[i];

          BoolSelectionField bsf = new BoolSelectionField(context, literalPool);
          bsf.setValue(v);
          p.add(bsf);

        } else if (type.equals("Integer")) {
          String v = vals == null ? "null" : vals[i];

          IntSelectionField isf = new IntSelectionField(context, literalPool);
          isf.setValue(v);
          p.add(isf);

        } else if (type.equals("Float")) {
          String v = vals == null ? "null" : vals[i];

          FloatSelectionField fsf = new FloatSelectionField(context, literalPool);
          fsf.setValue(v);
          p.add(fsf);

        } else {
          String v = vals == null ? "null" : vals[i];
          ObjectSelectionField cb = new ObjectSelectionField(context, literalPool);
          cb.addAdditionalSubclasses(true);
          cb.setArayTypeOnly(VarDecl.isArrayType(type));
          cb.setItems(type);
          cb.setSelectedObject(v);
          p.add(cb);
        }

        maxWidth2 = Math.max(maxWidth2, p
            .getComponent(p.getComponentCount() - 1).getSize().width);
      }

      j++;
    }

    pack();

  // Fenster komplett anzeigen
    currPanelIdx = selPan;
    layout.show(editor, "P" + currPanelIdx);

    // Constructor cards show no return type, so the label is cleared and the title is the bare
    // constructor text.
    setTitle(titel);
    lbReturnType.setText("");
    lbMethod.setText(titel);

    validate();
  }

  /**
   * Bearbeitet die Datenfelder
   */
  @Override
	public void actionPerformed(ActionEvent e) {

    if (e.getActionCommand().equals("OK")) {
      // The visible card and the chosen signature share the index currPanelIdx.
      Signature s = sigs.elementAt(currPanelIdx);

      // paramDefs now points at the visible card, whose fields are read below.
      paramDefs = pDefs.elementAt(currPanelIdx);

      // cond takes precedence: when set, the instruction is not touched here or in the write-back
      // below.
      if (cond != null)
        cond.setMethodSignature(s);

      else {
        if (instr instanceof InstrCallMethod)
          ((InstrCallMethod)instr).setMethodSignature(s);

        else if (instr instanceof InstrCreateObject)
          ((InstrCreateObject)instr).setConstructorSignature(s);

        else if (instr instanceof InstrCallConstructor)
          ((InstrCallConstructor)instr).setConstructorSignature(s);

        else if (instr instanceof InstrLoopFor) {

          // For a loop, a Boolean return type sets the condition method and an Integer return type
          // the counter method; other return types change nothing at this step.
          if (s.getReturnType() != null) {

            if (s.getReturnType().equals("Boolean"))
              ((InstrLoopFor)instr).setCondMethod(s.getMethodName(), s);

            else if (s.getReturnType().equals("Integer"))
              ((InstrLoopFor)instr).setCounterMethod(s.getMethodName(), s);
          }
        }
      }

      // Parameterliste erzeugen
      String ps[] = new String[s.getParams().length];

      for (int i = 0; i < ps.length; i++) {
        // Odd indices hold the fields, since each parameter added a label and then a field.
        Object field = paramDefs.getComponent(2 * i + 1);
        String v = null;

        if (field instanceof StrSelectionField)
          v = ((StrSelectionField)field).getValue();

        else if (field instanceof IntSelectionField)
          v = ((IntSelectionField)field).getValue();

        else if (field instanceof FloatSelectionField)
          v = ((FloatSelectionField)field).getValue();

        else if (field instanceof BoolSelectionField)
          v = ((BoolSelectionField)field).getValue();

        else
          v = ((ObjectSelectionField)field).getSelectedObject();

        ps[i] = v;
      }

      // The signature is stored again together with the values so that target keeps both in step.
      if (cond != null) {
        cond.setMethodSignature(s);
        cond.setParamters(ps);

      } else {
        if (instr instanceof InstrCallMethod) {
          ((InstrCallMethod)instr).setMethodSignature(s);
          ((InstrCallMethod)instr).setParameters(ps);

        } else if (instr instanceof InstrCreateObject) {
          ((InstrCreateObject)instr).setConstructorSignature(s);
          ((InstrCreateObject)instr).setParemeters(ps);

        } else if (instr instanceof InstrCallConstructor) {
          ((InstrCallConstructor)instr).setConstructorSignature(s);
          ((InstrCallConstructor)instr).setParemeters(ps);

        } else if (instr instanceof InstrLoopFor) {

          // The branches below store ps in the loop as constructor, condition or counter
          // parameters, and also record the condition or counter method with the signature's
          // method name.
          if (s.getMethodName().equals("Integer")) {
            ((InstrLoopFor)instr).setConstrParam(ps);

          } else if (s.getReturnType().equals("Boolean")) {
            ((InstrLoopFor)instr).setCondMethod(s.getMethodName(), s);
            ((InstrLoopFor)instr).setCondParam(ps);

          } else if (s.getReturnType().equals("Integer")) {
            ((InstrLoopFor)instr).setCounterMethod(s.getMethodName(), s);
            ((InstrLoopFor)instr).setCounterParam(ps);
          }
        }
      }

      // state must be set before dispose, because dispose lets the blocked showDialog return it.
      state = APPROVED;
      dispose();

    } else if (e.getActionCommand().equals("CANCEL")) {
      // Cancel leaves cond and instr unchanged.
      state = CANCEL;
      dispose();

    } else if (e.getActionCommand().equals("BACKWARD")) {
      // Wraps backward; e.g. with 3 signatures, index 0 moves to 2.
      if (currPanelIdx == 0)
        currPanelIdx = pDefsSize - 1;
      else
        currPanelIdx--;

      layout.show(editor, "P" + currPanelIdx);

      // Refreshes title and labels for the newly shown signature, using the same trailing-space
      // rule as setParameters.
      String rt = sigs.get(currPanelIdx).getReturnType();

      if (rt == null)
        rt = "";
      else
        rt = rt + " ";

      setTitle(rt + titel);
      lbReturnType.setText(rt);
      lbMethod.setText(titel);

    } else if (e.getActionCommand().equals("FORWARD")) {
      // Wraps forward; e.g. with 3 signatures, index 2 becomes 3, which equals pDefsSize and
      // resets to 0.
      currPanelIdx++;

      if (currPanelIdx == pDefsSize)
        currPanelIdx = 0;

      layout.show(editor, "P" + currPanelIdx);

      String rt = sigs.get(currPanelIdx).getReturnType();

      if (rt == null)
        rt = "";
      else
        rt = rt + " ";

      setTitle(rt + titel);
      lbReturnType.setText(rt);
      lbMethod.setText(titel);
    }
  }
}
