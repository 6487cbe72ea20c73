/*
 * Script return statement: executing it stores a value in the method's variable table under
 * __RETURN_VALUE__. That value is the NULL object for "null" or an unbound name, an array element
 * read through getElement, or else the named variable. The returned name is locked in the owning
 * Context under this instruction's sigId; setReturnObj moves the lock from the old name to the new
 * one and deleteInstruction releases it. Instances are built from explicit flags (as getCopy
 * does), from an XML node, or as a bare null return, and are written back as XML or as a Java
 * return statement.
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

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrReturn extends Instruction {

	public static final String ATTR_NAME = "Return";
	final static String ATTR_RETURN_OBJ = "return-object";

	/**
	 * Name of the returned variable or element, or "null"; a Java null means no return object was
	 * given.
	 */
	String returnObj;

	public InstrReturn(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution,
			Context context, LiteralPool lp, String sigId, String returnObj) {
		super(breakPoint, active, debugMode, newThread, stoppExecution,context,lp,sigId);
		this.returnObj = returnObj;
		
		if(returnObj != null && context != null) {
			context.lock(returnObj, sigId, this, true);
		}
	}

	public InstrReturn(Context context, LiteralPool literalPool, Node node,
			References references, String sigId) {
		super(context,literalPool,node,references,sigId);

		if(node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();
			Node n = nnm.getNamedItem(ATTR_RETURN_OBJ);		
			if(n != null) {
				returnObj = n.getNodeValue();			
				// Maps the XML spelling NULL to lowercase "null", the form that implementation and
				// setReturnObj test for.
				if(returnObj.equals("NULL")) returnObj = "null";
				//lock
				context.lock(returnObj,sigId,this,true);
			}
		}
		// A literal child holds the literal index of an element return object.
		NodeList nl = node.getChildNodes();
		for(int i=0;i<nl.getLength();i++) {
			if(nl.item(i).getNodeName().equals("literal")) literalPool.setLiteral(nl.item(i));
		}
	}

	/**
	 * Bare return of null; no lock is taken here, just as setReturnObj never locks "null".
	 */
	public InstrReturn(Context context, LiteralPool lp , String sigId) {
		super(context,lp,sigId);
		returnObj = "null";
	}

	/**
	 * Unlocks before reassigning because the old name is reachable only through the field; passing
	 * the same name unlocks it and then locks it again.
	 */
	public void setReturnObj(String returnObj) {
		//unlock old
		if(this.returnObj != null && !this.returnObj.equals("null")) {
			context.lock(this.returnObj, sigId, this, false);
		}
		//set new
		this.returnObj = returnObj;
		//lock new
		if(returnObj != null && !this.returnObj.equals("null")) {
			context.lock(returnObj, sigId, this, true);
		}
	}

	public String getReturnObj() {
		return returnObj;
	}

	/**Implementation of instruction*/
	protected void implementation(ClassManager cm, LiteralPool literalPool,
			Hashtable<String,ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig,
			Counter line) throws ExecutionException {
		// A named variable missing from the table makes context.get return null, which is stored
		// as NULL. An element is read through its array's get.
		if(returnObj != null) {
			// Here context is the Hashtable parameter, which shadows the Context field used for
			// locking.
			if(returnObj.equals("null")) context.put("__RETURN_VALUE__", ObjectInstance.NULL);
			else if(Context.getIndex(returnObj) != null)
				context.put("__RETURN_VALUE__", getElement(this, returnObj, literalPool, context, object, method, methodSig, line));
			else {
				ObjectInstance value = context.get(returnObj);
				context.put("__RETURN_VALUE__", value != null ? value : ObjectInstance.NULL);
			}
		}
		else { //no return object -> null, unless a value is already set
			if(!context.containsKey("__RETURN_VALUE__")) context.put("__RETURN_VALUE__", ObjectInstance.NULL);
		}	 
	}

	public void deleteInstruction() {
		if(returnObj != null && context != null)
			context.lock(returnObj,sigId,this,false);
	}

	public Instruction getCopy() {
		return getCopy(context, literalPool, sigId, listeners);
	}

	public Instruction getCopy(Context context, LiteralPool literalPool,String sigId, Vector<ExecutionBreakListener> listeners) {
		// The flag constructor locks returnObj again under the given context and sigId, so the
		// copy holds its own lock.
		Instruction instr = new InstrReturn(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId, returnObj);
		if(listeners != null)
			instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}

	/**Returns the xml-form of the given instruction.*/
	public Element toXML(Document doc) {
		Element root = super.toXML(doc);
		root.setAttribute("name", ATTR_NAME);
		//save the attributes
		System.out.println("ReturnType -> XML: "+returnObj);
		if(returnObj != null) {
			root.setAttribute(ATTR_RETURN_OBJ, returnObj);
			String idx = Context.getIndex(returnObj);
			// Only a literal index gets a literal child, which the XML constructor reads back
			// through setLiteral.
			if(idx != null && literalPool.isLiteral(idx)) root.appendChild(literalPool.toXML(doc, idx));
		}
		return root;
	}

	public void toJava(String indent, String currInd, StringBuffer code) {
		
		code.append(currInd);
		code.append("return ");
		Context.toJava(literalPool,returnObj,code);
		code.append(";");
	}

	public Object getInstruction(evnovel.hooplu.interpreter.Counter currLine, int line) {
		currLine.increment();
		if(currLine.getValue() == line) return this;
		else return null;
	}

	public int getLineNumber(evnovel.hooplu.interpreter.Counter currLine, Object instr) {
		currLine.increment();
		// Same walk as getInstruction: returns the counter value after this instruction's
		// increment when this is the instruction sought, else -1.
		if(this == instr) return currLine.getValue();
		else return -1;
	}	
}
