/*
 * Shows one constructor of a class in the visual editor as a Swing panel: a header above a body
 * that switches between the full code listing and a collapsed view. The listing's rows mirror the
 * signature's instruction list. A block-begin row and a variable block come before the
 * instructions and a block-end row comes after them, so a row's index minus 2 gives its
 * instruction index. Edit actions called by the rows (copy, cut, paste, remove, move, insert)
 * change the signature first. They then either rebuild every row through refreshCodeLines or
 * rearrange the existing rows in place, and recompute the rows' position flags with
 * setCodeLineState. When the owning class has a superclass, instruction 0 is kept as a call to a
 * superclass constructor, and superclass changes add, refresh or drop that call row.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Conflict;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.ContextEvent;
import evnovel.hooplu.interpreter.ContextListener;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.SignatureChangeEvent;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrAssignArrays;
import evnovel.hooplu.interpreter.instructions.InstrAssignObjects;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;
import evnovel.hooplu.interpreter.instructions.InstrComment;
import evnovel.hooplu.interpreter.instructions.InstrCreateArray;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;
import evnovel.hooplu.interpreter.instructions.InstrLoopWhile;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Every row is built with this block as its parent. It also listens to its header for collapse
 * requests, to the class context and its own context, and to superclass and subclass changes.
 */
public class ConstructorBlock
  extends JPanel
  implements MethodCollapseListener, ContextListener, SuperAndSubclassChangedListener, InstructionBlock
{
  /**
   * Resource bundle keys for the error dialog in checkObjects, which passes the same strings as
   * literals.
   */
  static final String PROGRAMMING_ERROR_TITLE = "PROGRAMMING_ERROR.TITLE";
  static final String PROGRAMMING_ERROR_INSTRUCTION_CANT_BE_INSERTED = "PROGRAMMING_ERROR.INSTRUCTION_CANT_BE_INSERTED";
  /**
   * Filters for the arrayAllowed argument of checkObjects: NO_ARRAYS skips array-typed objects,
   * ARRAYS_ONLY skips non-array objects, and ARRAYS_TOO accepts both.
   */
  static final int NO_ARRAYS = 0;
  static final int ARRAYS_ONLY = 1;
  static final int ARRAYS_TOO = 2;
  /**
   * Card names of the body's CardLayout; the code adds and shows cards with matching string
   * literals.
   */
  static final String COLLAPSED = "COLLAPSED";
  static final String VISIBLE = "VISIBLE";
  ConstructorHeader header;
  /**
   * Second row of constructorBody, created anew by each refreshCodeLines.
   */
  VariableBlock variableBlock;
  /**
   * Last row of constructorBody, created anew by each refreshCodeLines; its flags depend on
   * whether the context holds any object.
   */
  BlockEnd blockEnd;
  /**
   * Card container that shows either constructorBody or collapsedConstructorBody.
   */
  JPanel body;
  /**
   * Full listing; its component order is the row order, and rows from index 2 up to the one before
   * last map to the signature's instructions.
   */
  JPanel constructorBody;
  GridBagLayout bodyLayout;
  CollapsedMethodBody collapsedConstructorBody;
  /**
   * Created on the first paste that reports conflicts and reused afterwards.
   */
  ClipboardMonitorDialog clipboardDialog;
  /**
   * Row for the superclass constructor call; superClassChanged tests it for null to decide whether
   * to add, refresh or drop such a row, and sets it to null when the row is dropped.
   */
  CodeLineConstructorCall clConstructorCall;
  /**
   * Indent of the begin and end rows; childIndent, derived from it in refreshCodeLines, indents
   * the variable block and every instruction row.
   */
  LineIndent indent;
  LineIndent childIndent;
  CardLayout cardLayout;
  ClassDef owner;
  /**
   * The signature's own context, into which the constructor adds the parameters; setCodeLineState
   * and checkObjects read its objects.
   */
  Context context;
  MethodDef.Signature signature;
  ResourceBundle resourceBundle;
  ClassView classView;

  /**
   * Registers each parameter in the signature's context under the signature id, listens to the
   * class context and that context, and builds the header. It then makes sure a superclass call
   * leads the instructions, fills the listing and shows the collapsed card. The call must be
   * inserted before refreshCodeLines so that method creates clConstructorCall, which
   * setCodeLineState reads.
   */
  public ConstructorBlock(ClassView classView, ClassDef owner, MethodDef.Signature signature, ResourceBundle resourceBundle)
  {
    this.classView = classView;

    this.owner = owner;
    this.context = signature.getContext();
    this.signature = signature;
    this.resourceBundle = resourceBundle;
    setBackground(ColorTable.getStdColorTable().getMethodBackground());

    VarDecl[] pars = signature.getParams();
    for (int i = 0; i < pars.length; i++) {
      this.context.addParameter(pars[i], signature.getId());
    }
    owner.getContext().addContextListener(this);
    this.context.addContextListener(this);

    this.header = new ConstructorHeader(this, this.context, owner, signature, resourceBundle);
    this.header.addMethodCollapseListener(this);
    this.header.setBackground(ColorTable.getStdColorTable().getMethodBackground());

    this.indent = new LineIndent();
    ClassManager classes = this.context.getClassManager();
    // A subclass constructor always starts with a call to a superclass constructor
    if ((owner.getSuperClass() != null) && (this.clConstructorCall == null))
    {
      // Default target is the superclass's first constructor; if instruction 0 is already a
      // constructor call, its constructor is looked up by id instead and that instruction is kept.
      MethodDef.Signature s = owner.getSuperClass().getConstructors().getFirstSignature();
      String[] params = null;
      InstrCallConstructor instr = null;
      if ((signature.getInstructionCount() > 0) && ((signature.getInstruction(0) instanceof InstrCallConstructor)))
      {
        instr = (InstrCallConstructor)signature.getInstruction(0);
        String id = instr.getConstructor().getId();
        s = owner.getSuperClass().getConstructors().getSignature(id);
        params = instr.getParameters();
      }
      // One argument slot per parameter of the chosen superclass constructor.
      String[] templParams = new String[s.getParams().length];
      if (params != null && templParams.length != params.length)
        System.out.println("Shit");
      // For a newly created call params is null, so every argument becomes the string "null".
      for (int i = 0; i < templParams.length; i++) {
        templParams[i] = (params != null && i < params.length ? params[i] : "null");
      }
      if (instr == null)
      {
        // Inserting at index 0 puts the call ahead of every other instruction, which is the row
        // position 2 that setCodeLineState and superClassChanged count on.
        instr = new InstrCallConstructor(this.context, owner.getSuperClass(), classes.getLiteralPool(), signature.getId(), s, templParams);

        signature.insertInstruction(instr, 0);
      }

    }

    this.constructorBody = new JPanel();
    this.bodyLayout = new GridBagLayout();
    this.constructorBody.setLayout(this.bodyLayout);
    this.constructorBody.setBackground(ColorTable.getStdColorTable().getMethodBackground());

    // Runs before body and the collapsed view exist; it only fills constructorBody and validates
    // classView.
    refreshCodeLines();

    this.collapsedConstructorBody = new CollapsedMethodBody(this, this.indent.getCopy(), classes, this.context, owner.getClassName(), resourceBundle);

    // While the full listing is showing, reports the listing's own size instead of the panel's
    // default, which for a CardLayout comes from the largest card or from a size set in
    // collapseMethod.
    this.body = new JPanel()
    {
      public Dimension getPreferredSize()
      {
        Dimension result = super.getPreferredSize();
        if (ConstructorBlock.this.constructorBody.isVisible()) {
          result = ConstructorBlock.this.constructorBody.getPreferredSize();
        }
        return result;
      }
    };
    this.cardLayout = new CardLayout();
    this.body.setLayout(this.cardLayout);
    this.body.setBackground(ColorTable.getStdColorTable().getMethodBackground());
    this.body.add(this.constructorBody, "VISIBLE");
    this.body.add(this.collapsedConstructorBody, "COLLAPSED");

    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);
    GridBagConstraints c = new GridBagConstraints();

    // The header in row 0 takes the full width but no extra height; the body in row 1 gets weighty
    // 1 so it takes any spare vertical space.
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.RELATIVE;
    c.weightx = 1.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    layout.addLayoutComponent(this.header, c);
    add(this.header);

    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 1.0D;
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    layout.addLayoutComponent(this.body, c);
    add(this.body);

    // A new block starts collapsed, and the header is told so its state matches the shown card.
    this.cardLayout.show(this.body, "COLLAPSED");
    this.header.collapse();
  }

  /**
   * Offers the line to each row in order and stops at the first row whose markLine returns true.
   * Every component of constructorBody is cast to CodeLine, so only CodeLine rows may be added
   * there.
   */
  public void markLine(Object lineToMark, boolean shouldMark)
  {
    Component[] components = this.constructorBody.getComponents();
    boolean notYetDone = true;
    for (int i = 0; (i < components.length) && (notYetDone); i++) {
      notYetDone = !((CodeLine)components[i]).markLine(lineToMark, shouldMark);
    }
  }

  /**
   * Recomputes the rows' position flags. The row just before the first regular instruction gets
   * BEFORE_FIRST_LINE, or NO_COMANDS when the context holds no object; that row is the superclass
   * call row if there is a superclass, otherwise the variable block. Example with a superclass and
   * two instructions a and b: rows begin, variables, call, a, b, end give count 6, rows 3 and 4
   * are cleared, row 3 gets FIRST_LINE and row 4 (count - 2) LAST_LINE.
   */
  protected void setCodeLineState() {
    this.variableBlock.clearCodeLineState();
    if (this.owner.getSuperClass() != null)
    {
      // With a superclass, the constructor call row carries the flags that depend on whether the
      // context contains an object. The variable block then gets NO_CODE_LINE.
      this.variableBlock.setCodeLineState(CodeLine.NO_CODE_LINE);

      if (this.context.containsObject())
        this.clConstructorCall.setCodeLineState(CodeLine.BEFORE_FIRST_LINE); else
        this.clConstructorCall.setCodeLineState(CodeLine.NO_COMANDS);
    } else if (this.context.containsObject()) {
      this.variableBlock.setCodeLineState(CodeLine.BEFORE_FIRST_LINE);
    } else {
      this.variableBlock.setCodeLineState(CodeLine.NO_COMANDS);
    }
    // Clears each instruction row except the end row, the last component; with a superclass, the
    // call row at index 2 is skipped because its flags were set above.
    int count = this.constructorBody.getComponentCount();
    int start = 2;
    if (this.owner.getSuperClass() != null) {
      start = 3;
    }
    for (int i = start; i < count - 1; i++) {
      ((CodeLine)this.constructorBody.getComponent(i)).clearCodeLineState();
    }
    // Index of the first regular instruction row, after the optional call row.
    int first = this.owner.getSuperClass() != null ? 3 : 2;
    if (first < count) {
      ((CodeLine)this.constructorBody.getComponent(first)).setCodeLineState(CodeLine.FIRST_LINE);
      ((CodeLine)this.constructorBody.getComponent(count - 2)).setCodeLineState(CodeLine.LAST_LINE);
    }
  }

  /**
   * Discards all rows and rebuilds them from the signature: block begin, variable block, one row
   * per instruction and block end, each in its own grid row numbered by lineNumber. All rows are
   * new objects, so variableBlock, blockEnd and clConstructorCall point at the new rows
   * afterwards, and classView is validated so the new layout shows.
   */
  protected void refreshCodeLines()
  {
    this.constructorBody.removeAll();
    ClassManager classes = this.context.getClassManager();
    Enumeration instructions = this.signature.getInstructions();
    CodeLine codeLine = new BlockBegin(this, this.indent.getCopy(), classes, this.context, this.owner.getClassName(), this.resourceBundle);
    codeLine.setCodeLineState(CodeLine.NO_CODE_LINE);
    int lineNumber = 0;

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = (lineNumber++);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = 1;
    c.weightx = 1.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    this.bodyLayout.setConstraints(codeLine, c);
    this.constructorBody.add(codeLine);

    // Stored so rows inserted later get the same indent as the rebuilt rows.
    this.childIndent = this.indent.getNextIndent(ColorTable.getStdColorTable().getMethodBackground());
    this.variableBlock = new VariableBlock(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), this.resourceBundle, this.signature);

    c.gridx = 0;
    c.gridy = (lineNumber++);
    c.gridwidth = GridBagConstraints.REMAINDER;
    // -1 is GridBagConstraints.RELATIVE: with no instructions the variable block is the row before
    // last, and the end row fills the rest with REMAINDER.
    c.gridheight = (instructions.hasMoreElements() ? 1 : -1);
    c.weightx = 1.0D;
    c.weighty = 0.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    this.bodyLayout.setConstraints(this.variableBlock, c);
    this.constructorBody.add(this.variableBlock);

    codeLine = null;
    // Each instruction type gets its matching row class; the constructor call row is also kept in
    // clConstructorCall. The if, for and while rows also get the class view, the owner, its
    // constructors and this signature.
    while (instructions.hasMoreElements()) {
      Instruction i = (Instruction)instructions.nextElement();
      if ((i instanceof InstrCallMethod))
        codeLine = new CodeLineMethodCall(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrCallMethod)i, classes.getLiteralPool(), this.resourceBundle);
      else if ((i instanceof InstrCallConstructor)) {
        this.clConstructorCall = new CodeLineConstructorCall(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrCallConstructor)i, classes.getLiteralPool(), this.resourceBundle);
        codeLine = this.clConstructorCall;
      } else if ((i instanceof InstrIfElse))
        codeLine = new CodeLineIfElse(this.classView, this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrIfElse)i, this.owner, this.owner.getConstructors(), this.signature, this.resourceBundle);
      else if ((i instanceof InstrLoopFor))
        codeLine = new CodeLineLoopFor(this.classView, this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrLoopFor)i, this.owner, this.owner.getConstructors(), this.signature, this.resourceBundle);
      else if ((i instanceof InstrLoopWhile))
        codeLine = new CodeLineLoopWhile(this.classView, this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrLoopWhile)i, this.owner, this.owner.getConstructors(), this.signature, this.resourceBundle);
      else if ((i instanceof InstrCreateObject))
        codeLine = new CodeLineCreateObject(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrCreateObject)i, this.resourceBundle);
      else if ((i instanceof InstrComment))
        codeLine = new CodeLineComment(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrComment)i, this.resourceBundle);
      else if ((i instanceof InstrAssignObjects))
        codeLine = new CodeLineAssignObjects(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrAssignObjects)i, classes.getLiteralPool(), this.resourceBundle);
      else if ((i instanceof InstrAssignArrays))
        codeLine = new CodeLineAssignArrays(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrAssignArrays)i, classes.getLiteralPool(), this.resourceBundle);
      else if ((i instanceof InstrCreateArray)) {
        codeLine = new CodeLineCreateArray(this, this.childIndent.getCopy(), classes, this.context, this.owner.getClassName(), (InstrCreateArray)i, this.resourceBundle);
      }
      if (codeLine != null) {
        c.gridx = 0;
        c.gridy = (lineNumber++);
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The last instruction row is RELATIVE so the end row takes the remaining grid row.
        c.gridheight = (instructions.hasMoreElements() ? 1 : -1);
        c.weightx = 1.0D;
        c.weighty = 0.0D;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        this.bodyLayout.setConstraints(codeLine, c);
        this.constructorBody.add(codeLine);
      }
    }

    this.blockEnd = new BlockEnd(this, this.indent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), this.resourceBundle);
    // The end row sits behind the last line, and gets NO_COMANDS as well when the context holds no
    // object.
    this.blockEnd.setCodeLineState(CodeLine.BEHIND_LAST_LINE);
    if (!this.context.containsObject()) {
      this.blockEnd.setCodeLineState(CodeLine.NO_COMANDS);
    }

    c.gridx = 0;
    c.gridy = (lineNumber++);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 1.0D;
    // Only the end row has weighty 1, so spare height gathers below the code.
    c.weighty = 1.0D;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTHWEST;
    this.bodyLayout.setConstraints(this.blockEnd, c);
    this.constructorBody.add(this.blockEnd);

    // Flags of the variable block, the call row and the instruction rows can be set only now that
    // every row is in place.
    setCodeLineState();

    this.classView.validate();
    this.classView.repaint();
  }

  /**
   * Delete listeners are held by the header, which owns the delete control.
   */
  public synchronized void addMethodDeleteListener(MethodDeleteListener l)
  {
    this.header.addMethodDeleteListener(l);
  }

  public synchronized void removeMethodDeleteListener(MethodDeleteListener l) {
    this.header.removeMethodDeleteListener(l);
  }

  /**
   * Switches the card and fixes the body's preferred size to that of the shown card, then
   * validates the parent so the surrounding layout resizes to the new height.
   */
  public void collapseMethod(MethodCollapseEvent evt)
  {
    if (evt.collapseMethod()) {
      this.cardLayout.show(this.body, "COLLAPSED");
      Dimension spref = this.collapsedConstructorBody.getPreferredSize();
      this.body.setPreferredSize(spref);
      if (getParent() != null)
        getParent().validate();
    } else {
      this.cardLayout.show(this.body, "VISIBLE");
      Dimension spref = this.constructorBody.getPreferredSize();
      this.body.setPreferredSize(spref);
      if (getParent() != null)
        getParent().validate();
    }
  }

  /**
   * Index of the row in constructorBody, or -1 when it isn't there. The row index minus 2 is the
   * instruction index; for example, row 4 is instruction 2.
   */
  protected int getLine(CodeLine codeLine)
  {
    Component[] cs = this.constructorBody.getComponents();
    int i = 0;
    for (; (i < cs.length) && (!cs[i].equals(codeLine)); i++);
    if (cs.length <= i) i = -1;
    return i;
  }

  /**
   * Copies numberOfLines instructions starting at the clicked row's instruction; no row changes,
   * so nothing is rebuilt.
   */
  public void copy(CodeLine codeLine, int numberOfLines)
  {
    int line = getLine(codeLine);
    this.signature.copyInstruction(line - 2, numberOfLines);
  }

  /**
   * Cuts from the signature and then rebuilds all rows, since the rows after the cut move up.
   */
  public void cut(CodeLine codeLine, int numberOfLines)
  {
    int line = getLine(codeLine);
    this.signature.cutInstruction(line - 2, numberOfLines);
    refreshCodeLines();
  }

  /**
   * Pastes at instruction index line - 1, one past the clicked row's own instruction index line -
   * 2, so the clipboard lands below that row; for example, clicked row 4 (instruction 2) pastes at
   * index 3. Without conflicts the rows are rebuilt; otherwise nothing is rebuilt and the
   * conflicts are listed in a dialog.
   */
  public void paste(CodeLine codeLine) {
    int line = getLine(codeLine);
    Vector<Conflict> conflicts = this.signature.paste(line - 1);
    if (conflicts.size() <= 0)
      refreshCodeLines();
    else {
      if (this.clipboardDialog == null) {
        this.clipboardDialog = new ClipboardMonitorDialog(Hooplu.mainFrame, this.resourceBundle);
      }
      this.clipboardDialog.show(conflicts, this.context.getClassManager());
      System.out.println("CAN'T PASTE CODE");
    }
  }

  public void removeInstr(CodeLine codeLine) {
    // Removes the instruction and its row directly instead of rebuilding; the other rows keep
    // their grid constraints, and only the flags are recomputed.
    int line = getLine(codeLine);
    if (-1 < line) {
      this.signature.removeInstruction(line - 2);
      this.constructorBody.remove(codeLine);
      setCodeLineState();
      this.classView.validate();
      this.classView.repaint();
    }
  }

  /**
   * Swaps the row with the one above it, both in the signature (instruction line - 2 with line -
   * 3) and in the component order. It then re-adds every row with fresh constraints, because
   * GridBagLayout places rows by their stored gridy, not by add order. Example: row 5 moves to 4
   * and instruction 3 to index 2.
   */
  public void moveUpInstr(CodeLine codeLine) {
    int line = getLine(codeLine);
    if (line > 0) {
      this.signature.moveInstruction(line - 2, line - 3);
      Component[] c = this.constructorBody.getComponents();
      c[line] = c[(line - 1)];
      c[(line - 1)] = codeLine;
      this.constructorBody.removeAll();
      GridBagConstraints gbc = new GridBagConstraints();
      for (int i = 0; i < c.length; i++) {
        gbc.gridx = 0;
        gbc.gridy = (i + 0);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Each row is one grid row high except the last two: the row before last is RELATIVE and
        // the end row REMAINDER, as in refreshCodeLines.
        if (i < c.length - 2)
          gbc.gridheight = 1;
        else if (i < c.length - 1)
          gbc.gridheight = GridBagConstraints.RELATIVE;
        else {
          gbc.gridheight = GridBagConstraints.REMAINDER;
        }
        gbc.weightx = 1.0D;
        // Only the end row takes spare height.
        gbc.weighty = (i < c.length - 1 ? 0.0D : 1.0D);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        this.bodyLayout.setConstraints(c[i], gbc);
        this.constructorBody.add(c[i]);
      }
      setCodeLineState();
      this.classView.validate();
      this.classView.repaint();
    }
  }

  /**
   * Mirrors moveUpInstr: swaps instruction line - 2 with line - 1 and the row with the one below,
   * then lays out all rows again with fresh constraints.
   */
  public void moveDownInstr(CodeLine codeLine)
  {
    int line = getLine(codeLine);
    GridBagConstraints gbc = new GridBagConstraints();
    // Only a found row with a component below it qualifies, so c[line + 1] exists.
    if ((0 < line) && (line < this.constructorBody.getComponentCount() - 1)) {
      this.signature.moveInstruction(line - 2, line - 1);
      Component[] c = this.constructorBody.getComponents();
      c[line] = c[(line + 1)];
      c[(line + 1)] = codeLine;
      this.constructorBody.removeAll();
      for (int i = 0; i < c.length; i++) {
        gbc.gridx = 0;
        gbc.gridy = (i + 0);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        if (i < c.length - 2)
          gbc.gridheight = 1;
        else if (i < c.length - 1)
          gbc.gridheight = GridBagConstraints.RELATIVE;
        else {
          gbc.gridheight = GridBagConstraints.REMAINDER;
        }
        gbc.weightx = 1.0D;
        gbc.weighty = (i < c.length - 1 ? 0.0D : 1.0D);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        this.bodyLayout.setConstraints(c[i], gbc);
        this.constructorBody.add(c[i]);
      }
      setCodeLineState();
      this.classView.validate();
      this.classView.repaint();
    }
  }

  /**
   * Places nextCodeLine at row line + toAdd and nextInstr at instruction index line - 2 + toAdd,
   * so toAdd 0 inserts above the clicked row and 1 below it. Example: clicked row 4 with toAdd 1
   * keeps rows 0 to 4 in place, puts the new row at grid row 5, moves old rows 5 onward down one
   * grid row, and inserts the instruction at index 3.
   */
  public void insertCodeLine(CodeLine codeLine, int toAdd, Instruction nextInstr, CodeLine nextCodeLine)
  {
    if (this.constructorBody.getComponentCount() > 0) {
      int line = getLine(codeLine);
      if ((0 < line) && (line <= this.constructorBody.getComponentCount() - 1))
      {
        // Snapshot of the rows, taken before they are removed and re-added in the new order.
        Component[] c = this.constructorBody.getComponents();
        this.constructorBody.removeAll();
        // Invalidated so the next validate lays out the changed listing and the body anew.
        this.constructorBody.invalidate();
        this.body.invalidate();

        GridBagConstraints gbc = new GridBagConstraints();
        for (int i = 0; i < line + toAdd; i++) {
          gbc.gridx = 0;
          gbc.gridy = (i + 0);
          gbc.gridwidth = GridBagConstraints.REMAINDER;
          if (i < c.length - 1)
            gbc.gridheight = 1;
          else if (i < c.length)
            gbc.gridheight = GridBagConstraints.RELATIVE;
          else {
            gbc.gridheight = GridBagConstraints.REMAINDER;
          }
          gbc.weightx = 1.0D;
          gbc.weighty = (i < c.length - 1 ? 0.0D : 1.0D);
          gbc.fill = GridBagConstraints.BOTH;
          gbc.anchor = GridBagConstraints.NORTHWEST;
          this.bodyLayout.setConstraints(c[i], gbc);
          this.constructorBody.add(c[i]);
        }
        // The signature changes between re-adding the rows above and the rows below, at the index
        // that matches the new row.
        this.signature.insertInstruction(nextInstr, line - 2 + toAdd);
        gbc.gridx = 0;
        gbc.gridy = (line + toAdd);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        if (line + toAdd < c.length - 1)
          gbc.gridheight = 1;
        else if (line + toAdd < c.length)
          gbc.gridheight = GridBagConstraints.RELATIVE;
        else {
          gbc.gridheight = GridBagConstraints.REMAINDER;
        }
        gbc.weightx = 1.0D;
        gbc.weighty = (line + toAdd < c.length - 1 ? 0.0D : 1.0D);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        this.bodyLayout.setConstraints(nextCodeLine, gbc);
        this.constructorBody.add(nextCodeLine);

        // Rows from the insertion point on shift one grid row down.
        for (int i = line + toAdd; i < c.length; i++) {
          gbc.gridx = 0;
          gbc.gridy = (i + 1);
          gbc.gridwidth = GridBagConstraints.REMAINDER;
          if (i < c.length)
            gbc.gridheight = 1;
          else if (i < c.length - 1)
            gbc.gridheight = GridBagConstraints.RELATIVE;
          else {
            gbc.gridheight = GridBagConstraints.REMAINDER;
          }
          gbc.weightx = 1.0D;
          gbc.weighty = (i < c.length - 1 ? 0.0D : 1.0D);
          gbc.fill = GridBagConstraints.BOTH;
          gbc.anchor = GridBagConstraints.NORTHWEST;
          this.bodyLayout.setConstraints(c[i], gbc);
          this.constructorBody.add(c[i]);
        }
        setCodeLineState();
      }
    }
    // Runs whether or not a row was inserted, and passes the clicked row.
    CodeLine.scrollToVisible(codeLine);
    this.classView.validate();
    this.classView.repaint();
  }

  /**
   * Returns true if the context holds at least one object fit for the instruction about to be
   * inserted; otherwise it shows an error dialog and returns false, and callers simply return.
   * this and super count only when thisOrSuper is set, and arrayAllowed filters by array type.
   * With a type t, an object qualifies when isSubClass(t) holds for its class (the element class
   * for arrays), or when the class has a method whose first signature returns t. Without t,
   * withMethods requires the class to have at least one method.
   */
  protected boolean checkObjects(String t, int arrayAllowed, boolean thisOrSuper, boolean withMethods)
  {
    Enumeration e = this.context.getObjects();
    // Only the size of choice decides the result.
    Hashtable choice = new Hashtable();

    objects: while (e.hasMoreElements()) {
      String o = (String)e.nextElement();
      String ot = this.context.getType(o);

      if (((!o.equals("this")) && (!o.equals("super"))) || (thisOrSuper)) {
        // The two array checks together: NO_ARRAYS rejects arrays, ARRAYS_ONLY rejects non-arrays,
        // and ARRAYS_TOO lets both pass.
        if ((!VarDecl.isArrayType(ot)) || (arrayAllowed != NO_ARRAYS)) {
          if ((VarDecl.isArrayType(ot)) || (arrayAllowed != ARRAYS_ONLY)) {
            if (t != null)
            {
              System.out.println(new StringBuilder().append("checkObjects: o=").append(o).append(" t=").append(ot).toString());
              // For an array type, the element class is the one checked.
              String name = VarDecl.isArrayType(ot) ? VarDecl.arrayType(ot) : ot;
              ClassDef def = this.context.getClassManager().getClassDef(name);
              if (def.isSubClass(t)) {
                choice.put(o, o);
              } else {
                // Objects offering a method that returns the wanted type qualify as well
                Enumeration methods = def.getMethods();
                // Only each method's first signature is compared; a match records the object and
                // moves on to the next object through the labelled continue.
                while (methods.hasMoreElements()) {
                  MethodDef method = (MethodDef)methods.nextElement();
                  MethodDef.Signature signature = method.getFirstSignature();
                  if (signature.getReturnType().equals(t)) {
                    choice.put(o, o);
                    continue objects;
                  }
                }
              }
            } else {
              if (withMethods)
              {
                String name = VarDecl.isArrayType(ot) ? VarDecl.arrayType(ot) : ot;
                ClassDef def = this.context.getClassManager().getClassDef(name);

                // With withMethods set, a class with no methods excludes the object.
                if (def.getMethodsCount() > 0)
                  choice.put(o, o);
              }
              else {
                choice.put(o, o);
              }
            }
          }
        }
      }
    }
    // No fitting object was found, so the insert is refused with the localized error.
    if (choice.size() <= 0) {
      JOptionPane.showMessageDialog(this, this.resourceBundle.getString("PROGRAMMING_ERROR.INSTRUCTION_CANT_BE_INSERTED"), this.resourceBundle.getString("PROGRAMMING_ERROR.TITLE"), JOptionPane.ERROR_MESSAGE);

      return false;
    }
    return true;
  }

  /**
   * Needs an object other than this and super, array or not; like every insert method, it builds
   * the instruction under this signature's id and a row with childIndent.
   */
  public void insertCreateObject(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects(null, ARRAYS_TOO, false, false)) return;
    InstrCreateObject nextInstr = new InstrCreateObject(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineCreateObject(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * A comment needs no object, so there is no checkObjects guard.
   */
  public void insertComment(CodeLine codeLine, int toAdd)
  {
    InstrComment nextInstr = new InstrComment(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineComment(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Needs an array-typed object other than this and super.
   */
  public void insertCreateArray(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects(null, ARRAYS_ONLY, false, false)) return;
    InstrCreateArray nextInstr = new InstrCreateArray(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineCreateArray(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Needs an object whose class has at least one method; this and super count here.
   */
  public void insertMethodCall(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects(null, ARRAYS_TOO, true, true)) return;
    InstrCallMethod nextInstr = new InstrCallMethod(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineMethodCall(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.context.getClassManager().getLiteralPool(), this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Needs an object of type Boolean, or one whose class has a method returning Boolean; this and
   * super count.
   */
  public void insertIfElseStatement(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects("Boolean", ARRAYS_TOO, true, false)) return;
    InstrIfElse nextInstr = new InstrIfElse(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineIfElse(this.classView, this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.owner, this.owner.getConstructors(), this.signature, this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Inserted without any object check.
   */
  public void insertForStatement(CodeLine codeLine, int toAdd)
  {
    InstrLoopFor nextInstr = new InstrLoopFor(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineLoopFor(this.classView, this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.owner, this.owner.getConstructors(), this.signature, this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Same object check as the if-else insert.
   */
  public void insertWhileStatement(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects("Boolean", ARRAYS_TOO, true, false)) return;
    InstrLoopWhile nextInstr = new InstrLoopWhile(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineLoopWhile(this.classView, this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.owner, this.owner.getConstructors(), this.signature, this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Needs any object other than this and super.
   */
  public void insertAssign(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects(null, ARRAYS_TOO, false, false)) return;
    InstrAssignObjects nextInstr = new InstrAssignObjects(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineAssignObjects(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.context.getClassManager().getLiteralPool(), this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * Needs an array object other than this and super.
   */
  public void insertAssignArray(CodeLine codeLine, int toAdd)
  {
    if (!checkObjects(null, ARRAYS_ONLY, false, false)) return;
    InstrAssignArrays nextInstr = new InstrAssignArrays(this.context, this.context.getClassManager().getLiteralPool(), this.signature.getId());

    CodeLine nextCodeLine = new CodeLineAssignArrays(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), nextInstr, this.context.getClassManager().getLiteralPool(), this.resourceBundle);

    insertCodeLine(codeLine, toAdd, nextInstr, nextCodeLine);
  }

  /**
   * The event argument is a Boolean. When it is false, both fixed rows also get NO_COMANDS on top of
   * their reset flags.
   */
  public void contextCleared(ContextEvent evt)
  {
    // Only the two fixed rows are reset, to their base flags BEFORE_FIRST_LINE and
    // BEHIND_LAST_LINE; the instruction rows keep their flags.
    this.variableBlock.clearCodeLineState();
    this.blockEnd.clearCodeLineState();
    this.variableBlock.setCodeLineState(CodeLine.BEFORE_FIRST_LINE);
    this.blockEnd.setCodeLineState(CodeLine.BEHIND_LAST_LINE);

    if (!((Boolean)evt.arg).booleanValue()) {
      this.variableBlock.setCodeLineState(CodeLine.NO_COMANDS);
      this.blockEnd.setCodeLineState(CodeLine.NO_COMANDS);
    }
  }

  /**
   * Updates the header first, then handles three cases. A removed superclass with a call row drops
   * that row and instruction 0. A superclass with an existing call row refreshes the row. A
   * superclass with no call row gets a new call inserted. With no superclass and no call row, only
   * the header changes.
   */
  public void superClassChanged(SuperAndSubClassChangedEvent evt) {
    this.header.superClassChanged(evt);
    ClassDef newSuperClass = evt.getSuperClass();
    if ((newSuperClass == null) && (this.clConstructorCall != null)) {
      // Superclass removed: drop the superclass constructor call line
      Component[] cs = this.constructorBody.getComponents();
      System.out.println(new StringBuilder().append("cs.length=").append(cs.length).toString());
      // The call row sits at index 2; shifting the begin and variable rows up one slot overwrites
      // it, and the loop re-adds from index 1. Example: begin, variables, call, a, end becomes
      // begin at grid row 0, variables 1, a 2, end 3.
      cs[2] = cs[1];
      cs[1] = cs[0];
      this.constructorBody.removeAll();
      this.constructorBody.invalidate();
      this.body.invalidate();

      GridBagConstraints c = new GridBagConstraints();
      for (int i = 1; i < cs.length; i++) {
        c.gridx = 0;
        c.gridy = (i + -1);
        c.gridwidth = GridBagConstraints.REMAINDER;
        if (i < cs.length - 2)
          c.gridheight = 1;
        else if (i < cs.length - 1)
          c.gridheight = GridBagConstraints.RELATIVE;
        else {
          c.gridheight = GridBagConstraints.REMAINDER;
        }
        c.weightx = 1.0D;
        c.weighty = (i < cs.length - 1 ? 0.0D : 1.0D);
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        System.out.println(new StringBuilder().append("i=").append(i).append(" c.gridy=").append(c.gridy).append(" c.gridheight=").append(c.gridheight).toString());
        this.bodyLayout.setConstraints(cs[i], c);
        this.constructorBody.add(cs[i]);
      }
      setCodeLineState();
      this.classView.validate();
      this.classView.repaint();

      // The instruction is removed at index 0, where the constructor keeps the call.
      this.clConstructorCall = null;
      this.signature.removeInstruction(0);
    }
    else {
      // Superclass replaced, or its methods changed: the existing call row is refreshed, and
      // re-targeted only when the class is another one.
      if ((newSuperClass != null) && (this.clConstructorCall != null)) {
        this.clConstructorCall.refresh(newSuperClass);
      } else if ((newSuperClass != null) && (this.clConstructorCall == null)) {
        // Superclass added: insert a call to its first constructor after the variable block
        MethodDef.Signature constr = newSuperClass.getConstructors().getFirstSignature();

        // The new call targets the new superclass's first constructor, with "null" for each
        // argument.
        String[] templParams = new String[constr.getParams().length];
        for (int i = 0; i < templParams.length; i++) {
          templParams[i] = "null";
        }
        InstrCallConstructor instr = new InstrCallConstructor(this.context, this.owner.getSuperClass(), this.context.getClassManager().getLiteralPool(), this.signature.getId(), constr, templParams);

        this.clConstructorCall = new CodeLineConstructorCall(this, this.childIndent.getCopy(), this.context.getClassManager(), this.context, this.owner.getClassName(), instr, this.context.getClassManager().getLiteralPool(), this.resourceBundle);

        // Instruction 0 becomes this call, matching the call row that goes to index 2.
        this.signature.insertInstruction(instr, 0);

        // Rows before the insert: begin at 0, variables at 1, instructions from 2 on, end row
        // last.
        Component[] cs = this.constructorBody.getComponents();

        this.constructorBody.removeAll();
        this.constructorBody.invalidate();
        this.body.invalidate();

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;
        c.weightx = 1.0D;
        c.weighty = 0.0D;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;
        // The begin row keeps grid row 0.
        this.bodyLayout.setConstraints(cs[0], c);
        this.constructorBody.add(cs[0]);

        // The array is reused for the rows from grid row 1 on: variables, the new call row, then
        // from index 2 the old instruction rows and the end row, each one grid row lower. Example:
        // begin, variables, a, end becomes begin 0, variables 1, call 2, a 3, end 4.
        cs[0] = cs[1];
        cs[1] = this.clConstructorCall;
        for (int i = 0; i < cs.length; i++) {
          c.gridx = 0;
          c.gridy = (i + 1);
          c.gridwidth = GridBagConstraints.REMAINDER;
          if (i < cs.length - 2)
            c.gridheight = 1;
          else if (i < cs.length - 1)
            c.gridheight = GridBagConstraints.RELATIVE;
          else {
            c.gridheight = GridBagConstraints.REMAINDER;
          }
          c.weightx = 1.0D;
          c.weighty = (i < cs.length - 1 ? 0.0D : 1.0D);
          c.fill = GridBagConstraints.BOTH;
          c.anchor = GridBagConstraints.NORTHWEST;
          this.bodyLayout.setConstraints(cs[i], c);
          this.constructorBody.add(cs[i]);
        }
        setCodeLineState();
        this.classView.validate();
        this.classView.repaint();
      }
    }
  }

  /**
   * Subclass changes are passed only to the header.
   */
  public void subClassChanged(SuperAndSubClassChangedEvent evt) {
    this.header.subClassChanged(evt);
  }

  public void setDeleteEnabled(boolean enabled) {
    // Enables or disables the header's delete control.
    this.header.btDelete.setEditable(enabled);
  }

  /**
   * When a signature appears under the constructors' name with the same parameters as this one,
   * the header switches to override mode for it.
   */
  public void newSignature(SignatureChangeEvent evt) {
    if ((this.owner.getConstructors().getName().equals(evt.getNewName())) && (this.signature.sameParameters(evt.getNewSignature())))
    {
      this.header.setOverideMode(true, evt.getNewSignature());
    }
  }

  /**
   * The reverse: when a matching signature goes away, the header leaves override mode.
   */
  public void deleteSignature(SignatureChangeEvent evt) {
    if ((this.owner.getConstructors().getName().equals(evt.getOldName())) && (this.signature.sameParameters(evt.getOldSignature())))
    {
      this.header.setOverideMode(false, evt.getOldSignature());
    }
  }
}
