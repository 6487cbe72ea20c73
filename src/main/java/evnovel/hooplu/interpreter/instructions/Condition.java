/*
 * Represents a boolean test for an instruction. The test is either a named object whose value must
 * be a BooleanWrapper, or the result of calling a method with named parameters on that object. A
 * Condition can be built from a condition XML element, from explicit names, or by copying another
 * one. Constructors and setters lock the object name and parameter names in the Context, and lock
 * the resolved method signature in the ClassManager, under sigId and the owning instruction.
 * deleteCondition releases those locks when lock is set. eval resolves the names at run time
 * against the literal pool and the variable table, and toXML and toJava write the condition back
 * out.
 */
package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.References;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.libs.std.BooleanWrapper;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Condition {
	/**
	 * Element and attribute names shared by the XML constructor and toXML, so that a written
	 * condition can be read back.
	 */
	public static final String ATTR_OBJECT = "object";
	public static final String ATTR_METHOD = "method";
	public static final String TAG_PARAMETER = "parameter";
	public static final String TAG_CONDION = "condition";
	
	String object;
	String method;
	MethodDef.Signature methodSignature;
	String[] params;
	Context context;
	LiteralPool literalPool;
	String sigId;
	Instruction instr;
	/**
	 * Only the seven-argument constructor can clear this, and it is used by getUnlockedCopy;
	 * deleteCondition consults it to decide whether anything must be released.
	 */
	boolean lock = true;
	
	/**
	 * Parses a condition element: object, method and id attributes, then literal and parameter
	 * children. The method signature is not resolved here and stays null until setMethodSignature
	 * is called, possibly through the reference registered under the id.
	 */
	public Condition(Context context, String sigId, Instruction instr, LiteralPool literalPool,Node node, References references) {
		this.context = context;
		this.literalPool = literalPool;
		this.sigId = sigId;
		this.instr = instr;
		if (node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();
			Node n = nnm.getNamedItem(Condition.ATTR_OBJECT);
			if (n!=null) {
				object = n.getNodeValue();
				// "NULL" in the XML is normalised to "null", the spelling that eval and
				// appendVarRefs test for.
				if (object.equals("NULL")) object = "null";
				context.lock(object,this.sigId,instr,true);
			}
			n = nnm.getNamedItem(Condition.ATTR_METHOD);
			if (n!=null) {
				method = n.getNodeValue();
			}
			n = nnm.getNamedItem("id");
			if (n!=null) {
				references.addRef(this,n.getNodeValue());
			} else {
				method=null;
			}
		}
		NodeList nl = node.getChildNodes();
		Vector<String> ps = new Vector<String>();
		for (int i=0;i<nl.getLength();i++) {
			Node n = nl.item(i);
			if (n.getNodeName().equals("literal")) {
				// Literal definitions embedded by toXML are registered in the pool so that
				// parameter and index names can refer to them.
				literalPool.setLiteral(n); 
			} else if (n.getNodeName().equals(Condition.TAG_PARAMETER)) {
				String p = n.getTextContent();
				if (p.equals("NULL") ) p="null";
				ps.add(p);
			}
		}
		params = new String[ps.size()];
		ps.toArray(params);
		// A parameter list only has meaning alongside a method, so with no method nothing is kept
		// and nothing is locked.
		if (method==null) params=null;
		if (params!=null) for (int i=0;i<params.length;i++) context.lock(params[i],this.sigId,instr,true);
	}
	
	/**
	 * Copy constructor: takes the resolved signature as given and locks what it refers to, as
	 * deleteCondition on the copy releases it again.
	 */
	public Condition(Context context,String sigId,Instruction instr,String object,String method,MethodDef.Signature methodSignature,String[] params) {
		this.object = object;
		this.method = method;
		this.methodSignature = methodSignature;
		this.params = params;
		this.context = context;
		this.literalPool = context.getClassManager().getLiteralPool();
		this.sigId = sigId;
		this.instr = instr;
		context.lock(object,sigId,instr,true);
		if (params!=null) for (int i=0;i<params.length;i++) context.lock(params[i],sigId,instr,true);
		if (methodSignature!=null) context.getClassManager().lockMethod(instr.getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
	}
	
	public Condition(Context context,String sigId,Instruction instr,String object,String method,String[] params) {
		this(context,sigId,instr,object,method,params,true);
	}
	
	/**
	 * Resolves the method signature itself. Each parameter gets a VarDecl typed from the literal
	 * pool when it names a literal, or from the Context otherwise, and the object's method of that
	 * name is matched against those types. With lock false the signature is still resolved, but
	 * nothing is locked.
	 */
	public Condition(Context context,String sigId,Instruction instr,String object,String method,String[] params,boolean lock) {
		this.object = object;
		this.method = method;
		this.params = params;
		this.context = context;
		this.literalPool = context.getClassManager().getLiteralPool();
		this.sigId = sigId;
		this.instr = instr;
		this.lock = lock;
		// Without lock, neither the object nor the parameters are locked.
		if (lock) context.lock(object,sigId,instr,true);
		if (params!=null) {
			VarDecl[] vds = new VarDecl[params.length];
			for (int i=0;i<vds.length;i++) {
				if (lock) context.lock(params[i],sigId,instr,true);
				if (literalPool.isLiteral(params[i])) {
					vds[i] = new VarDecl(params[i],literalPool.idToType(params[i]));
				} else {
					vds[i] = new VarDecl(params[i],context.getType(params[i]));
				}
			}
			String o = Context.getObject(object);
			String type = context.getType(o);
			System.out.println("Condition: o="+o+" type="+type);
			// methods on array elements are resolved against the element type
			if (VarDecl.isArrayType(type)) {
				type = VarDecl.arrayType(type);
			}
			// Looks the class up by the object's declared type and chooses the overload whose
			// parameter types fit the vds array.
			methodSignature = context.getClassManager().getClassDef(type).getMethod(method).getSignature(vds);
			if (lock) context.getClassManager().lockMethod(instr.getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
		}
		
	}
	
	/**
	 * Object-only test: only the object name is locked, and method, signature and params stay
	 * null.
	 */
	public Condition(Context c, String sigId, Instruction instr,String object) {
		this.object = object;
		c.lock(object,sigId,instr,true);
		method = null;
		methodSignature = null;
		params = null;
		this.context = c;
		this.sigId = sigId;
		this.instr = instr;
		this.literalPool = c.getClassManager().getLiteralPool();
	}

	/**
	 * Empty condition; nothing is locked, so the object, method, signature and params must be
	 * filled in through the setters.
	 */
	public Condition(Context c, String sigId, Instruction instr) {
		object = null;
		method = null;
		methodSignature = null;
		params = null;
		this.context = c;
		this.sigId = sigId;
		this.instr = instr;
		this.literalPool = c.getClassManager().getLiteralPool();
	}
	
	/**
	 * Moves the lock from the old name to the new one, so that each referenced name holds exactly
	 * one lock from this condition.
	 */
	public void setObject(String obj) {
		if (object !=null) {
			context.lock(object, sigId ,instr, false);
		}
		object = obj;
		if (object !=null) {
			context.lock(object, sigId ,instr, true);
		}
	}
	
	public String getObject() {
		return object;
	}
	
	/**
	 * Touches no locks and does not re-resolve the signature, so callers must also call
	 * setMethodSignature.
	 */
	public void setMethod(String m) {
		method = m;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethodSignature(MethodDef.Signature s) {
		if (methodSignature !=null) {
			context.getClassManager().lockMethod(instr.getOwnerClassName(), methodSignature.getId(), ClassManager.UNLOCK);
		}
		methodSignature = s;
		if (methodSignature !=null) {
			context.getClassManager().lockMethod(instr.getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
		}
	}
	
	public MethodDef.Signature getMethodSignature() {
		return 	methodSignature;
	}
	
	/**
	 * Unlocks every old parameter before locking the new array, mirroring setObject.
	 */
	public void setParamters(String[] params) {
		if (this.params !=null) {
			for(int i=0;i<this.params.length;i++) {
				context.lock(this.params[i], sigId ,instr, false);
			}
		}
		this.params = params;
		if (this.params !=null) {
			for(int i=0;i<this.params.length;i++) {
				context.lock(this.params[i], sigId ,instr, true);
			}
		}
	}
	
	public String[] getParameters() {
		return params;
	}
	
	/**
	 * The Hashtable parameter shadows the field: it holds the run-time variables, while
	 * this.context, the declaration Context, is used only for the array check. A missing object,
	 * or a missing or NULL array element, raises NO_SUCH_OBJECT, and a non-boolean result raises
	 * WRONG_TYPE.
	 */
	public boolean eval(LiteralPool literalPool, Hashtable<String,ObjectInstance> context, ObjectInstance obj, String m, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
		String objName = this.object;
		String idx = null;
		if (this.context.isArray(objName)) {
			idx = Context.getIndex(objName);
			objName = Context.getObject(objName);
		}
		// A name is resolved first as a literal and otherwise as a variable, so a literal id takes
		// precedence over a variable of the same name.
		ObjectInstance oi = literalPool.isLiteral(objName)? literalPool.idToObject(objName,line):context.get(objName);
		if (oi == null || oi == ObjectInstance.NULL) {
			
			throw new ExecutionException(this, obj, m, methodSig, line.getValue(), ExecutionException.NO_SUCH_OBJECT);
		}
		if (idx !=null) {
			ObjectInstance idxOi = literalPool.isLiteral(idx)? literalPool.idToObject(idx,line):context.get(idx);
			if (idxOi == null || idxOi == ObjectInstance.NULL) {
				throw new ExecutionException(this, obj, m, methodSig, line.getValue(), ExecutionException.NO_SUCH_OBJECT);
			}
			// For an array element the array instance is asked for its "get" method with the
			// resolved index object.
			oi = oi.executeMethod("get", new ObjectInstance[] { idxOi });
		}
		if (oi == null || oi == ObjectInstance.NULL) {
			throw new ExecutionException(this, obj, m, methodSig, line.getValue(), ExecutionException.NO_SUCH_OBJECT);	
		}
		// without a method call the object itself is the condition value
		ObjectInstance result = oi;
		// The method is called only when both a method and a parameter list are present; an
		// object-only condition must itself hold a BooleanWrapper.
		if (this.method !=null && params!=null) {
			ObjectInstance[] ps = new ObjectInstance[params.length];
			for(int i=0;i<params.length;i++) {
				String p = params[i];
				// idx is reused here for each parameter's index; parameters with an index are
				// fetched through Instruction.getElement.
				idx = Context.getIndex(p);
				if (idx!=null) {
					ps[i] = Instruction.getElement(this, p, literalPool, context, obj, m, methodSig, line);
				} else if (p.equals("null")) {
					ps[i] = ObjectInstance.NULL;
				} else {
					ps[i] = literalPool.isLiteral(p)? literalPool.idToObject(p, line) : context.get(p);
				}
				if (ps[i] == null) {
					throw new ExecutionException(this, obj, m, methodSig, line.getValue(), ExecutionException.NO_SUCH_OBJECT);
				}
			}
			try {
				result = oi.executeMethod(this.method, ps);
			}  catch(ExecutionException e) {
				e.printStackTrace();
				throw e;
			}
			// Runs after the call, so the running method's variables reflect any changes made by
			// the called method.
			oi.updateContext(obj,context,methodSig);
		}
		if (!(result instanceof BooleanWrapper)) {
			throw new ExecutionException(this, obj, m, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
		}
			return ((BooleanWrapper)result).getValue();

	}
	
	/**
	 * Releases exactly the locks the constructors took, then clears all references, so a later
	 * toXML or eval on this condition will not find its parts.
	 */
	public void deleteCondition() {
		System.out.println("Delete Condition: "+object+"."+method+" -> "+(context !=null));
		if (lock) {
			context.lock(object,sigId,instr,false);
			if (methodSignature !=null) {
				context.getClassManager().lockMethod(instr.getOwnerClassName(), methodSignature.getId(), ClassManager.UNLOCK);
			}
			if (params!=null) {
				for(int i=0;i<params.length;i++) context.lock(params[i],sigId,instr,false);
			}
		}
		object=null;
		method = null;
		methodSignature = null;
		params = null;
	}
	
	/**
	 * Writes the object attribute and, for an indexed object, the literal used as the index, so
	 * that the XML constructor can register it again.
	 */
	public Element toXML(Document doc) {
		Element root = doc.createElement(Condition.TAG_CONDION);
		root.setAttribute(Condition.ATTR_OBJECT,object);
		String idx = Context.getIndex(object);
		if (idx!=null && literalPool.isLiteral(idx)) {
			root.appendChild(literalPool.toXML(doc,idx));
		}
		if (this.method !=null && params!=null) {
			root.setAttribute(Condition.ATTR_METHOD, method);
			// Reads the id from methodSignature, so the signature must already be resolved
			// whenever both a method and params are set.
			root.setAttribute("id", methodSignature.getId());
			for(int i=0;i<params.length;i++) {
				idx = Context.getIndex(params[i]);
				if (literalPool.isLiteral(params[i])) {
					root.appendChild(literalPool.toXML(doc, params[i]));
				}
				else if (idx!=null && literalPool.isLiteral(idx)) {
					root.appendChild(literalPool.toXML(doc, idx));
				}
			}
			// Parameter elements come after all literal definitions, in parameter order, which is
			// the order the XML constructor rebuilds params in.
			for(int i=0;i<params.length;i++) {
				Element p = doc.createElement(Condition.TAG_PARAMETER);
				p.setTextContent(params[i]);
				root.appendChild(p);
			}
		}
		return root;
	}
	
	/**
	 * Emits the object expression and, only if a signature is resolved, ".method(" followed by the
	 * comma-separated parameters and ")".
	 */
	public void toJava(StringBuffer code) {
		Context.toJava(literalPool, object, code);
		if (methodSignature !=null) {
			code.append(".");
			code.append(method);
			code.append("(");
			for(int i=0;i<params.length;i++) {
				if (i>0) code.append(",");
				Context.toJava(literalPool, params[i], code);
			}
			code.append(")");
		}
	}
	
	/**
	 * Shares the same context, signature and parameter array and takes its own locks on them.
	 */
	public Condition getCopy() {
		return new Condition(context,sigId,instr,object,method,methodSignature,params);
	}
	
	/**
	 * Re-resolves the signature against the given context through the lock-taking constructor,
	 * rather than reusing this one's signature.
	 */
	public Condition getCopy(Context context, String sigId,Instruction instr) {
		return new Condition(context,sigId,instr,object,method,params);
	}
	
	/**
	 * Neither object, parameters nor method are locked, and deletion releases nothing.
	 */
	public Condition getUnlockedCopy() {
		return new Condition(context,sigId,instr,object,method,params,false);
	}
	
	/**
	 * A condition never counts as a line of its own, so a line number never selects it.
	 */
	public Object getInstruction(Counter currLine, int line) {
		return null;
	}
	
	/**
	 * The counter is not advanced, so a condition reports the line of the instruction that
	 * contains it.
	 */
	public int getLineNumber(Counter currLine, Object instr) {
		if (this==instr) return currLine.getValue();
		return -1;
	}
	
	public void appendVarRefs(Vector<VarDecl> varRefs) {
		if (this.object.equals("this")) {
			varRefs.add(new VarDecl("@",instr.getOwnerClassName()));
		} else if (this.object.equals("super")) {
			varRefs.add(new VarDecl("@S",instr.getOwnerClassName()));
		} else if (!this.object.equals("null")) {
			String objF = this.object;
			String idxF = Context.getIndex(this.object);
			if (idxF!=null) {
				objF = Context.getObject(this.object);
				if (!literalPool.isLiteral(idxF)) varRefs.add(new VarDecl(idxF,context.getType(idxF)));
			}
			varRefs.add(new VarDecl(objF,context.getType(objF)));
		}
		if (params!=null) {
			for(int i=0;i<params.length;i++) {
				if (!literalPool.isLiteral(params[i])) {
					if (params[i].equals("this")) {
						varRefs.add(new VarDecl("@",instr.getOwnerClassName()));
					}
					else if (params[i].equals("super")) {
						varRefs.add(new VarDecl("@S",instr.getOwnerClassName()));
					}
					else if (!params[i].equals("null")) {
						String obj = params[i];
						String idx = Context.getIndex(params[i]);
						if (idx!=null) {
							obj = Context.getObject(params[i]);
							if (!literalPool.isLiteral(idx)) varRefs.add(new VarDecl(idx,context.getType(idx)));
						}
						varRefs.add(new VarDecl(obj,context.getType(obj)));
					}
				}
			}
		}
	}
	
	public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs) {
		if (methodSignature != null) {
			String sigId = methodSignature.getId();
			// For "this" or "super" the class part before the first '.' is replaced, so an id such
			// as X.m(int) becomes @.m(int) or @S.m(int).
			if (this.object.equals("this")) {
				sigId = "@"+sigId.substring(sigId.indexOf('.'));
			} else if (this.object.equals("super")) {
				sigId = "@S"+sigId.substring(sigId.indexOf('.'));
			}
			InstructionClipboard.MethodSignature ms = InstructionClipboard.createMethodSignature(sigId, methodSignature.getReturnType());
			VarDecl[] ps = methodSignature.getParams();
			for (int i = 0; i < ps.length; i++) {
				ms.addParameterType(ps[i].getVarType());
				
			}
			methRefs.add(ms);
		}
	}

}
