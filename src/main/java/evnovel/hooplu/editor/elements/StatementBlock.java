/*
 * Shows one block of instructions from an InstrBlock as a vertical stack of rows in the code
 * editor, and keeps those rows in step with the instruction list. The rows sit in methodBody: a
 * BlockBegin at row 0, one CodeLine per instruction, and a BlockEnd last, so row n stands for
 * instruction n - 1. A CardLayout panel swaps that stack for a CollapsedMethodBody when
 * collapseMethod asks for it. Each edit changes instrBlock and the rows together and then calls
 * setCodeLineState to remark the first and last rows. Cut and paste instead rebuild every row
 * through refreshCodeLines.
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
import evnovel.hooplu.interpreter.instructions.InstrBlock;
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;
import evnovel.hooplu.interpreter.instructions.InstrComment;
import evnovel.hooplu.interpreter.instructions.InstrCreateArray;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;
import evnovel.hooplu.interpreter.instructions.InstrLoopWhile;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel for one instruction block; it listens to both the owner class context and its own context,
 * and it is the InstructionBlock that its rows call back into for edits.
 */
public class StatementBlock extends JPanel  implements MethodCollapseListener,
ContextListener, InstructionBlock {

	/**
	 * Resource bundle keys for the error dialog that checkObjects shows when no object fits.
	 */
	static final String PROGRAMMING_ERROR_TITLE = "PROGRAMMING_ERROR.TITLE";
	static final String PROGRAMMING_ERROR_INSTRUCTION_CANT_BE_INSERTED = "PROGRAMMING_ERROR.INSTRUCTION_CANT_BE_INSERTED";

	/**
	 * Values for the kindOfType argument of checkObjects: exclude array-typed objects, accept only
	 * array-typed objects, or accept both.
	 */
	static final int NO_ARRAYS = 0;
	static final int ARRAYS_ONLY = 1;
	static final int ARRAYS_TOO = 2; 

	/**
	 * Card names used to switch body between the full rows and the collapsed view.
	 */
	static final String COLLAPSED = "COLLAPSED";
	static final String VISIBLE = "VISIBLE";
	
	/**
	 * Conflict dialog for paste, created on the first failed paste and reused after that.
	 */
	ClipboardMonitorDialog cmd;
	
	/**
	 * Indent for the begin and end rows; each row gets its own copy of it.
	 */
	LineIndent li;
	BlockBegin bi;
	BlockEnd be;
	JPanel body;
	JPanel methodBody;
	GridBagLayout gridBagLayout;
	CollapsedMethodBody collapsedMethodBody;
	CardLayout cardLayout;
	ClassDef owner;
	Context context;
	MethodDef method;
	MethodDef.Signature signature;
	InstrBlock instrBlock;

	ResourceBundle rb;
	/**
	 * Indent one level deeper than li, used for instruction rows; it is set in refreshCodeLines,
	 * so the insert methods rely on that having run, which the constructor does.
	 */
	protected LineIndent lii;
	Color bgColor;
	ClassView cv;
	/**
	 * Holds the same object as method; both are passed on to nested block rows.
	 */
	MethodDef methodDef;

	public StatementBlock(
		ClassView cv,
		ClassDef owner,
		MethodDef methodDef,
		MethodDef.Signature signature,
		Context context,
		InstrBlock instrBlock,
		ResourceBundle rb,
		LineIndent li,
		Color bgColor) {

		this.cv = cv;
		this.owner = owner;
		this.context = context;
		this.method = methodDef;
		this.signature = signature;
		this.methodDef = methodDef;
		this.instrBlock = instrBlock;
		this.rb = rb;
		this.bgColor = bgColor;
		this.li = li;
		setBackground(bgColor);
		// Registering with both contexts means contextCleared can be called from either of them.
		owner.getContext().addContextListener(this);
		context.addContextListener(this);
		ClassManager classes = context.getClassManager();
		methodBody = new JPanel();
		gridBagLayout = new GridBagLayout();
		methodBody.setLayout(gridBagLayout);
		methodBody.setBackground(bgColor);
		// Builds the rows before collapsedMethodBody and body exist; refreshCodeLines only touches
		// methodBody and cv, so this order works.
		refreshCodeLines();
			collapsedMethodBody = new CollapsedMethodBody(this, li.getCopy(), classes, context, owner.getClassName(), rb);
		body = new JPanel() {

			// A CardLayout panel normally reports the largest card's size, so while the rows are
			// showing the rows' own preferred size is used instead; when collapsed, the size set
			// by collapseMethod comes back through super.
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				if(methodBody.isVisible()) {
					methodBody.validate();
					d = methodBody.getPreferredSize();
				}
				return d;
				}
			};
		cardLayout = new CardLayout();
		body.setLayout(cardLayout);
		body.setBackground(bgColor);
		body.add(methodBody, VISIBLE);
		body.add(collapsedMethodBody, COLLAPSED);
		GridBagLayout outerLayout = new GridBagLayout();
		setLayout(outerLayout);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;

		// Constraints are registered before add, and GridBagLayout keeps them because add without
		// constraints passes none to replace them.
		outerLayout.addLayoutComponent(body, c);
			add(body);
	
			cardLayout.show(body, COLLAPSED);
		
		// The collapsed card shown above is only a start value; finishInitialisation picks the
		// real start state.
		finishInitialisation();
	}

	protected void finishInitialisation() {
		// Sends a collapse event with a false flag to collapseMethod, so the block opens showing
		// its rows; subclasses can override this hook.
		collapseMethod(new MethodCollapseEvent(this, "", false));
	}
	
	/**
	 * Discards every row and builds new ones from instrBlock, using one GridBagConstraints object
	 * for every row.
	 */
	protected void refreshCodeLines() {
		ClassManager classes = context.getClassManager();
		Enumeration<Instruction> is = instrBlock.getInstructions();
		methodBody.removeAll();
		bi = new BlockBegin(
			this,	
			li.getCopy(),
			classes,
			context,
			owner.getClassName(),
			rb);
		bi.setBackground(bgColor);
		// With no objects in the context the begin row shows NO_COMANDS instead, since nothing
		// could be inserted.
		bi.setCodeLineState(CodeLine.BEFORE_FIRST_LINE);
		if(!context.containsObject()) {
			bi.setCodeLineState(CodeLine.NO_COMANDS);
		}
		int ln = 0;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = ln++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// When there are no instructions the begin row is second to last, so it takes RELATIVE
		// height and leaves the rest to the end row.
		c.gridheight = is.hasMoreElements() ? 1 : GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		gridBagLayout.setConstraints(bi, c);
		methodBody.add(bi);
		// Instruction rows use a deeper indent than the begin and end rows, which use copies of
		// li.
		lii = li.getNextIndent(bgColor);
		while(is.hasMoreElements()) {
			CodeLine cl = null;
			Instruction i = is.nextElement();
			// Picks the row class by instruction type; an instruction of a type not listed gets no
			// row.
			if(i instanceof InstrCallMethod) {
				cl = new CodeLineMethodCall(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrCallMethod)i, classes.getLiteralPool(), rb);
				} 
			else if(i instanceof InstrCreateObject) {
				cl = new CodeLineCreateObject(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrCreateObject)i, rb);
				} 
			else if(i instanceof InstrCreateArray) {
				cl = new CodeLineCreateArray(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrCreateArray)i, rb);
				} 
			else if(i instanceof InstrIfElse) {
				cl = new CodeLineIfElse(cv, this, lii.getCopy(), classes, context, owner.getClassName(), (InstrIfElse)i, owner, methodDef, signature, rb);
				} 
			else if(i instanceof InstrLoopFor) {
				cl = new CodeLineLoopFor(cv, this, lii.getCopy(), classes, context, owner.getClassName(), (InstrLoopFor)i, owner, methodDef, signature, rb);
				} 
			else if(i instanceof InstrLoopWhile) {
				cl = new CodeLineLoopWhile(cv, this, lii.getCopy(), classes, context, owner.getClassName(), (InstrLoopWhile)i, owner, methodDef, signature, rb);
				} 
			else if(i instanceof InstrAssignObjects) {
				cl = new CodeLineAssignObjects(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrAssignObjects)i, classes.getLiteralPool(), rb);
				} 
			else if(i instanceof InstrAssignArrays) {
				cl = new CodeLineAssignArrays(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrAssignArrays)i, classes.getLiteralPool(), rb);
				} 
			else if(i instanceof InstrComment) {
				cl = new CodeLineComment(this, lii.getCopy(), classes, context, owner.getClassName(), (InstrComment)i, rb);
				} 
				if(cl != null) {
					cl.setBackground(bgColor);
					c.gridx = 0;
					c.gridy = ln++;
					c.gridwidth = GridBagConstraints.REMAINDER;
					// The last instruction row takes RELATIVE height so that only the end row,
					// added after it, takes REMAINDER.
					c.gridheight = is.hasMoreElements() ? 1 : GridBagConstraints.RELATIVE;
					c.weightx = 1.0;
					c.weighty = 0.0;
					c.fill = GridBagConstraints.HORIZONTAL;
					c.anchor = GridBagConstraints.NORTHWEST;
					gridBagLayout.setConstraints(cl, c);
					methodBody.add(cl);
				}
			}
		be = new BlockEnd(
				this,
				li.getCopy(),
				context.getClassManager(),
				context,
				owner.getClassName(),
				rb);
		be.setBackground(bgColor);
		be.setCodeLineState(CodeLine.BEHIND_LAST_LINE);
		if(!context.containsObject()) {
			be.setCodeLineState(CodeLine.NO_COMANDS);
			}
		c.gridx = 0;
		c.gridy = ln++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		// Only the end row has vertical weight and fills both ways, so spare height goes below the
		// code and the rows stay packed at the top.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		gridBagLayout.setConstraints(be, c);
		methodBody.add(be);
		setCodeLineState();
		cv.validate();
		cv.repaint();
	}

	public Dimension getMinimumSize() {
		return super.getMinimumSize();
		}

	protected void setCodeLineState() {
		// get first and last codeline and set state
		int count = methodBody.getComponentCount();
		for(int i = 1; i < count - 1; i++) {
			((CodeLine)methodBody.getComponent(i)).clearCodeLineState();
			}
		// More than two rows means at least one instruction; for example with 5 rows, rows 1 to 3
		// are cleared, row 1 becomes FIRST_LINE, row 3 LAST_LINE and row 4 BEHIND_LAST_LINE. With
		// one instruction, row 1 gets both marks.
		if (2 < count) {
			((CodeLine)methodBody.getComponent(1)).setCodeLineState(CodeLine.FIRST_LINE);
			((CodeLine)methodBody.getComponent(count - 2)).setCodeLineState(CodeLine.LAST_LINE);
			}
		((CodeLine)methodBody.getComponent(count - 1)).clearCodeLineState();
		((CodeLine)methodBody.getComponent(count - 1)).setCodeLineState(CodeLine.BEHIND_LAST_LINE);
		}
	
	/**
	 * Shows the chosen card and pins body's preferred size to that card, then has the parent lay
	 * out again so the surrounding view grows or shrinks.
	 */
	public void collapseMethod(MethodCollapseEvent evt) {
		if(evt.collapseMethod()) {
			cardLayout.show(body, COLLAPSED);
			Dimension d = collapsedMethodBody.getPreferredSize();
			body.setPreferredSize(d);
			if(getParent() != null) {
				getParent().validate();
				}
			}
		else {
			cardLayout.show(body, VISIBLE);
			Dimension d = methodBody.getPreferredSize();
			body.setPreferredSize(d);
			if(getParent() != null) {
				getParent().validate();
				}
			}
		}

	/**
	 * Finds the row index of cl by linear search over methodBody, or -1 when cl is not one of its
	 * rows; row 0 is the begin row.
	 */
	protected int getLine(CodeLine cl) {
		Component[] cs = methodBody.getComponents();
		int line = 0;
		while(line < cs.length && !cs[line].equals(cl)) {
			line++;
			}
		if(cs.length <= line) {
			line = -1;
			}
		return line;
		}
		
	public void removeInstr(CodeLine cl) {
		int line = getLine(cl);
		if(-1 < line) {
			// Row n holds instruction n - 1 because of the begin row at row 0.
			instrBlock.removeInstruction(line - 1);
			methodBody.remove(cl);
			// Remaining rows keep their old gridy values; only the first and last marks and the
			// size are recomputed.
			setCodeLineState();
			Dimension d = methodBody.getPreferredSize();
			body.setPreferredSize(d);
			if(getParent() != null) {
				getParent().validate();
				}
			}
		}
		
	/**
	 * Swaps cl with the row above it and rebuilds the layout from the reordered array. The rows
	 * are re-added from scratch because GridBag constraints are copied per component when set. The
	 * first and last markings are then recomputed.
	 */
	public void moveUpInstr(CodeLine cl) {
		int line = getLine(cl);
		// Row 1 is the first instruction and row 0 the begin row, so neither can move up.
		if(line > 1) {
			// Writes the row number to standard output as a trace.
			System.out.println(new StringBuilder("MOVE UP: ").append(line).toString());
			// With one begin row ahead of the instructions, moving row n up to n - 1 maps to
			// instruction indices n - 1 and n - 2; for example row 3 goes to instruction indices 2
			// and 1.
			instrBlock.moveInstruction(line - 1, line - 2);
			Component[] cs = methodBody.getComponents();
			cs[line] = cs[line - 1];
			cs[line - 1] = cl;
			methodBody.removeAll();
			// A new layout is made and stored in the field, so later inserts add to this one.
			gridBagLayout = new GridBagLayout();
			methodBody.setLayout(gridBagLayout);
			GridBagConstraints c = new GridBagConstraints();
			for(int i = 0; i < cs.length; i++) {
				c.gridx = 0;
				c.gridy = i;
				c.gridwidth =  GridBagConstraints.REMAINDER;
				// All rows but the last two get height 1, the second to last RELATIVE and the end
				// row REMAINDER; only the end row gets vertical weight.
				if(i < cs.length - 2) {
					c.gridheight = 1;
					}
				else if(i < cs.length - 1) {
					c.gridheight = GridBagConstraints.RELATIVE;
					}
				else {
					c.gridheight = GridBagConstraints.REMAINDER;
					}
				c.weightx = 1.0;
				c.weighty = i < cs.length - 1 ? 0.0 : 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.NORTHWEST;
				gridBagLayout.setConstraints(cs[i], c);
				methodBody.add(cs[i]);
				}
			setCodeLineState();
			}
		}

	public void moveDownInstr(CodeLine cl) {
		System.out.println("MD");
		int line = getLine(cl);
		// Excludes the begin row, the last instruction row at count - 2 and the end row; with 5
		// rows, only rows 1 and 2 can move down.
		if(line > 0 && line < methodBody.getComponentCount() - 2) {
			// Row n maps to instruction n - 1, so moving row 2 down swaps instruction indices 1
			// and 2.
			instrBlock.moveInstruction(line - 1, line);
			Component[] cs = methodBody.getComponents();
			cs[line] = cs[line + 1];
			cs[line + 1] = cl;
			methodBody.removeAll();
			gridBagLayout = new GridBagLayout();
			methodBody.setLayout(gridBagLayout);
			GridBagConstraints c = new GridBagConstraints();
			for(int i = 0; i < cs.length; i++) {
				c.gridx = 0;
				c.gridy = i;
				c.gridwidth =  GridBagConstraints.REMAINDER;
				if(i < cs.length - 2) {
					c.gridheight = 1;
					}
				else if(i < cs.length - 1) {
					c.gridheight = GridBagConstraints.RELATIVE;
					}
				else {
					c.gridheight = GridBagConstraints.REMAINDER;
					}
				c.weightx = 1.0;
				c.weighty = i < cs.length - 1 ? 0.0 : 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.NORTHWEST;
				gridBagLayout.setConstraints(cs[i], c);
				methodBody.add(cs[i]);
				}
			setCodeLineState();
			}
		}

	/**
	 * Puts newCodeLine at row line + offs, where line is cl's row, and newInstruction at index
	 * line + offs - 1; for example, with offs 1 after the begin row the new instruction becomes
	 * index 0.
	 */
	public void insertCodeLine(
		CodeLine cl,
		int offs, 
		Instruction newInstruction,
		CodeLine newCodeLine) {
			if(methodBody.getComponentCount() > 0) {	
				int line = getLine(cl);
				// Only runs when cl was found, since getLine returns -1 otherwise.
				if(line >= 0 && line <= methodBody.getComponentCount() - 1) {
					Component[] cs = methodBody.getComponents();
					methodBody.removeAll();
					GridBagConstraints c = new GridBagConstraints();
					// Rows before the insertion point keep their places; one gets RELATIVE height
					// only when the insertion point lies past every old row.
					for(int i = 0; i < line + offs; i++) {
						c.gridx = 0;
						c.gridy = i;
						c.gridwidth =  GridBagConstraints.REMAINDER;
						if(i < cs.length - 1) {
							c.gridheight = 1;
							}
						else {
							c.gridheight = GridBagConstraints.RELATIVE;
							}
						c.weightx = 1.0;
						c.weighty = 0.0;
						c.fill = GridBagConstraints.BOTH;
						c.anchor = GridBagConstraints.NORTHWEST;
						gridBagLayout.setConstraints(cs[i], c);
						System.out.println(new StringBuilder("line+offs = ").append(i).append(" cs.length = ").append(cs.length).append(" c.gridy = ").append(c.gridy).append(" c.gridheight = ").append(c.gridheight).toString());
						methodBody.add(cs[i]);
						}
					instrBlock.insertInstruction(newInstruction, line + offs - 1);
					newCodeLine.setBackground(bgColor);
					c.gridx = 0;
					c.gridy = line + offs;
					c.gridwidth =  GridBagConstraints.REMAINDER;
					// Trace with 4 old rows, cl at row 2 and offs 1: the new row goes to gridy 3,
					// equal to cs.length - 1, so it takes RELATIVE height and no weight.
					if(line + offs < cs.length - 1) {
						c.gridheight = 1;
						}
					else if(line + offs < cs.length) {
						c.gridheight = GridBagConstraints.RELATIVE;
						}
					else {
						c.gridheight = GridBagConstraints.REMAINDER;
						}
					c.weightx = 1.0;
					c.weighty = line + offs < cs.length ? 0.0 : 1.0;
					c.fill = GridBagConstraints.BOTH;
					c.anchor = GridBagConstraints.NORTHWEST;
					gridBagLayout.setConstraints(newCodeLine, c);
					System.out.println(new StringBuilder("line+offs = ").append(line + offs).append(" cs.length = ").append(cs.length).append(" c.gridy = ").append(c.gridy).append(" c.gridheight = ").append(c.gridheight).toString());
					methodBody.add(newCodeLine);
					// The rest of the old rows move down one gridy; in the same trace the end row
					// goes to gridy 4 with REMAINDER height and weight 1.
					for(int i = line + offs; i < cs.length; i++) {
						c.gridx = 0;
						c.gridy = i + 1;
						c.gridwidth =  GridBagConstraints.REMAINDER;
						if(i < cs.length - 2) {
							c.gridheight = 1;
							}
						else if(i < cs.length - 1) {
							c.gridheight = GridBagConstraints.RELATIVE;
							}
						else {
							c.gridheight = GridBagConstraints.REMAINDER;
							}
						c.weightx = 1.0;
						c.weighty = i < cs.length - 1 ? 0.0 : 1.0;
						c.fill = GridBagConstraints.BOTH;
						c.anchor = GridBagConstraints.NORTHWEST;
						gridBagLayout.setConstraints(cs[i], c);
						System.out.println(new StringBuilder("line+offs = ").append(i).append(" cs.length = ").append(cs.length).append(" c.gridy = ").append(c.gridy).append(" c.gridheight = ").append(c.gridheight).toString());
						methodBody.add(cs[i]);
						}
					setCodeLineState();
					}
				}
			// Validates and repaints even when nothing was inserted.
			cv.validate();
			cv.repaint();
		}

	public void paint(Graphics g) {
		super.paint(g);
		}
	
	/**
	 * Returns true when the context holds at least one object other than this and super that fits
	 * kindOfType and, if type is given, whose class is a subclass of type or has a method whose
	 * first signature returns type. Otherwise it shows the error dialog and returns false.
	 */
	protected boolean checkObjects(String type, int kindOfType) {
		Enumeration<String> os = context.getObjects();
		// Used only as a set of accepted object names; only its size is read.
		Hashtable<String, String> realObjects = new Hashtable<String, String>();
		while(os.hasMoreElements()) {
			String o = os.nextElement();
			String t = context.getType(o);
			if(!o.equals("this") && !o.equals("super")
				&& !(VarDecl.isArrayType(t) && kindOfType == NO_ARRAYS
					|| !VarDecl.isArrayType(t) && kindOfType == ARRAYS_ONLY)) {
					if(type != null) {
						System.out.println(new StringBuilder("checkObjects: o=").append(o).append(" t=").append(t).toString());
						// For an array object the element type is looked up instead of the array
						// type itself.
						String ct = VarDecl.isArrayType(t)? VarDecl.arrayType(t) : t;
						ClassDef cd = context.getClassManager().getClassDef(ct);
						if(cd.isSubClass(type)) {
							realObjects.put(o, o);
							}
						else {
							Enumeration<MethodDef> mds = cd.getMethods();
							while(mds.hasMoreElements()) {
								MethodDef md = mds.nextElement();
								if(md.getFirstSignature().getReturnType().equals(type)) {
									realObjects.put(o, o);
									break;
									}						
								}
							}
						}
					else {
						realObjects.put(o, o);
						}
					}
				}
		if(realObjects.size() <= 0) {
			JOptionPane.showMessageDialog(
				this,
				rb.getString(PROGRAMMING_ERROR_INSTRUCTION_CANT_BE_INSERTED), 
				rb.getString(PROGRAMMING_ERROR_TITLE),
				JOptionPane.ERROR_MESSAGE);
			return false;
			}
		return true;
		}
	
	public void insertCreateObject(CodeLine cl, int offs) {
		// Any non-array or array object is enough to create an object.
		if(checkObjects(null, ARRAYS_TOO)) {
				InstrCreateObject instr = new InstrCreateObject(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineCreateObject(
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}
		}
		
	/**
	 * Comments need no objects, so there is no checkObjects call.
	 */
	public void insertComment(CodeLine cl, int offs) {
			InstrComment instr = new InstrComment(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineComment(
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					rb);
				insertCodeLine(cl, offs, instr, ncl);
		}
		
	public void insertCreateArray(CodeLine cl, int offs) {
		if(checkObjects(null, ARRAYS_ONLY)) {
				InstrCreateArray instr = new InstrCreateArray(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineCreateArray(
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}
		}
		
	public void insertMethodCall(CodeLine cl, int offs) {
		if(checkObjects(null, ARRAYS_TOO)) {
				InstrCallMethod instr = new InstrCallMethod(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineMethodCall(
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					context.getClassManager().getLiteralPool(),
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}
		}
		
	public void insertIfElseStatement(CodeLine cl, int offs) {
		// An if needs at least one object that is a Boolean or can yield one through a method.
		if(checkObjects("Boolean", ARRAYS_TOO)) {
				InstrIfElse instr = new InstrIfElse(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineIfElse(
					cv,
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					owner,
					method,
					signature,
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}
		}

	public void insertAssign(CodeLine cl, int offs) {
		if(checkObjects(null, ARRAYS_TOO)) {
				InstrAssignObjects instr = new InstrAssignObjects(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineAssignObjects(
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					context.getClassManager().getLiteralPool(),
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}		
		}

	public void insertAssignArray(CodeLine cl, int offs) {
			if(checkObjects(null, ARRAYS_ONLY)) {
				InstrAssignArrays instr = new InstrAssignArrays(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineAssignArrays(
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					context.getClassManager().getLiteralPool(),
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}
		}
		
	/**
	 * Unlike the other inserts, a for loop is inserted without checking for objects.
	 */
	public void insertForStatement(CodeLine cl, int offs) {
				InstrLoopFor instr = new InstrLoopFor(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineLoopFor(
					cv,
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					owner,
					owner.getConstructors(),
					signature,
					rb);
				insertCodeLine(cl, offs, instr, ncl);
		}

	public void insertWhileStatement(CodeLine cl, int offs) {
		if(checkObjects(null, ARRAYS_TOO)) {
				InstrLoopWhile instr = new InstrLoopWhile(
					context,
					context.getClassManager().getLiteralPool(),
					signature.getId());
				CodeLine ncl = new CodeLineLoopWhile(
					cv,
					this,
					lii.getCopy(),
					context.getClassManager(),
					context,
					owner.getClassName(),
					instr,
					owner,
					owner.getConstructors(),
					signature,
					rb);
				insertCodeLine(cl, offs, instr, ncl);
				}
		}

	public void contextCleared(ContextEvent evt) {
		be.clearCodeLineState();
		bi.setCodeLineState(CodeLine.BEFORE_FIRST_LINE);
		be.setCodeLineState(CodeLine.BEHIND_LAST_LINE);	
		// The event argument is read as a Boolean flag; a false value marks both block rows
		// NO_COMANDS, and any other argument type makes the cast throw.
		if(!((Boolean)evt.arg).booleanValue()) {
			bi.setCodeLineState(CodeLine.NO_COMANDS);
			be.setCodeLineState(CodeLine.NO_COMANDS);				
			}
		}

	/**
	 * Signature changes need no action in this block.
	 */
	public void newSignature(SignatureChangeEvent evt) {}

	public void deleteSignature(SignatureChangeEvent evt) {}
		
	public Dimension getContentSize() {
		Dimension d = new Dimension();
		// The height starts at zero, so only body's maximum height counts, while the width is the
		// larger of the two panels.
		d.width = Math.max(methodBody.getMaximumSize().width, body.getMaximumSize().width);
		d.height += body.getMaximumSize().height;
		return d;
		}
		
	/**
	 * Offers the mark to each row in order, begin and end rows included, and stops at the first
	 * one that accepts it; returns whether any row did.
	 */
	public boolean markLine(Object instr, boolean mark) {
		Component[] cs = methodBody.getComponents();
		int i = 0;
		boolean done = false;
		while(i < cs.length && !done) {
			done = ((CodeLine)cs[i]).markLine(instr, mark);
			i++;
			}
		return done;
		}
	
	public void copy(CodeLine cl, int count) {
		int line = getLine(cl);
		// Passes cl's instruction index, one less than its row.
		instrBlock.copyInstruction(line - 1, count);
		}
		
	public void cut(CodeLine cl, int count) {
		int line = getLine(cl);
		instrBlock.cutInstruction(line - 1, count);
		// Cutting changes the instruction list, so every row is rebuilt.
		refreshCodeLines();
		}
		
	public void paste(CodeLine cl) {
		int line = getLine(cl);
		// Passes the row index itself, which is one more than cl's instruction index.
		Vector<Conflict> conflicts = instrBlock.paste(line);
		// With no conflicts the paste went through and the rows are rebuilt; otherwise the rows
		// stay as they were and the conflicts are shown in the dialog.
		if(conflicts.size() <= 0) {
			refreshCodeLines();
			}
		else {
			if(cmd == null) {
				cmd = new ClipboardMonitorDialog(Hooplu.mainFrame, rb);
				}
			cmd.show(conflicts, context.getClassManager());
			System.out.println("CAN'T PASTE CODE");
			}
		}


	}
