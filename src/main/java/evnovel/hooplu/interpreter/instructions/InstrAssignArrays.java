/*
 * An instruction that makes the target array variable refer to the same array instance as the
 * source variable; no elements are copied. The source and target names are locked in the Context
 * under sigId while the instruction holds them, and they are released when deleteInstruction runs
 * or a name is replaced. Instances are built from an XML element with from and to attributes, from
 * plain names, or through getCopy, which carries the debug flags. At run time, implementation
 * checks that the source exists and that both names are arrays, then rebinds the target.
 */
package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionBreakListener;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.References;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrAssignArrays extends Instruction {
	String objectFrom;
	String objectTo;
	public static final String ATTR_NAME = "assignArray";
	static final String ATTR_FROM = "from";
	static final String ATTR_TO= "to";
	
	/**
	 * Used by getCopy to carry over the break and debug flags; with a null context nothing is
	 * locked.
	 */
	protected InstrAssignArrays(boolean breakPoint,boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, String objectFrom, String objectTo, Context context, LiteralPool literalPool,String sigId) {
		super(breakPoint,active,debugMode,newThread,stoppExecution,context,literalPool,sigId);
		this.objectFrom = objectFrom;
		this.objectTo = objectTo;
		if (context!=null) {
			context.lock(objectFrom,sigId,this,true);
			context.lock(objectTo,sigId,this,true);
		}

	}
	
	public InstrAssignArrays(Context context, LiteralPool literalPool,Node node,References references,String sigId) {
		super(context, literalPool, node,references,sigId);
		if (node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();
			Node n = nnm.getNamedItem(InstrAssignArrays.ATTR_FROM);
			if (n!=null) {
				objectFrom = n.getNodeValue();
				// "NULL" is normalised to "null", as in Condition.
				if (objectFrom.equals("NULL")) objectFrom = "null";
				context.lock(objectFrom,sigId,this,true);
			}
			n = nnm.getNamedItem(InstrAssignArrays.ATTR_TO);
			if (n!=null) {
				objectTo = n.getNodeValue();
				if (objectTo.equals("NULL")) objectTo = "null";
				context.lock(objectTo,sigId,this,true);
			}
		}
		System.out.println("objectFrom="+objectFrom+" objectTo="+objectTo);
		NodeList nl = node.getChildNodes();
		for (int i=0;i<nl.getLength();i++) {
			Node n = nl.item(i);
			if (n.getNodeName().equals("literal")) {
				// Registers the index literals that toXML writes as children, so that indexed
				// names resolve after loading.
				literalPool.setLiteral(n); 
			}
		}
	}
	
	/**
	 * Each non-null name is locked only when a context is present; the three-argument constructor
	 * passes two nulls and locks nothing.
	 */
	public InstrAssignArrays(Context context, String objectFrom, String objectTo, LiteralPool literalPool, String sigId) {
		super(context,literalPool, sigId);
		this.objectFrom = objectFrom;
		this.objectTo = objectTo;
		if (context !=null) {
			if (objectFrom!=null) {
				context.lock(objectFrom,sigId,this,true);
			}
			if (objectTo!=null) {
				context.lock(objectTo,sigId,this,true);
			}
		}
	}
	
	public InstrAssignArrays(Context context, LiteralPool literalPool, String sigId) {
		this(context,null,null,literalPool,sigId);
	}
	
	/**
	 * Swaps the lock from the old target to the new one; assignFrom does the same for the source.
	 */
	public void assignTo(String object) {
		if (objectTo !=null) {
			context.lock(objectTo,sigId,this,false);
		}
		objectTo = object;
		if (objectTo !=null) {
			context.lock(objectTo,sigId,this,true);
		}
	}
	
	public String getAssingTo() {
		return objectTo;
	}
	
	public void assignFrom(String object) {
		if (objectFrom!=null) {
			context.lock(objectFrom,sigId,this,false);
		}
		objectFrom = object;
		if (objectFrom != null) {
			context.lock(objectFrom,sigId,this,true);
		}
		
	}
	
	public String getAssingFrom() {
		return objectFrom;
	}

	@Override
	public void implementation(ClassManager classManager, LiteralPool literalPool,Hashtable<String,ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
		String objF = objectFrom;
		String objT = objectTo;
		ObjectInstance oiF = context.get(objF);
		if (oiF==null) {
			throw new ExecutionException(this,object,method,methodSig,line.getValue(),ExecutionException.NO_SUCH_OBJECT);
		} else {
			if (!this.context.isArray(objF)) {
				throw new ExecutionException(this,object,method,methodSig,line.getValue(),ExecutionException.PARAMETER_ERROR);
			}
			if (!this.context.isArray(objT)) {
				throw new ExecutionException(this,object,method,methodSig,line.getValue(),ExecutionException.PARAMETER_ERROR);
			}
			// the target variable now refers to the same array instance
			context.put(objT, oiF);
		}
	}
	
	@Override
	public Element toXML(Document doc) {
		Element root = super.toXML(doc);
		// The name attribute identifies this instruction kind as assignArray.
		root.setAttribute("name", InstrAssignArrays.ATTR_NAME);
		root.setAttribute(InstrAssignArrays.ATTR_FROM, objectFrom);
		root.setAttribute(InstrAssignArrays.ATTR_TO, objectTo);
		System.out.println(objectFrom+" --> "+Context.getIndex(objectFrom));
		String idx = Context.getIndex(objectFrom);
		if (idx!=null && literalPool.isLiteral(idx)) {
			root.appendChild(literalPool.toXML(doc,idx));
		}
		System.out.println(objectTo+" --> "+Context.getIndex(objectTo));
		idx = Context.getIndex(objectTo);
		if (idx!=null && literalPool.isLiteral(idx)) {
			root.appendChild(literalPool.toXML(doc,idx));
		}
		return root;
	}

	@Override
	public Instruction getCopy() {
		return getCopy(context,literalPool,sigId,listeners);
	}
	
	@Override
	public Instruction getCopy(Context context, LiteralPool literalPool, String sigId,Vector<ExecutionBreakListener> listeners) {
		// Vector.clone is shallow, so the copy can gain or lose listeners independently while
		// sharing the listener objects.
		Instruction instr = new InstrAssignArrays(breakPoint,active, debugMode, newThread, stoppExecution,objectFrom, objectTo, context, literalPool,sigId);
		if (listeners!=null) instr.listeners = (Vector<ExecutionBreakListener>) listeners.clone();
		return instr;
	}
	
	@Override
	public void deleteInstruction() {
		// The fields are nulled after unlocking, so a second call releases nothing again.
		if (context!=null) {
			if (objectFrom!=null) {
				context.lock(objectFrom,sigId, this, false);
				objectFrom=null;
			}
			if (objectTo!=null) {
				context.lock(objectTo,sigId, this, false);
				objectTo=null;
			}
		}
	}
	
	@Override
	public void toJava(String indent, String currInd, StringBuffer code) {
		code.append(currInd);
		Context.toJava(literalPool, objectTo, code);
		code.append(" = ");
		Context.toJava(literalPool, objectFrom, code);
		code.append(";");
	}

	/**
	 * Each assignment takes one line: the counter is advanced first, and the instruction is
	 * returned once it reaches the requested line.
	 */
	public Object getInstruction(Counter currLine, int line) {
		currLine.increment();
		if (currLine.getValue() == line) return this;
		return null;
	}
	
	public int getLineNumber(Counter currLine, Object instr) {
		currLine.increment();
		if (this==instr) return currLine.getValue();
		return -1;
	}
	
	@Override
	public void appendVarRefs(Vector<VarDecl> varRefs) {
		super.appendVarRefs(varRefs);
		// Both names are added with their declared types; unlike Condition, there is no special
		// handling for indexes, "this" or "null".
		varRefs.add(new VarDecl(objectFrom,context.getType(objectFrom)));
		varRefs.add(new VarDecl(objectTo,context.getType(objectTo)));
	}
}
