/*
 * Runs an if / else-if / else chain inside the interpreter: an ordered list of condition blocks
 * plus an optional fallback block. Instances are built from an XML node, from a context with one
 * pre-filled condition, or as copies, and each path fills ifBlocks and elseBlock. The other
 * methods walk those blocks in one order, if blocks first and the else block last. At run time the
 * blocks are evaluated in list order, and only the first one whose conditions hold has its
 * instructions executed.
 */
package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionBreakListener;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.FilteredContext;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.References;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrIfElse extends Instruction
{
	/**
	 * Written as the "name" attribute by toXML to identify this instruction kind in saved XML.
	 */
	public final static String ATTR_NAME = "IfElse";
	
	/**
	 * Child element names for condition blocks; the XML constructor matches child nodes against
	 * these and toXML writes them back.
	 */
	final static String TAG_IF   = "if";
	final static String TAG_ELSE = "else";

	final static String ATTR_AND   = "and";
	final static String TRUE  = "true";
	final static String FALSE = "false";
	
	/**
	 * Ordered condition blocks; position decides priority because implementation stops at the
	 * first block whose eval returns true.
	 */
	Vector<Block> ifBlocks;
	/**
	 * Optional fallback block, null when the chain has no else branch; it runs only when no if
	 * block matched.
	 */
	Block elseBlock;

	/**
	 * Set only by the copy constructor, where it chooses between getCopy and getUnlockedCopy for
	 * each block.
	 */
	boolean locked = true;
	
	/**
	 * Copies each source block instead of sharing it; with locked true each copy is bound to the
	 * given context and to this instruction, otherwise getUnlockedCopy is used. A null else block
	 * stays null.
	 */
	protected InstrIfElse(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, Vector<Block> ifBlocks, Block elseBlock, Context context, LiteralPool literalPool, String sigId, boolean locked)
	{
		super(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId);
		this.locked = locked;
		this.ifBlocks = new Vector<Block>();
		Enumeration<Block> bs = ifBlocks.elements();
		while (bs.hasMoreElements())
			this.ifBlocks.add((locked) ? bs.nextElement().getCopy(context, this) : bs.nextElement().getUnlockedCopy());
		this.elseBlock = (elseBlock != null) ? (locked) ? elseBlock.getCopy(context, this) : elseBlock.getUnlockedCopy() : null;
		this.literalPool = literalPool;
	}
	
	/**
	 * Reads child nodes in document order: each "if" child is appended to ifBlocks, and an "else"
	 * child becomes the else block, so with several "else" children the last one wins and with
	 * none elseBlock stays null.
	 */
	public InstrIfElse(Context context, LiteralPool literalPool, Node node, References references, String sigId)
	{
		super(context, literalPool, node, references, sigId);
		ifBlocks = new Vector<Block>();
		NodeList nl = node.getChildNodes();
		Node n;
		for (int i = 0; i < nl.getLength(); i++)
		{
			n = nl.item(i);
			if (n.getNodeName().equals(TAG_IF))
				ifBlocks.add(new Block(context, this, sigId, this, literalPool, n, references));
			else if (n.getNodeName().equals(TAG_ELSE))
				elseBlock = new Block(context, this, sigId, this, literalPool, n, references);
		}
	}
	
	/**
	 * Builds a chain with a single if block and no else block; the block gets at most one
	 * condition, and none when the filtered context offers no object.
	 */
	public InstrIfElse(Context context, LiteralPool literalPool, String sigId)
	{
		super(context, literalPool, sigId);
		ifBlocks = new Vector<Block>();
		Block b = new Block(this, context);
		// Pre-fill the condition with the first object that is or yields a Boolean
		FilteredContext fc = new FilteredContext(context, "Boolean");
		Enumeration os = fc.getObjects();
		if (os.hasMoreElements())
		{
			String o = (String)os.nextElement();
			if (context.getType(o).equals("Boolean"))
				b.addCondition(new Condition(context, sigId, this, o, null, null));
			else
			{
				String type = context.getType(o);
				// For an array the element type is used for the method lookup, and the object
				// reference becomes an element access whose index is the id that addLiteral
				// returns for "0", for example o[id].
				if (VarDecl.isArrayType(type))
				{
					type = VarDecl.arrayType(type);
					try   { o += "[" + literalPool.addLiteral("0", new Counter()) + "]"; }
					catch (ExecutionException e) { e.printStackTrace(); }
				}
				Enumeration<MethodDef> mds = context.getClassManager().getClassDef(type).getMethods();
				MethodDef md;
				// Takes the first method, in the class definition's enumeration order, whose first
				// signature returns Boolean, fills every parameter with "null", and ends the loop
				// by setting mds to null; with no such method the block keeps no condition.
				while ((mds != null) && mds.hasMoreElements())
				{
					md = mds.nextElement();
					if (md.getFirstSignature().getReturnType().equals("Boolean"))
					{
						String[] params = new String[md.getFirstSignature().getParams().length];
						for (int i = 0; i < params.length; i++)
							params[i] = "null";
						b.addCondition(new Condition(context, sigId, this, o, md.getName(), params));
						mds = null;
					}
				}
			}
		}
		ifBlocks.add(b);
		elseBlock = null;
	}
	
	public int getIfBlockCount() { return ifBlocks.size(); }
	public Block getIfBlock(int idx) { return ifBlocks.elementAt(idx); }
	public Enumeration<Block> getIfBlocks() { return ifBlocks.elements(); }
	public void addIfBlock(Block b) { ifBlocks.add(b); }
	public void insertIfBlock(Block b, int idx) { ifBlocks.insertElementAt(b, idx); }
	/**
	 * Calls deleteBlock before dropping the block, unlike removeIfBlock(int), which only removes
	 * it from the list.
	 */
	public void removeIfBlock(Block b)
	{
		b.deleteBlock();
		ifBlocks.remove(b);
	}
	public void removeAndDeleteIfBlock(int idx)
	{
		ifBlocks.get(idx).deleteBlock();
		ifBlocks.remove(idx);
	}
	public void removeIfBlock(int idx) { ifBlocks.remove(idx); }
	public Block getElseBlock() { return elseBlock; }
	public void setElseBlock(Block b) { elseBlock = b; }
	/**
	 * Requires an existing else block.
	 */
	public void removeElseBlock()
	{
		elseBlock.deleteBlock();
		elseBlock = null;
	}
	
	/**
	 * With an empty ifBlocks nothing runs, not even the else block. The Hashtable parameter named
	 * context shadows the field, and blocks get their class manager from the field's context
	 * rather than from the classManager parameter.
	 */
	protected void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException
	{
		if (ifBlocks.size() > 0)
		{
			Block b = null;
			int i = 0;
			boolean done = false;
			do
			{
				b = ifBlocks.elementAt(i);
				try   { done = b.eval(literalPool, context, object, method, methodSig, line); }
				catch (ExecutionException e)
				{
					// A negative line means the error has no position yet, so it is rethrown
					// tagged with the failing block and the current line counter value; errors
					// that already carry a line pass through unchanged.
					if (e.getLine() < 0)
						throw new ExecutionException(b, object, method, methodSig, line.getValue(), e.getType());
					else
						throw e;
				}
				if (done)
					try   { b.execute(this.context.getClassManager(), literalPool, context, object, noAttr, method, methodSig, line); }
					catch (ExecutionException e)
					{
						if (e.getLine() < 0)
							throw new ExecutionException(b, object, method, methodSig, line.getValue(), e.getType());
						else
							throw e;
					}
				// With three blocks where only the second is true, blocks 0 and 1 are evaluated,
				// block 1 runs, and done ends the loop before block 2 is evaluated.
				i++;
			}
			while (!done && (i < ifBlocks.size()));
			// done is still false here only when every if block evaluated false.
			if (!done && (elseBlock != null))
				try   { elseBlock.execute(this.context.getClassManager(), literalPool, context, object, noAttr, method, methodSig, line); }
				catch (ExecutionException e)
				{
					if (e.getLine() < 0)
						throw new ExecutionException(elseBlock, object, method, methodSig, line.getValue(), e.getType());
					else
						throw e;
				}
		}
	}
	
	public Element toXML(Document doc)
	{
		Element root = super.toXML(doc);
		root.setAttribute("name", ATTR_NAME);

		for (int i = 0; i < ifBlocks.size(); i++)
			root.appendChild(ifBlocks.elementAt(i).toXML(doc, TAG_IF));
		if (elseBlock != null)
			root.appendChild(elseBlock.toXML(doc, TAG_ELSE));

		return root;
	}
	
	public Instruction getCopy() { return getCopy(context, literalPool, sigId, listeners); }
	
	public Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners)
	{
		// The copy constructor makes its own block copies; the listener vector is cloned so the
		// copy has its own list, though the listener objects are shared.
		Instruction instr = new InstrIfElse(breakPoint, active, debugMode, newThread, stoppExecution, ifBlocks, elseBlock, context, literalPool, sigId, true);
		if (listeners != null) instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}
	
	public Instruction getUnlockedCopy()
	{
		Instruction instr = new InstrIfElse(breakPoint, active, debugMode, newThread, stoppExecution, ifBlocks, elseBlock, context, literalPool, sigId, false);
		if (listeners != null) instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}
	
	public void setSignatureId(String sigId)
	{
		super.setSignatureId(sigId);
		for (Block b : ifBlocks)
			b.setSignatureId(sigId);
		if (elseBlock != null)
			elseBlock.setSignatureId(sigId);
	}

	public void deleteInstruction()
	{
		Enumeration<Block> bs = getIfBlocks();
		Block b;
		while (bs.hasMoreElements())
		{
			b = bs.nextElement();
			b.deleteBlock();
		}
		if (getElseBlock() != null)
			getElseBlock().deleteBlock();
	}
	
	/**
	 * Emits an if, an else-if for each further block, then an optional else, joining a block's
	 * conditions with && when isAndOp is true and || otherwise. Expects at least one if block and
	 * at least one condition per if block, because first elements are taken without checking.
	 */
	public void toJava(String indent, String currInd, StringBuffer code)
	{
		String nextInd = currInd + indent;
		
		Enumeration<Block> bs;
		Block b;
		Enumeration<Condition> cs;
		Enumeration<Instruction> is;
		String op;
		
		code.append(currInd);
		code.append("if (");
		bs = getIfBlocks();
		b = bs.nextElement();
		op = (b.isAndOp()) ? " && " : " || ";
		cs = b.getConditions();
		cs.nextElement().toJava(code);
		while (cs.hasMoreElements())
		{
			code.append(op);
			cs.nextElement().toJava(code);
		}
		code.append(")");
		code.append(currInd);
		code.append("{");
		is = b.getInstructions();
		while (is.hasMoreElements())
			is.nextElement().toJava(indent, nextInd, code);
		code.append(currInd);
		code.append("}");
	
		while (bs.hasMoreElements())
		{
			code.append(currInd);
			code.append("else if (");
			b = bs.nextElement();
			op = (b.isAndOp()) ? " && " : " || ";
			cs = b.getConditions();
			cs.nextElement().toJava(code);
			while (cs.hasMoreElements())
			{
				code.append(op);
				cs.nextElement().toJava(code);
			}
			code.append(")");
			code.append(currInd);
			code.append("{");
			is = b.getInstructions();
			while (is.hasMoreElements())
				is.nextElement().toJava(indent, nextInd, code);
			code.append(currInd);
			code.append("}");
		}
		
		b = getElseBlock();
		if (b != null)
		{
			code.append(currInd);
			code.append("else");
			code.append(currInd);
			code.append("{");
			is = b.getInstructions();
			while (is.hasMoreElements())
				is.nextElement().toJava(indent, nextInd, code);
			code.append(currInd);
			code.append("}");
		}
	}
	
	/**
	 * Searches blocks in execution order, handing the same Counter to each so any advance made by
	 * one block is seen by the next; returns null when no block holds the requested line.
	 */
	public Object getInstruction(Counter currLine, int line)
	{
		Enumeration<Block> bs = ifBlocks.elements();
		Object instr = null;
		while (bs.hasMoreElements() && (instr == null))
			instr = bs.nextElement().getInstruction(currLine, line);
		if ((instr == null) && (elseBlock != null))
			instr = elseBlock.getInstruction(currLine, line);
		return instr;
	}
	
	/**
	 * Stops at the first block returning a non-negative line; -1 means instr was found in no
	 * block.
	 */
	public int getLineNumber(Counter currLine, Object instr)
	{
		Enumeration<Block> bs = ifBlocks.elements();
		int line = -1;
		while (bs.hasMoreElements() && (line < 0))
			line = bs.nextElement().getLineNumber(currLine, instr);
		if ((line < 0) && (elseBlock != null))
			line = elseBlock.getLineNumber(currLine, instr);
		return line;
	}
	
	public void appendVarRefs(Vector<VarDecl> varRefs)
	{
		super.appendVarRefs(varRefs);
		Enumeration<Block> blocks = ifBlocks.elements();
		while (blocks.hasMoreElements())
			blocks.nextElement().appendVarRefs(varRefs);
		if (elseBlock != null)
			elseBlock.appendVarRefs(varRefs);
	}
	public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs)
	{
		super.appendMethRefs(methRefs);
		Enumeration<Block> blocks = ifBlocks.elements();
		while (blocks.hasMoreElements())
			blocks.nextElement().appendMethRefs(methRefs);
		if (elseBlock != null)
			elseBlock.appendMethRefs(methRefs);
	}
}
