/*
 * Shows one method signature as an editable block in the class view: a header, then a body whose
 * card layout switches between the full list of rows and a collapsed view. The full body holds a
 * block-begin row, the variable block, one code line per instruction of the signature and a
 * block-end row, so an instruction's index is its row index minus 2. Edits change the signature's
 * instruction list first, then either re-add the rows with fresh grid-bag constraints or
 * regenerate them all through refreshCodeLines. Every edit ends with setCodeLineState, which marks
 * the first, last and trailing rows. The block listens to the header for collapse and return-type
 * changes, and to its own and the owning class's context for cleared contexts and matching
 * signatures, passing override and class-hierarchy changes on to the header.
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
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;
import evnovel.hooplu.interpreter.instructions.InstrComment;
import evnovel.hooplu.interpreter.instructions.InstrCreateArray;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;
import evnovel.hooplu.interpreter.instructions.InstrLoopWhile;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Editing methods take the CodeLine an action refers to and find its position by looking it up
 * among methodBody's components, so the row order in methodBody must always match the signature's
 * instruction order.
 */
public class MethodBlock extends JPanel implements MethodCollapseListener, ContextListener, SuperAndSubclassChangedListener, InstructionBlock, ReturnTypeChangedListener {

	/**
	 * Resource bundle keys for the error dialog that checkObjects shows when no variable fits the
	 * requested instruction.
	 */
	final static String PROGRAMMING_ERROR_TITLE = "PROGRAMMING_ERROR.TITLE";
	final static String PROGRAMMING_ERROR_INSTRUCTION_CANT_BE_INSERTED = "PROGRAMMING_ERROR.INSTRUCTION_CANT_BE_INSERTED";

	/**
	 * Kinds passed to checkObjects: NO_ARRAYS skips array-typed variables, ARRAYS_ONLY skips all
	 * others, ARRAYS_TOO accepts both.
	 */
	final static int NO_ARRAYS = 0;
	final static int ARRAYS_ONLY = 1;
	final static int ARRAYS_TOO = 2;

	/**
	 * Card names under which the full and collapsed bodies are added to body's CardLayout.
	 */
	final static String COLLAPSED = "COLLAPSED";
	final static String VISIBLE = "VISIBLE";

	/**
	 * Set from createHeader; with the default createHeader it is the same object as mh.
	 */
	JComponent header;
	MethodHeader mh;
	/**
	 * Row 1 of methodBody; bi is row 0 and be the last row, and all three are rebuilt by
	 * refreshCodeLines.
	 */
	VariableBlock vb;
	BlockBegin bi;
	BlockEnd be;
	/**
	 * Holds methodBody and collapsedMethodBody as cards; collapseMethod pins its preferred size to
	 * the card it shows.
	 */
	JPanel body;
	JPanel methodBody;
	/**
	 * Grid-bag layout of methodBody; every rebuild sets constraints through it before adding a
	 * component.
	 */
	GridBagLayout mbl;
	CollapsedMethodBody collapsedMethodBody;
	/**
	 * Indent of the block itself, used for the begin and end rows; rows inside use lii, one step
	 * deeper.
	 */
	LineIndent li;
	CardLayout l;

	/**
	 * methodDef and method are both set to the same constructor argument.
	 */
	MethodDef methodDef;
	ClassDef owner;
	/**
	 * Taken from the signature, so each displayed signature has its own context, into which the
	 * constructor adds the parameters.
	 */
	Context context;
	MethodDef method;
	MethodDef.Signature signature;

	/**
	 * Created on the first paste that reports conflicts and reused afterwards.
	 */
	ClipboardMonitorDialog cmd;

	ResourceBundle rb;
	/**
	 * Return line of the method; once set it is kept across refreshCodeLines calls, and
	 * returnTypeChanged moves it in and out of methodBody.
	 */
	CodeLineReturn clRet = null;
	/**
	 * Indent for rows inside the block; recomputed from li on each refreshCodeLines and copied for
	 * every new code line.
	 */
	protected LineIndent lii;
	Color bgColor;

	ClassView cv;

	/**
	 * Uses a fresh LineIndent and the standard method background for the body.
	 */
	public MethodBlock(ClassView cv, ClassDef owner, MethodDef methodDef, MethodDef.Signature signature, ResourceBundle rb) {
		this(cv, owner, methodDef, signature, rb, new LineIndent(), ColorTable.getStdColorTable().getMethodBackground());
	}

	public MethodBlock(ClassView cv, ClassDef owner, MethodDef methodDef, MethodDef.Signature signature, ResourceBundle rb, LineIndent indent, Color bgColor) {
		super();
		this.cv = cv;
		this.owner = owner;
		this.context = signature.getContext();
		method = methodDef;
		this.signature = signature;
		this.rb = rb;
		this.bgColor = bgColor;
		this.methodDef = methodDef;
		// The panel itself always uses the standard method background; only the body panels use
		// bgColor.
		setBackground(ColorTable.getStdColorTable().getMethodBackground());

		// Parameters are registered in the signature's context under the signature id before any
		// row is built.
		VarDecl[] params = signature.getParams();
		for (int i = 0; i < params.length; i++)
			context.addParameter(params[i], signature.getId());
		// Listening to the owner's context as well lets newSignature and deleteSignature react to
		// signatures announced there.
		owner.getContext().addContextListener(this);
		context.addContextListener(this);

		// createHeader and refreshCodeLines are overridable and run inside this constructor, so a
		// subclass override executes before the subclass's own field initialisers.
		header = createHeader();
		// li must be set before refreshCodeLines, which copies it for the begin and end rows and
		// derives lii from it.
		this.li = indent;
		ClassManager classes = context.getClassManager();
		// methodBody and mbl must exist before refreshCodeLines fills them.
		methodBody = new JPanel();
		mbl = new GridBagLayout();
		methodBody.setLayout(mbl);
		methodBody.setBackground(bgColor);
		refreshCodeLines();

		collapsedMethodBody = new CollapsedMethodBody(this, indent.getCopy(), classes, context, owner.getClassName(), rb);
		// While the full body is visible, its live preferred size is returned, so added or removed
		// lines resize the panel even though collapseMethod stored a fixed preferred size; when
		// collapsed, the stored or card-layout size applies.
		body = new JPanel() {
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				if (methodBody.isVisible())
					size = methodBody.getPreferredSize();
				return size;
			}
		};
		l = new CardLayout();
		body.setLayout(l);
		body.setBackground(bgColor);
		body.add(methodBody, VISIBLE);
		body.add(collapsedMethodBody, COLLAPSED);

		// The header goes in row 0 with no vertical weight; the body in row 1 takes the remaining
		// rows and all extra height.
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = GridBagConstraints.RELATIVE;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		layout.addLayoutComponent(header, constraints);
		add(header);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		layout.addLayoutComponent(body, constraints);
		add(body);

		// The block starts on the collapsed card; finishInitialisation then calls the header's
		// collapse.
		l.show(body, COLLAPSED);
		finishInitialisation();
	}

	/**
	 * Runs as the last constructor step; the default collapses the header.
	 */
	protected void finishInitialisation() {
		mh.collapse();
	}

	/**
	 * Builds the MethodHeader and subscribes this block to its collapse and return-type events; it
	 * runs from the constructor before li, methodBody and the bodies exist, so it must not touch
	 * them.
	 */
	protected JComponent createHeader() {
		mh = new MethodHeader(this, context, owner, method, signature, rb);
		mh.addMethodCollapseListener(this);
		mh.addReturnTypeChangedListener(this);
		mh.setBackground(ColorTable.getStdColorTable().getMethodBackground());
		return mh;
	}

	/**
	 * Discards every row and rebuilds methodBody from the signature's instructions: block begin in
	 * row 0, variable block in row 1, one code line per instruction, then block end as the last
	 * row. For example, a signature with two instructions yields rows 0 to 4, with the block end
	 * in row 4. Afterwards the row states are recomputed and the class view is revalidated, so cv
	 * must be non-null.
	 */
	protected void refreshCodeLines() {
		methodBody.removeAll();

		ClassManager classes = context.getClassManager();
		Enumeration<Instruction> instructions = signature.getInstructions();

		bi = new BlockBegin(this, li.getCopy(), classes, context, owner.getClassName(), rb);
		bi.setCodeLineState(CodeLine.NO_CODE_LINE);
		bi.setBackground(bgColor);
		int row = 0;
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row++;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridheight = 1;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		mbl.setConstraints(bi, constraints);
		methodBody.add(bi);

		// Inner rows indent one step deeper than li and use the body background colour.
		lii = li.getNextIndent(bgColor);
		vb = new VariableBlock(this, lii.getCopy(), classes, context, owner.getClassName(), rb, signature);
		vb.setBackground(bgColor);
		vb.addReturnTypeChangedListener(this);
		// BEFORE_FIRST_LINE is set first; NO_COMANDS is set on top of it when the context holds no
		// object, the same pair contextCleared applies later.
		vb.setCodeLineState(CodeLine.BEFORE_FIRST_LINE);
		if (!context.containsObject())
			vb.setCodeLineState(CodeLine.NO_COMANDS);
		constraints.gridx = 0;
		constraints.gridy = row++;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// RELATIVE makes the variable block the row directly above the block end when the
		// signature has no instructions; otherwise the last code line takes that place.
		constraints.gridheight = instructions.hasMoreElements() ? 1 : GridBagConstraints.RELATIVE;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		mbl.setConstraints(vb, constraints);
		methodBody.add(vb);

		CodeLine cl = null;
		// Each instruction type maps to its own code line class; if-else and loop lines also get
		// the class view, owner, method and signature.
		while (instructions.hasMoreElements()) {
			Instruction i = instructions.nextElement();
			if (i instanceof InstrCallMethod)
				cl = new CodeLineMethodCall(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrCallMethod) i, classes.getLiteralPool(), rb);
			else if (i instanceof InstrCreateObject)
				cl = new CodeLineCreateObject(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrCreateObject) i, rb);
			else if (i instanceof InstrComment) {
				cl = new CodeLineComment(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrComment) i, rb);
			} else if (i instanceof InstrAssignObjects)
				cl = new CodeLineAssignObjects(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrAssignObjects) i, classes.getLiteralPool(), rb);
			else if (i instanceof InstrAssignArrays)
				cl = new CodeLineAssignArrays(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrAssignArrays) i, classes.getLiteralPool(), rb);
			else if (i instanceof InstrCreateArray)
				cl = new CodeLineCreateArray(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrCreateArray) i, rb);
			else if (i instanceof InstrIfElse)
				cl = new CodeLineIfElse(cv, this, lii.getCopy(), classes, context, owner.getClassName(), (InstrIfElse) i, owner, methodDef, signature, rb);
			else if (i instanceof InstrLoopFor)
				cl = new CodeLineLoopFor(cv, this, lii.getCopy(), classes, context, owner.getClassName(), (InstrLoopFor) i, owner, methodDef, signature, rb);
			else if (i instanceof InstrLoopWhile)
				cl = new CodeLineLoopWhile(cv, this, lii.getCopy(), classes, context, owner.getClassName(), (InstrLoopWhile) i, owner, methodDef, signature, rb);
			else if (i instanceof InstrReturn) {
				// A return instruction found in the list becomes clRet, so returnTypeChanged can
				// later move or rebind this same row.
				clRet = new CodeLineReturn(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrReturn) i, rb, signature.getReturnType());
				cl = clRet;
			}
			if (cl != null) {
				cl.setBackground(bgColor);
				constraints.gridx = 0;
				constraints.gridy = row++;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				// Checked after nextElement, so only the final instruction gets RELATIVE and sits
				// directly above the block end.
				constraints.gridheight = instructions.hasMoreElements() ? 1 : GridBagConstraints.RELATIVE;
				constraints.weightx = 1.0;
				constraints.weighty = 0.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				mbl.setConstraints(cl, constraints);
				methodBody.add(cl);
			}
		}
		// Runs only while clRet is still null, that is, when no return instruction was found now
		// or on an earlier rebuild; the return line built for a new InstrReturn is kept in clRet
		// but not added to methodBody.
		if (clRet == null) {
			InstrReturn i = new InstrReturn(context, context.getClassManager().getLiteralPool(), signature.getId());
			clRet = new CodeLineReturn(this, lii.getCopy(), classes, context, owner.getClassName(), i, rb, signature.getReturnType());
			clRet.setBackground(bgColor);
		}
		// setCodeLineState at the end recomputes the states of every row in methodBody.
		clRet.setCodeLineState(CodeLine.LAST_LINE);

		// The end row uses the outer indent li, matching the begin row.
		be = new BlockEnd(this, li.getCopy(), context.getClassManager(), context, owner.getClassName(), rb);
		be.setBackground(bgColor);
		be.setCodeLineState(CodeLine.BEHIND_LAST_LINE);
		if (!context.containsObject())
			be.setCodeLineState(CodeLine.NO_COMANDS);
		constraints.gridx = 0;
		constraints.gridy = row++;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		// The block end takes the remaining rows and all extra height, keeping the rows above
		// packed at the top.
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		mbl.setConstraints(be, constraints);
		methodBody.add(be);
		setCodeLineState();

		cv.validate();
		cv.repaint();
	}

	public Dimension getMinimumSize() {
		return super.getMinimumSize();
	}

	/**
	 * Asks each row in turn to mark or unmark the row showing instr, stopping at the first row
	 * whose markLine returns true. Every component of methodBody must be a CodeLine for the cast
	 * to hold.
	 */
	public void markLine(Object instr, boolean mark) {
		Component[] components = methodBody.getComponents();
		boolean search = true;
		for (int i = 0; i < components.length && search; i++) {
			search = !((CodeLine) components[i]).markLine(instr, mark);
		}
	}

	/**
	 * Recomputes row roles from positions alone, after clearing rows 2 to count-2. For a void
	 * method, row 2 becomes FIRST_LINE, row count-2 LAST_LINE and the block end BEHIND_LAST_LINE.
	 * Otherwise the return line at count-2 takes BEHIND_LAST_LINE, the block end becomes
	 * NO_CODE_LINE and LAST_LINE moves to count-3. Example: rows begin, vars, A, B, return, end
	 * (count 6, non-void) give A first, B last, return behind and end none.
	 */
	protected void setCodeLineState() {
		int count = methodBody.getComponentCount();
		// the first two components are the block begin and the variable block
		for (int i = 2; i < count - 1; i++) {
			((CodeLine) methodBody.getComponent(i)).clearCodeLineState();
		}
		if (signature.getReturnType().equals("void")) {
			// Needs at least one row between the variable block and the block end; with count 4 in
			// a void method, row 2 is both first and last.
			if (3 < count) {
				((CodeLine) methodBody.getComponent(2)).setCodeLineState(CodeLine.FIRST_LINE);
				((CodeLine) methodBody.getComponent(count - 2)).setCodeLineState(CodeLine.LAST_LINE);
			}
			((CodeLine) methodBody.getComponent(count - 1)).clearCodeLineState();
			((CodeLine) methodBody.getComponent(count - 1)).setCodeLineState(CodeLine.BEHIND_LAST_LINE);
		} else {
			if (3 < count) {
				((CodeLine) methodBody.getComponent(2)).setCodeLineState(CodeLine.FIRST_LINE);
				((CodeLine) methodBody.getComponent(count - 3)).setCodeLineState(CodeLine.LAST_LINE);
			}
			((CodeLine) methodBody.getComponent(count - 2)).clearCodeLineState();
			((CodeLine) methodBody.getComponent(count - 2)).setCodeLineState(CodeLine.BEHIND_LAST_LINE);
			((CodeLine) methodBody.getComponent(count - 1)).clearCodeLineState();
			((CodeLine) methodBody.getComponent(count - 1)).setCodeLineState(CodeLine.NO_CODE_LINE);
		}
	}

	/**
	 * Delete listeners are held by the header, not by this block.
	 */
	public synchronized void addMethodDeleteListener(MethodDeleteListener listener) {
		mh.addMethodDeleteListener(listener);
	}

	public synchronized void removeMethodDeleteListener(MethodDeleteListener listener) {
		mh.removeMethodDeleteListener(listener);
	}

	/**
	 * Shows the chosen card, pins body's preferred size to that card's current size, then asks the
	 * parent to lay out again; without a parent only the card switch happens.
	 */
	public void collapseMethod(MethodCollapseEvent evt) {
		if (evt.collapseMethod()) {
			l.show(body, COLLAPSED);
			Dimension size = collapsedMethodBody.getPreferredSize();
			body.setPreferredSize(size);
			if (getParent() != null)
				getParent().validate();
		} else {
			l.show(body, VISIBLE);
			Dimension size = methodBody.getPreferredSize();
			body.setPreferredSize(size);
			if (getParent() != null)
				getParent().validate();
		}
	}

	/**
	 * Returns cl's component index in methodBody, found by equals, or -1 when cl is not a row; the
	 * instruction index is this value minus 2.
	 */
	protected int getLine(CodeLine cl) {
		Component[] components = methodBody.getComponents();
		int line;
		for (line = 0; line < components.length && !components[line].equals(cl); line++);
		if (components.length <= line)
			line = -1;
		return line;
	}

	public void removeInstr(CodeLine cl) {
		int line = getLine(cl);
		if (-1 < line) {
			// Rows 0 and 1 carry no instruction, so row 3 maps to instruction 1. The instruction
			// is removed from the signature before the row, so both stay aligned.
			signature.removeInstruction(line - 2);
			methodBody.remove(cl);
			setCodeLineState();
			cv.validate();
			cv.repaint();
		}
	}

	/**
	 * Passes cl's instruction index and count to the signature; the rows do not change, so nothing
	 * is rebuilt.
	 */
	public void copy(CodeLine cl, int count) {
		int line = getLine(cl);
		signature.copyInstruction(line - 2, count);
	}

	/**
	 * A cut can span several rows, so the whole body is regenerated instead of removing single
	 * rows as removeInstr does.
	 */
	public void cut(CodeLine cl, int count) {
		int line = getLine(cl);
		signature.cutInstruction(line - 2, count);
		refreshCodeLines();
	}

	/**
	 * Passes one past cl's instruction index, so for cl in row 3 (instruction 1) the paste
	 * position is 2. When conflicts come back, nothing is rebuilt and they are shown in the
	 * clipboard dialog instead.
	 */
	public void paste(CodeLine cl) {
		int line = getLine(cl);
		Vector<Conflict> conflicts = signature.paste(line - 1);
		if (conflicts.size() <= 0) {
			refreshCodeLines();
		} else {
			if (cmd == null)
				cmd = new ClipboardMonitorDialog(Hooplu.mainFrame, rb);
			cmd.show(conflicts, context.getClassManager());
			System.out.println("CAN'T PASTE CODE");
		}
	}

	/**
	 * Swaps cl with the row above, both in the signature and in methodBody. Every row is then
	 * re-added in the new order with fresh constraints, since GridBagLayout places rows by their
	 * stored gridy. Example: cl in row 4 moves instruction 2 to 1 and ends up in row 3.
	 */
	public void moveUpInstr(CodeLine cl) {
		int line = getLine(cl);
		if (line > 0) {
			System.out.println("MOVE UP: " + line);
			signature.moveInstruction(line - 2, line - 3);
			Component[] components = methodBody.getComponents();
			components[line] = components[line - 1];
			components[line - 1] = cl;

			methodBody.removeAll();
			GridBagConstraints constraints = new GridBagConstraints();
			for (int i = 0; i < components.length; i++) {
				constraints.gridx = 0;
				constraints.gridy = i;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				// All rows but the last two are one cell high; the second-last is RELATIVE and the
				// last takes REMAINDER and the extra height, as in refreshCodeLines.
				if (i < components.length - 2)
					constraints.gridheight = 1;
				else if (i < components.length - 1)
					constraints.gridheight = GridBagConstraints.RELATIVE;
				else
					constraints.gridheight = GridBagConstraints.REMAINDER;
				constraints.weightx = 1.0;
				constraints.weighty = (i < components.length - 1) ? 0.0 : 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				mbl.setConstraints(components[i], constraints);
				methodBody.add(components[i]);
			}
			setCodeLineState();
			cv.validate();
			cv.repaint();
		}
	}

	/**
	 * Mirror of moveUpInstr: swaps cl with the row below, so cl in row 3 moves instruction 1 to 2
	 * and ends up in row 4. Rows at index 0 or at the last index are left alone.
	 */
	public void moveDownInstr(CodeLine cl) {
		int line = getLine(cl);
		GridBagConstraints constraints = new GridBagConstraints();
		if (line > 0 && line < methodBody.getComponentCount() - 1) {
			signature.moveInstruction(line - 2, line - 1);
			Component[] components = methodBody.getComponents();
			components[line] = components[line + 1];
			components[line + 1] = cl;

			methodBody.removeAll();
			for (int i = 0; i < components.length; i++) {
				constraints.gridx = 0;
				constraints.gridy = i;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				if (i < components.length - 2)
					constraints.gridheight = 1;
				else if (i < components.length - 1)
					constraints.gridheight = GridBagConstraints.RELATIVE;
				else
					constraints.gridheight = GridBagConstraints.REMAINDER;
				constraints.weightx = 1.0;
				constraints.weighty = (i < components.length - 1) ? 0.0 : 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				mbl.setConstraints(components[i], constraints);
				methodBody.add(components[i]);
			}
			setCodeLineState();
			cv.validate();
			cv.repaint();
		}
	}

	/**
	 * Adds newInstruction and its row at cl's position plus offs: offs 0 places the new row before
	 * cl, 1 after it. Rows before that point keep their gridy, the new row takes row line+offs and
	 * the rest shift down by one. Example: cl in row 3 with offs 1 puts the new row in row 4 and
	 * the instruction at index 2. Afterwards cl is scrolled into view.
	 */
	public void insertCodeLine(CodeLine cl, int offs, Instruction newInstruction, CodeLine newCodeLine) {
		if (methodBody.getComponentCount() > 0) {
			int line = getLine(cl);
			// Row 0 is rejected, and an unknown cl gives -1; in both cases nothing is inserted,
			// though the view is still revalidated.
			if (line > 0 && line <= methodBody.getComponentCount() - 1) {
				Component[] components = methodBody.getComponents();
				// All rows are removed and re-added because the constraints of every row after the
				// insertion point change.
				methodBody.removeAll();
				methodBody.invalidate();
				body.invalidate();
				GridBagConstraints constraints = new GridBagConstraints();
				for (int i = 0; i < line + offs; i++) {
					constraints.gridx = 0;
					constraints.gridy = i;
					constraints.gridwidth = GridBagConstraints.REMAINDER;
					if (i < components.length - 1)
						constraints.gridheight = 1;
					else if (i < components.length)
						constraints.gridheight = GridBagConstraints.RELATIVE;
					else
						constraints.gridheight = GridBagConstraints.REMAINDER;
					constraints.weightx = 1.0;
					constraints.weighty = (i < components.length - 1) ? 0.0 : 1.0;
					constraints.fill = GridBagConstraints.BOTH;
					constraints.anchor = GridBagConstraints.NORTHWEST;
					mbl.setConstraints(components[i], constraints);
					methodBody.add(components[i]);
				}
				// Instruction index line-2+offs keeps the model aligned with row index line+offs.
				signature.insertInstruction(newInstruction, line - 2 + offs);
				constraints.gridx = 0;
				constraints.gridy = line + offs;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				if (line + offs < components.length - 1)
					constraints.gridheight = 1;
				else if (line + offs < components.length)
					constraints.gridheight = GridBagConstraints.RELATIVE;
				else
					constraints.gridheight = GridBagConstraints.REMAINDER;
				constraints.weightx = 1.0;
				constraints.weighty = (line + offs < components.length - 1) ? 0.0 : 1.0;
				constraints.fill = GridBagConstraints.BOTH;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				mbl.setConstraints(newCodeLine, constraints);
				methodBody.add(newCodeLine);
				for (int i = line + offs; i < components.length; i++) {
					constraints.gridx = 0;
					constraints.gridy = i + 1;
					constraints.gridwidth = GridBagConstraints.REMAINDER;
					if (i < components.length)
						constraints.gridheight = 1;
					else if (i < components.length - 1)
						constraints.gridheight = GridBagConstraints.RELATIVE;
					else
						constraints.gridheight = GridBagConstraints.REMAINDER;
					constraints.weightx = 1.0;
					constraints.weighty = (i < components.length - 1) ? 0.0 : 1.0;
					constraints.fill = GridBagConstraints.BOTH;
					constraints.anchor = GridBagConstraints.NORTHWEST;
					mbl.setConstraints(components[i], constraints);
					methodBody.add(components[i]);
				}
				setCodeLineState();
			}
			CodeLine.scrollToVisible(cl);
			cv.validate();
			cv.repaint();
		}
	}

	/**
	 * Decides whether the context offers a variable that suits a new instruction, showing an error
	 * dialog and returning false if none does. A variable counts only if it passes the filters:
	 * this and super only when thisOrSuper is set, array types according to kindOfType. When a
	 * type is given, a variable fits if its class (the element class for arrays) is a subclass of
	 * type or has a method whose first signature returns type. Without a type, mustHaveMethods
	 * requires a class with at least one method; otherwise every filtered variable fits.
	 */
	protected boolean checkObjects(String type, int kindOfType, boolean thisOrSuper, boolean mustHaveMethods) {
		Enumeration<String> objects = context.getObjects();
		// Used as a set in which each fitting name maps to itself; only its size decides the
		// result.
		Hashtable<String, String> realObjects = new Hashtable<>();
		// The label lets the method search jump to the next variable as soon as one matching
		// method is found.
		nextObject: while (objects.hasMoreElements()) {
			String o = objects.nextElement();
			String t = context.getType(o);
			// Example: with kindOfType ARRAYS_ONLY and thisOrSuper false, the variable this and
			// every non-array variable are skipped.
			if (!(!thisOrSuper && (o.equals("this") || o.equals("super"))) && !(VarDecl.isArrayType(t) && kindOfType == NO_ARRAYS) && !(!VarDecl.isArrayType(t) && kindOfType == ARRAYS_ONLY)) {
				if (type != null) {
					System.out.println("checkObjects: o=" + o + " t=" + t);
					// Arrays are judged by their element type.
					t = VarDecl.isArrayType(t) ? VarDecl.arrayType(t) : t;
					ClassDef classDef = context.getClassManager().getClassDef(t);
					if (classDef.isSubClass(type)) {
						realObjects.put(o, o);
					} else {
						Enumeration<MethodDef> candidates = classDef.getMethods();
						MethodDef candidate;
						while (candidates.hasMoreElements()) {
							candidate = candidates.nextElement();
							// Only the first signature of each method is checked for the return
							// type.
							if (candidate.getFirstSignature().getReturnType().equals(type)) {
								realObjects.put(o, o);
								continue nextObject;
							}
						}
					}
				} else if (mustHaveMethods) {
					t = VarDecl.isArrayType(t) ? VarDecl.arrayType(t) : t;
					ClassDef classDef = context.getClassManager().getClassDef(t);
					if (classDef.getMethodsCount() > 0) {
						realObjects.put(o, o);
					}
				} else {
					realObjects.put(o, o);
				}
			}
		}
		if (realObjects.size() <= 0) {
			JOptionPane.showMessageDialog(this, rb.getString(PROGRAMMING_ERROR_INSTRUCTION_CANT_BE_INSERTED), rb.getString(PROGRAMMING_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Requires a variable other than this and super, array or not.
	 */
	public void insertCreateObject(CodeLine cl, int offs) {
		if (checkObjects(null, ARRAYS_TOO, false, false)) {
			InstrCreateObject instr = new InstrCreateObject(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineCreateObject(this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * A comment needs no variable, so no check is made.
	 */
	public void insertComment(CodeLine cl, int offs) {
		InstrComment instr = new InstrComment(context, context.getClassManager().getLiteralPool(), signature.getId());
		CodeLine newCodeLine = new CodeLineComment(this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, rb);
		insertCodeLine(cl, offs, instr, newCodeLine);
	}

	/**
	 * Requires at least one array variable other than this and super.
	 */
	public void insertCreateArray(CodeLine cl, int offs) {
		if (checkObjects(null, ARRAYS_ONLY, false, false)) {
			InstrCreateArray instr = new InstrCreateArray(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineCreateArray(this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * this and super count here, but only variables whose class has at least one method.
	 */
	public void insertMethodCall(CodeLine cl, int offs) {
		if (checkObjects(null, ARRAYS_TOO, true, true)) {
			InstrCallMethod instr = new InstrCallMethod(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineMethodCall(this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, context.getClassManager().getLiteralPool(), rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * The condition needs a variable whose class is a Boolean subclass or has a method returning
	 * Boolean.
	 */
	public void insertIfElseStatement(CodeLine cl, int offs) {
		if (checkObjects("Boolean", ARRAYS_TOO, true, false)) {
			InstrIfElse instr = new InstrIfElse(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineIfElse(cv, this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, owner, method, signature, rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * Same precondition as insertCreateObject.
	 */
	public void insertAssign(CodeLine cl, int offs) {
		if (checkObjects(null, ARRAYS_TOO, false, false)) {
			InstrAssignObjects instr = new InstrAssignObjects(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineAssignObjects(this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, context.getClassManager().getLiteralPool(), rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * Same precondition as insertCreateArray.
	 */
	public void insertAssignArray(CodeLine cl, int offs) {
		if (checkObjects(null, ARRAYS_ONLY, false, false)) {
			InstrAssignArrays instr = new InstrAssignArrays(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineAssignArrays(this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, context.getClassManager().getLiteralPool(), rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * Added without any variable check.
	 */
	public void insertForStatement(CodeLine cl, int offs) {
		InstrLoopFor instr = new InstrLoopFor(context, context.getClassManager().getLiteralPool(), signature.getId());
		CodeLine newCodeLine = new CodeLineLoopFor(cv, this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, owner, owner.getConstructors(), signature, rb);
		insertCodeLine(cl, offs, instr, newCodeLine);
	}

	/**
	 * Same Boolean precondition as insertIfElseStatement.
	 */
	public void insertWhileStatement(CodeLine cl, int offs) {
		if (checkObjects("Boolean", ARRAYS_TOO, true, false)) {
			InstrLoopWhile instr = new InstrLoopWhile(context, context.getClassManager().getLiteralPool(), signature.getId());
			CodeLine newCodeLine = new CodeLineLoopWhile(cv, this, lii.getCopy(), context.getClassManager(), context, owner.getClassName(), instr, owner, owner.getConstructors(), signature, rb);
			insertCodeLine(cl, offs, instr, newCodeLine);
		}
	}

	/**
	 * Resets the variable block and block end to their default roles. evt.arg must be a non-null
	 * Boolean; false adds NO_COMANDS to both, as refreshCodeLines does for a context without
	 * objects.
	 */
	public void contextCleared(ContextEvent evt) {
		vb.clearCodeLineState();
		be.clearCodeLineState();
		vb.setCodeLineState(CodeLine.BEFORE_FIRST_LINE);
		be.setCodeLineState(CodeLine.BEHIND_LAST_LINE);
		if (!(Boolean) evt.arg) {
			vb.setCodeLineState(CodeLine.NO_COMANDS);
			be.setCodeLineState(CodeLine.NO_COMANDS);
		}
	}

	/**
	 * Called for signatures announced in this block's own context or in the owner's context; one
	 * with the same name and parameters switches the header into override mode.
	 */
	public void newSignature(SignatureChangeEvent evt) {
		if (method.getName().equals(evt.getNewName()) && signature.sameParameters(evt.getNewSignature())) {
			mh.setOverideMode(true, evt.getNewSignature());
		}
	}

	/**
	 * Reverse of newSignature: a removed signature with the same name and parameters clears
	 * override mode.
	 */
	public void deleteSignature(SignatureChangeEvent evt) {
		if (method.getName().equals(evt.getOldName()) && signature.sameParameters(evt.getOldSignature())) {
			mh.setOverideMode(false, evt.getOldSignature());
		}
	}

	/**
	 * Class hierarchy changes are handled by the header.
	 */
	public void superClassChanged(SuperAndSubClassChangedEvent evt) {
		mh.superClassChanged(evt);
	}

	public void subClassChanged(SuperAndSubClassChangedEvent evt) {
		mh.subClassChanged(evt);
	}

	/**
	 * Uses the wider of the header and body widths and stacks their heights.
	 */
	public Dimension getMaximumSize() {
		Dimension size = mh.getMaximumSize();
		size.width = Math.max(size.width, body.getMaximumSize().width);
		size.height = size.height + body.getMaximumSize().height;
		return size;
	}

	/**
	 * Delegates to the header's isOverwritten.
	 */
	public void inheritedClassChanged() {
		mh.isOverwritten();
	}

	/**
	 * Takes the return line out of methodBody and re-adds the rows. For void, the remaining rows
	 * are laid out again, with the last one taking the extra height. For any other type, the
	 * signature's last instruction must be an InstrReturn, or the cast fails; clRet is bound to it
	 * and to the signature's return type and placed just above the last row, which stays last.
	 * Example: begin, vars, A, end becomes begin, vars, A, return, end.
	 */
	public void returnTypeChanged(ReturnTypeChangedEvent evt) {
		System.out.println("RET TYPE:" + evt);
		methodBody.remove(clRet);
		if (evt.getNewReturnType().equals("void")) {
			int line = methodBody.getComponentCount();
			Component[] components = methodBody.getComponents();
			if (2 < components.length && components[components.length - 2] == clRet) {
				components[components.length - 2] = components[components.length - 1];
				line--;
			}
			methodBody.removeAll();
			methodBody.invalidate();
			body.invalidate();
			GridBagConstraints constraints = new GridBagConstraints();
			for (int i = 0; i < line; i++) {
				constraints.gridx = 0;
				constraints.gridy = i;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				if (i < line - 2)
					constraints.gridheight = 1;
				else if (i < line - 1)
					constraints.gridheight = GridBagConstraints.RELATIVE;
				else
					constraints.gridheight = GridBagConstraints.REMAINDER;
				constraints.weightx = 1.0;
				constraints.weighty = (i < line - 1) ? 0.0 : 1.0;
				constraints.fill = GridBagConstraints.BOTH;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				mbl.setConstraints(components[i], constraints);
				methodBody.add(components[i]);
			}
			setCodeLineState();
			cv.validate();
			cv.repaint();
		} else {
			InstrReturn instr = (InstrReturn) signature.getInstruction(signature.getInstructionCount() - 1);
			String type = signature.getReturnType();
			clRet.setInstruction(type, instr);
			int line = methodBody.getComponentCount();
			Component[] components = methodBody.getComponents();
			methodBody.removeAll();
			methodBody.invalidate();
			body.invalidate();
			GridBagConstraints constraints = new GridBagConstraints();
			// All rows but the last keep their order in rows 0 to line-2.
			for (int i = 0; i < line - 1; i++) {
				constraints.gridx = 0;
				constraints.gridy = i;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.gridheight = 1;
				constraints.weightx = 1.0;
				constraints.weighty = 0.0;
				constraints.fill = GridBagConstraints.BOTH;
				constraints.anchor = GridBagConstraints.NORTHWEST;
				mbl.setConstraints(components[i], constraints);
				methodBody.add(components[i]);
			}
			// clRet fills row line-1, so the block end moves down to row line and keeps the extra
			// height.
			constraints.gridx = 0;
			constraints.gridy = line - 1;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.gridheight = GridBagConstraints.RELATIVE;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			mbl.setConstraints(clRet, constraints);
			methodBody.add(clRet);
			constraints.gridx = 0;
			constraints.gridy = line;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.gridheight = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			mbl.setConstraints(components[line - 1], constraints);
			methodBody.add(components[line - 1]);
			setCodeLineState();
			cv.validate();
			cv.repaint();
		}
	}

	/**
	 * Lets the return line refresh its shown values; the event itself is not used.
	 */
	public void refreshReturnValues(ReturnTypeChangedEvent evt) {
		clRet.refresh();
	}
}
