/*
 * Runs a while loop inside the interpreter around a single block that holds both the loop
 * conditions and the body. The block comes from an XML child, from a context with one pre-filled
 * condition, or from a copy, and the other methods work on loopBlock. At run time the conditions
 * are checked before each pass, so the body may run zero times, and the same block is written out
 * as XML or Java and searched for line numbers.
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

public class InstrLoopWhile extends Instruction
{
	/**
	 * The same string serves as the instruction's name attribute and as the child tag of the loop
	 * block in XML.
	 */
	public final static String ATTR_NAME  = "Wile";
	
	public final static String TAG_WHILE = "Wile";
	final static String ATTR_AND   = "and";
	final static String TRUE  = "true";
	final static String FALSE = "false";
	
	/**
	 * Holds both conditions and body; null after removeLoopBlock or when the XML node had no
	 * matching child.
	 */
	Block loopBlock;

	boolean locked = true;
	
	/**
	 * The block is copied rather than shared; with locked true getCopy rebinds it to the given
	 * context and to this instruction.
	 */
	protected InstrLoopWhile(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, Block loopBlock, Context context, LiteralPool literalPool, String sigId, boolean locked)
	{
		super(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId);
		this.locked = locked;
		// The copy has no block if the source loop has no block.
		this.loopBlock = (loopBlock == null) ? null : (locked) ? loopBlock.getCopy(context, this) : loopBlock.getUnlockedCopy();
		this.literalPool = literalPool;
	}
	
	/**
	 * If several children carry the loop tag the last one becomes loopBlock; with none loopBlock
	 * stays null.
	 */
	public InstrLoopWhile(Context context, LiteralPool literalPool, Node node, References references, String sigId)
	{
		super(context, literalPool, node, references, sigId);
		NodeList nl = node.getChildNodes();
		Node n;
		for (int i = 0; i < nl.getLength(); i++)
		{
			n = nl.item(i);
			if (n.getNodeName().equals(TAG_WHILE))
				loopBlock = new Block(context, this, sigId, this, literalPool, n, references);
		}
	}
				
	/**
	 * Creates a loop block with at most one condition: a Boolean object directly, or the first
	 * Boolean-returning method of the object's class with every parameter "null", an array object
	 * being replaced by its element at the literal registered for "0".
	 */
	public InstrLoopWhile(Context context, LiteralPool literalPool, String sigId)
	{
		super(context, literalPool, sigId);
		loopBlock = new Block(this, context);
		// Pre-fill the condition with the first object that is or yields a Boolean
		FilteredContext fc = new FilteredContext(context, "Boolean");
		Enumeration os = fc.getObjects();
		if (os.hasMoreElements())
		{
			String o = (String)os.nextElement();
			if (context.getType(o).equals("Boolean"))
				loopBlock.addCondition(new Condition(context, sigId, this, o, null, null));
			else
			{
				String type = context.getType(o);
				if (VarDecl.isArrayType(type))
				{
					type = VarDecl.arrayType(type);
					try   { o += "[" + literalPool.addLiteral("0", new Counter()) + "]"; }
					catch (ExecutionException e) { e.printStackTrace(); }
				}
				Enumeration<MethodDef> mds = context.getClassManager().getClassDef(type).getMethods();
				MethodDef md;
				while ((mds != null) && mds.hasMoreElements())
				{
					md = mds.nextElement();
					if (md.getFirstSignature().getReturnType().equals("Boolean"))
					{
						String[] params = new String[md.getFirstSignature().getParams().length];
						for (int i = 0; i < params.length; i++)
							params[i] = "null";
						loopBlock.addCondition(new Condition(context, sigId, this, o, md.getName(), params));
						mds = null;
					}
				}
			}
		}
	}
	
	public Block getLoopBlock() { return loopBlock; }
	public void setLoopBlock(Block b) { loopBlock = b; }
	/**
	 * Requires a block to exist; deleteBlock runs before the reference is cleared.
	 */
	public void removeLoopBlock()
	{
		loopBlock.deleteBlock();
		loopBlock = null;
	}
	
	/**
	 * Does nothing without a block. Conditions are evaluated once before the first pass and again
	 * after each execution of the body, so a false first evaluation skips the body; the loop ends
	 * only when eval returns false or an exception escapes.
	 */
	protected void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException
	{
		if (loopBlock != null)
		{
			boolean loop;
			try   { loop = loopBlock.eval(literalPool, context, object, method, methodSig, line); }
			catch (ExecutionException e)
			{
				// A negative line means the error has no position yet; it is rethrown tagged with
				// this instruction and the current line, keeping the original object, method,
				// signature and type. Only this first evaluation also prints the stack trace.
				if (e.getLine() < 0)
				{
					e.printStackTrace();
					throw new ExecutionException(this, e.getObject(), e.getMethod(), e.getMethodSignature(), line.getValue(), e.getType());
				}
				else
					throw e;
			}
			// Errors from the body or from re-evaluation are tagged the same way, without
			// printing.
			while (loop)
				try
				{
					loopBlock.execute(this.context.getClassManager(), literalPool, context, object, noAttr, method, methodSig, line);
					loop = loopBlock.eval(literalPool, context, object, method, methodSig, line);
				}
				catch (ExecutionException e)
				{
					if (e.getLine() < 0)
						throw new ExecutionException(this, e.getObject(), e.getMethod(), e.getMethodSignature(), line.getValue(), e.getType());
					else
						throw e;
				}
		}
	}
	
	public Element toXML(Document doc)
	{
		Element root = super.toXML(doc);
		root.setAttribute("name", ATTR_NAME);

		if (loopBlock != null)
			root.appendChild(loopBlock.toXML(doc, TAG_WHILE));

		return root;
	}
	
	public Instruction getCopy() { return getCopy(context, literalPool, sigId, listeners); }

	public Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners)
	{
		// The listener vector is cloned so later changes to either list do not affect the other;
		// the listener objects are shared.
		Instruction instr = new InstrLoopWhile(breakPoint, active, debugMode, newThread, stoppExecution, loopBlock, context, literalPool, sigId, true);
		if (listeners != null) instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}
	
	public Instruction getUnlockedCopy()
	{
		Instruction instr = new InstrLoopWhile(breakPoint, active, debugMode, newThread, stoppExecution, loopBlock, context, literalPool, sigId, false);
		if (listeners != null) instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}
	
	public void setSignatureId(String sigId)
	{
		super.setSignatureId(sigId);
		if (loopBlock != null)
			loopBlock.setSignatureId(sigId);
	}

	public void deleteInstruction()
	{
		if (getLoopBlock() != null)
			getLoopBlock().deleteBlock();
	}
	
	/**
	 * Needs a non-null block with at least one condition, since the first condition is read
	 * without checking.
	 */
	public void toJava(String indent, String currInd, StringBuffer code)
	{
		String nextInd = currInd + indent;

		Block b;
		Enumeration<Condition> cs;
		Enumeration<Instruction> is;
		String op;
		
		code.append(currInd);
		code.append("while (");
		b = getLoopBlock();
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
	
	public Object getInstruction(Counter currLine, int line)
	{
		currLine.increment();
		if (currLine.getValue() == line)
			return this;
		currLine.increment();
		Object instr = loopBlock.getInstruction(currLine, line);
		if (instr == null)
			currLine.increment();
		return instr;
	}
	
	/**
	 * Advances the counter in the same steps as getInstruction so both agree on numbering; when
	 * instr is neither this nor inside the block, the block's negative result is returned.
	 */
	public int getLineNumber(Counter currLine, Object instr)
	{
		currLine.increment();
		if (this == instr)
			return currLine.getValue();
		currLine.increment();
		int line = loopBlock.getLineNumber(currLine, instr);
		if (line < 0)
			currLine.increment();
		return line;
	}
	
	public void appendVarRefs(Vector<VarDecl> varRefs)
	{
		super.appendVarRefs(varRefs);
		if (loopBlock != null)
			loopBlock.appendVarRefs(varRefs);
	}
	public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs)
	{
		super.appendMethRefs(methRefs);
		if (loopBlock != null)
			loopBlock.appendMethRefs(methRefs);
	}
}
