package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.ClassDef;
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
import evnovel.hooplu.interpreter.SubContext;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.libs.std.BooleanWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *	Class implements the Java for-loop.
 *	
 */
public class InstrLoopFor extends Instruction {
	/* Instruction unique name */
	public final static String ATTR_NAME = "for";
	/* Constructor creating the iteration counter tag */
	static final String TAG_CONSTRUCTOR = "constructor";
	/* Name of the iteration counter attribute */
	static final String ATTR_VAR = "variable";
	/* Loop terminating condition */
	static final String TAG_COND = "condition";
	/* Loop counter tag */
	static final String TAG_COUNTER = "counter";
	/* Subtag defining parameter of the constructor, condition and counter methods */
	static final String TAG_PARAMETER = "parameter";
	/* Name of the condition and counter methods */
	static final String TAG_METHOD = "method";
	/* ID of the condition and counter methods */
	static final String ATTR_ID = "id";
	/* Attribute naming a method */
	static final String ATTR_METHOD = "method";
	/* Attribute naming an object */
	static final String ATTR_OBJECT = "object";
	/* Main loop block tag */
	static final String TAG_BLOCK = "for-body";
	
	/**
	 * Name of the iteration counter variable.
	 */
	String var;
	/**
	 * Name of the condition method returning a Boolean wrapper.	
	 */
	String condMethod;
	/**
	 * Signature of the condition method.
	 */
	MethodDef.Signature condSig;
	/**
	 * Name of the loop counter method returning an Integer
	 */
	String counterMethod;
	/**
	 * Signature of the loop counter method.
	 */
	MethodDef.Signature counterSig;
	/**
	 * Constructor parameters.
	 */
	String[] constrParams;
	/**
	 * Parameters of the condition method.
	 */
	String[] condParams;
	/**
	 * Parameters of the loop counter method.
	 */
	String[] counterParams;
	/**
	 * Loop block.
	 */
	InstrBlock forBlock;
	/**
	 * Whether the instruction locks its variable, methods and parameters.
	 */
	boolean locked = true;
	
	/**
	 * Protected constructor returning a copy of the instruction.
	 * @param newThread New thread.
	 * @param var Name of the iteration counter variable.
	 * @param constrParams Constructor parameters.
	 * @param condMethod Name of the condition method returning a Boolean wrapper.	
	 * @param condSig Signature of the condition method.
	 * @param condParams Parameters of the condition method.
	 * @param counterMethod Name of the loop counter method returning an Integer
	 * @param counterSig Signature of the loop counter method.
	 * @param counterParams Parameters of the loop counter method.
	 * @param forBlock Loop block.
	 * @param context Instruction context.
	 * @param literalPool Pool of literals of the instruction.
	 * @param sigId Signature ID of the instruction.
	 * @param locked Whether the copy locks its variable, methods and parameters.
	 */
	protected InstrLoopFor(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, String var, 
			String[] constrParams, String condMethod, MethodDef.Signature condSig, String[] condParams, 
			String counterMethod, MethodDef.Signature counterSig, String[] counterParams, InstrBlock forBlock, Context context, LiteralPool literalPool, String sigId,
			boolean locked) {
		super(breakPoint, active, debugMode, newThread, stoppExecution, new SubContext(context), literalPool, sigId);
		this.locked = locked;
		this.var = var;
		this.constrParams = constrParams;
		this.condMethod = condMethod;
		this.condSig = condSig;
		this.condParams = condParams;
		this.counterMethod = counterMethod;
		this.counterSig = counterSig;
		this.counterParams = counterParams;
		
		// Only a locked copy registers the counter variable and locks its parameters and both
		// methods, so that they cannot be renamed or removed while this instruction refers to
		// them. Unlocked copies touch no locks.
		if(locked) {
			((SubContext)this.context).addLocVariable(new VarDecl(var, "Integer"), sigId);
			if(constrParams != null)
				for(int i=0;i<constrParams.length;i++) 
					context.lock(constrParams[i], sigId, this, true);
			// This assumes condSig and counterSig are not null whenever the copy is locked.
			context.getClassManager().lockMethod(getOwnerClassName(), condSig.getSignatureId(), ClassManager.LOCK);
			if(condParams != null)
				for(int i=0;i<condParams.length;i++) 
					context.lock(condParams[i], sigId, this, true);
			context.getClassManager().lockMethod(getOwnerClassName(), counterSig.getSignatureId(), ClassManager.LOCK);
			if(counterParams != null)
				for(int i=0;i<counterParams.length;i++) 
					context.lock(counterParams[i], sigId, this, true);
		}
		// A locked copy also locks everything in its block, in this loop's context once the counter
		// variable is declared there. An unlocked copy leaves the block unlocked as well.
		this.forBlock = locked ? forBlock.getCopy(this) : forBlock.getUnlockedCopy();
	}
	
	/**
	 * Creates for-loop from XML document.
	 * @param context Instruction context.
	 * @param literalPool The literal pool.
	 * @param node Node containing the for-loop.
	 * @param references List of XML references accumulated by the editor.
	 * @param sigId The signature ID of the owner method of the instruction.
	 */
	public InstrLoopFor(Context context, LiteralPool literalPool, Node node, References references, String sigId) {
		super(new SubContext(context), literalPool, node, references, sigId);
		Node n, nn;
		
		/* Get name of an iteration counter variable */
		if(node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();
			n = nnm.getNamedItem(ATTR_VAR);
			if(n != null) {
				var = n.getNodeValue();
				((SubContext)this.context).addLocVariable(new VarDecl(var, "Integer"), sigId);
			}
		}
		NodeList nl = node.getChildNodes();
		for(int i=0;i<nl.getLength();i++) {
			n = nl.item(i);
			if(n.getNodeName().equals(TAG_COND)) {
				if(n.hasAttributes()) {
					NamedNodeMap nnm = n.getAttributes();
					nn = nnm.getNamedItem(TAG_METHOD);
					if(nn != null)
						condMethod = nn.getNodeValue();
					nn = nnm.getNamedItem(ATTR_ID);
					if(nn != null) {
						String id = nn.getNodeValue();
						// The method id is handed to the editor's references. The signature is not
						// set here; it is expected to be filled in later through those references.
						references.addRef(this, id);
					}
				}
				Vector<String> ps = new Vector<String>();	
				NodeList nnl = n.getChildNodes();		// Cycle through the condition parameters
				for(int j=0;j<nnl.getLength();j++) {
					nn = nnl.item(j);
					if(nn.getNodeName().equals("literal"))
						literalPool.setLiteral(nn);
					else if(nn.getNodeName().equals(TAG_PARAMETER)) {
						String p = nn.getTextContent();
						// The XML stores a null argument as "NULL". It is turned into the "null"
						// form used everywhere else in this class.
						if(p.equals("NULL"))
							p = "null";
						ps.add(p);
						// Every parameter read from the XML is locked at once in the outer
						// context, not in this instruction's sub-context.
						context.lock(p, sigId, this, true);
					}
				}
				condParams = new String[ps.size()];
				ps.toArray(condParams);
			}
			else if(n.getNodeName().equals(TAG_COUNTER)) {
				if(n.hasAttributes()) {
					NamedNodeMap nnm = n.getAttributes();
					nn = nnm.getNamedItem(TAG_METHOD);
					if(nn != null)
						counterMethod = nn.getNodeValue();
					nn = nnm.getNamedItem(ATTR_ID);
					if(nn != null) {
						String id = nn.getNodeValue();
						references.addRef(this, id);
					}
				}
				Vector<String> ps = new Vector<String>();	
				NodeList nnl = n.getChildNodes();		// Cycle through the counter parameters
				for(int j=0;j<nnl.getLength();j++) {
					nn = nnl.item(j);
					if(nn.getNodeName().equals("literal"))
						literalPool.setLiteral(nn);
					else if(nn.getNodeName().equals(TAG_PARAMETER)) {
						String p = nn.getTextContent();
						if(p.equals("NULL"))
							p = "null";
						ps.add(p);
						context.lock(p, sigId, this, true);
					}
				}
				counterParams = new String[ps.size()];
				ps.toArray(counterParams);
			}
			else if(n.getNodeName().equals(TAG_CONSTRUCTOR)) {
				Vector<String> ps = new Vector<String>();	
				NodeList nnl = n.getChildNodes();		// Cycle through the constructor parameters
				for(int j=0;j<nnl.getLength();j++) {
					nn = nnl.item(j);
					if(nn.getNodeName().equals("literal"))
						literalPool.setLiteral(nn);
					else if(nn.getNodeName().equals(TAG_PARAMETER)) {
						String p = nn.getTextContent();
						if(p.equals("NULL"))
							p = "null";
						ps.add(p);
						context.lock(p, sigId, this, true);
					}
				}
				constrParams = new String[ps.size()];
				ps.toArray(constrParams);
			}
			else if(n.getNodeName().equals(TAG_BLOCK)) {
				// The block is built in this instruction's sub-context, so the counter variable
				// added above is visible inside it.
				forBlock = new InstrBlock(this.context, literalPool, n, references, sigId);
				forBlock.owner = this;
			}
		}
	}
	
	/**
	 * Constructs the object with default values and creates the 
	 * minimal working for-loop.
	 * @param literalPool The literal pool.
	 * @param context Instruction context.
	 * @param sigId Signature ID of the method holding the instruction.
	 */
	public InstrLoopFor(Context context, LiteralPool literalPool, String sigId) {
		super(new SubContext(context), literalPool, sigId);
		forBlock = new InstrBlock(this);
		
		/* Select a unique name of the counter variable */
		Enumeration<String> objs = context.getObjects("Integer");
		Hashtable<String,String> ints = new Hashtable<String,String>();
		while(objs.hasMoreElements()) 
			ints.put(objs.nextElement(), "");
		var = "i";
		while(ints.containsKey(var))
			var += "i";
		((SubContext)this.context).addLocVariable(new VarDecl(var, "Integer"), sigId);
		constrParams = new String[0];
		
		/* Create the Boolean interval condition method call */
		ClassDef cd = context.getClassManager().getClassDef("Integer");
		Enumeration<MethodDef> mds = cd.getMethods();
		condMethod = null;
		condSig = null;
		// The first Integer method whose first signature returns Boolean becomes the condition
		// method. If there is none, condSig stays null and condParams is never created.
		while(mds.hasMoreElements() && (condMethod == null)) {
			MethodDef md = mds.nextElement();
			if((md.getFirstSignature().getReturnType() == null) || !md.getFirstSignature().getReturnType().equals("Boolean"))
				continue;
			condMethod = md.getName();
			condSig = md.getFirstSignature();
		}
		if(condSig != null) {
			VarDecl[] vds = condSig.getParams();
			condParams = new String[vds.length];
			// All arguments start as "null", so a fresh loop is complete in shape but needs its
			// arguments edited before it can run.
			for(int i=0;i<vds.length;i++) 
				condParams[i] = "null";
		}
		
		/* Create the counter method for incrementing the iteration counter */
		mds = cd.getMethods();
		counterMethod = null;
		counterSig = null;
		// The first Integer method returning Integer becomes the counter method. The order depends
		// on the enumeration that getMethods returns.
		while(mds.hasMoreElements() && (counterMethod == null)) {
			MethodDef md = mds.nextElement();
			if((md.getFirstSignature().getReturnType() == null) || !md.getFirstSignature().getReturnType().equals("Integer"))
				continue;
			counterMethod = md.getName();
			counterSig = md.getFirstSignature();
		}
		if(counterSig != null) {
			VarDecl[] vds = counterSig.getParams();
			counterParams = new String[vds.length];
			for(int i=0;i<vds.length;i++) 
				counterParams[i] = "null";
		}
	}
	
	/**
	 * Gets the loop block.
	 * @return The loop block.
	 */
	public InstrBlock getBlock() {
		return forBlock;
	}
	
	/**
	 * Sets the loop block.
	 * @param b New loop block.
	 */
	public void setBlock(InstrBlock b) {
		forBlock = b;
	}
	
	/**
	 * Removes the loop block.
	 */
	public void removeBlock() {
		forBlock.deleteBlock();
		forBlock = null;
	}
	
	/**
	 * Sets name of the iteration counter variable, a new 
	 * context variable is added, the former is removed. 
	 * The new variable name must not be locked.
	 * @param v New name of the iteration counter variable.
	 * @return The name was defined successfully.
	 */
	public boolean setVarName(String v) {
		// The name is refused while it is locked in the sub-context, which keeps other
		// instructions' references to it valid. On refusal the old variable stays in place.
		if(((SubContext)context).isLocVariableLocked(v))
			return false;
		if(var != null)
			((SubContext)context).removeLocVariable(var, sigId);
		var = v;
		if(var != null)
			((SubContext)context).addLocVariable(new VarDecl(var, "Integer"), sigId);
		return true;
	}
	
	/**
	 * Gets name of the iteration counter variable.
	 * @return Name of the iteration counter variable.
	 */
	public String getVarName() {
		return var;
	}
	
	/**
	 * Sets new parameters of the constructor.
	 * @param ps New parameters of the constructor.
	 */
	public void setConstrParam(String[] ps) {
		// The old parameters are unlocked before the new ones are locked. A name kept in both
		// arrays ends up locked again.
		if(constrParams != null)
			for(int i=0;i<constrParams.length;i++) 
				context.lock(constrParams[i], sigId, this, false);
		constrParams = ps;
		if(constrParams != null)
			for(int i=0;i<constrParams.length;i++) 
				context.lock(constrParams[i], sigId, this, true);
	}
	
	/**
	 * Gets parameters of the constructor.
	 * @return Parameters of the constructor.
	 */
	public String[] getConstrParam() {
		return constrParams;
	}
	
	/**
	 * Sets new condition method.
	 * @param m Name of the condition method.
	 * @param s Signature of the condition method. The parameters of the 
	 * condition method are set to {@code null} values.
	 */
	public void setCondMethod(String m, MethodDef.Signature s) {
		setCondMethod(m, s, true);
	}
	
	/**
	 * Sets new condition method.
	 * @param m Name of the condition method.
	 * @param s Signature of the condition method.
	 * @param resetParams Set the parameters of the method to {@code null} values.
	 */
	public void setCondMethod(String m, MethodDef.Signature s, boolean resetParams) {
		condMethod = m;
		condSig = s;
		if(resetParams) {
			// This requires condParams to be non-null. Old argument locks are released before the
			// array is replaced by one "null" entry for each parameter of the new signature.
			for(int i=0;i<condParams.length;i++) 
				context.lock(condParams[i], sigId, this, false);
			condParams = new String[s.getParams().length];
			for(int i=0;i<condParams.length;i++) 
				condParams[i] = "null";
		}
	}
	
	/**
	 * Gets signature of the condition method.
	 * @return Signature of the condition method.
	 */
	public MethodDef.Signature getCondSignature() {
		return condSig;
	}
	
	/**
	 * Gets name of the condition method.
	 * @return Name of the condition method.
	 */
	public String getCondMethod() {
		return condMethod;
	}
	
	/**
	 * Sets parameters of the condition method.
	 * @param ps New parameters of the condition method.
	 */
	public void setCondParam(String[] ps) {
		if(condParams != null)
			for(int i=0;i<condParams.length;i++) 
				context.lock(condParams[i], sigId, this, false);
		condParams = ps;
		if(condParams != null)
			for(int i=0;i<condParams.length;i++) 
				context.lock(condParams[i], sigId, this, true);
	}
	
	/**
	 * Gets parameters of the condition method.
	 * @return Parameters of the condition method.
	 */
	public String[] getCondParam() {
		return condParams;
	}
	
	/**
	 * Sets new counter method.
	 * @param m Name of the loop counter method.
	 * @param s Signature of the loop counter method. The parameters of the counter 
	 * method are set to {@code null} values.
	 */
	public void setCounterMethod(String m, MethodDef.Signature s) {
		setCounterMethod(m, s, true);
	}
	
	/**
	 * Sets new counter method.
	 * @param m Name of the loop counter method.
	 * @param s Signature of the loop counter method.
	 * @param resetParameters Set the parameters of the method to {@code null} 
	 * values.
	 */
	public void setCounterMethod(String m, MethodDef.Signature s, boolean resetParameters) {
		counterMethod = m;
		counterSig = s;
		if(resetParameters) {
			// This requires counterParams to be non-null. Old locks are released, and the new
			// array follows the parameter count of the new signature.
			for(int i=0;i<counterParams.length;i++) 
				context.lock(counterParams[i], sigId, this, false);
			counterParams = new String[s.getParams().length];
			for(int i=0;i<counterParams.length;i++) 
				counterParams[i] = "null";
		}
	}
	
	/**
	 * Gets name of the counter method.
	 * @return Name of the counter method.
	 */
	public String getCounterMethod() {
		return counterMethod;
	}
	
	/**
	 * Gets signature of the loop counter method.
	 * @return Signature of the loop counter method.
	 */
	public MethodDef.Signature getCounterSignature() {
		return counterSig;
	}
	
	/**
	 * Sets parameters of the counter method.
	 * @param ps Parameters of the loop counter method.
	 */
	public void setCounterParam(String[] ps) {
		if(counterParams != null)
			for(int i=0;i<counterParams.length;i++) 
				context.lock(counterParams[i], sigId, this, false);
		counterParams = ps;
		if(counterParams != null)
			for(int i=0;i<counterParams.length;i++) 
				context.lock(counterParams[i], sigId, this, true);
	}
	
	/**
	 * Gets parameters of the counter method.
	 * @return Parameters of the counter method.
	 */
	public String[] getCounterParam() {
		return counterParams;
	}
	
	@Override
	protected void implementation(ClassManager cm, LiteralPool literalPool, Hashtable<String,ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
		ObjectInstance[] constrArgs = new ObjectInstance[constrParams.length];
		String p, idx;
		
		/* Construct the iteration counter object */
		for(int i=0;i<constrParams.length;i++) {
			p = constrParams[i];
			idx = Context.getIndex(p);
			// An indexed parameter is resolved by calling "get" on the container object. The index
			// may be a literal or a context variable.
			if(idx != null) {
				constrArgs[i] = getElement(this, p, literalPool, context, object, method, methodSig, line);
			}
			else if(literalPool.isLiteral(p))
				constrArgs[i] = literalPool.idToObject(p, line);
			else
				constrArgs[i] = context.get(p);
			// The literal "null" takes precedence over any lookup result and becomes the NULL
			// instance, so it never reaches the missing-argument check below.
			if(p.equals("null"))
				constrArgs[i] = ObjectInstance.NULL;
			if(constrArgs[i] == null) {
				System.err.println("--------------------------------------->");
				throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
			}
		}
		/* Create an integer object from the constructor */
		MethodDef.Signature constr = cm.getClassDef("Integer").getConstructors().getSignature(constrArgs);
		if(constr == null) 
			throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.NO_SUCH_METHOD);
		ObjectInstance oi = ObjectInstance.create(cm.getClassDef("Integer"), cm, literalPool, constr.getId(), constrArgs, line);
		if(oi == null)
			throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.UNKNOWN_ERROR);
		
		/* Create the parameters of the interval condition method */
		VarDecl[] pTypes = condSig.getParams();
		// The argument list must fit the stored signature. A mismatch can arise after the
		// signature is replaced with resetParams set to false.
		if(pTypes.length != condParams.length)
			throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
		ObjectInstance[] condArgs = new ObjectInstance[condParams.length];
		for(int i=0;i<condParams.length;i++) {
			p = condParams[i];
			idx = Context.getIndex(p);
			if(idx != null) {
				condArgs[i] = getElement(this, p, literalPool, context, object, method, methodSig, line);
			}
			else if(literalPool.isLiteral(p))
				condArgs[i] = literalPool.idToObject(p, line);
			else
				condArgs[i] = context.get(p);
			if(p.equals("null"))
				condArgs[i] = ObjectInstance.NULL;
			if(condArgs[i] == null) {
				System.err.println("--------------------------------------->");
				throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
			}
			// A NULL argument matches any parameter. Any other argument must have the exact
			// declared type, be a subclass of it, or the parameter must be the generic "<T>".
			if((condArgs[i] != ObjectInstance.NULL) && 
					!condArgs[i].getType().equals(pTypes[i].getVarType()) &&
					!pTypes[i].getVarType().equals("<T>") &&
					!cm.getClassDef(pTypes[i].getVarType()).isSubClass(condArgs[i].getType()))
				throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
		}
		
		/* Create the parameters of the counter method */
		pTypes = counterSig.getParams();
		if(pTypes.length != counterParams.length)
			throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
		ObjectInstance[] counterArgs = new ObjectInstance[counterParams.length];
		for(int i=0;i<counterParams.length;i++) {
			p = counterParams[i];
			idx = Context.getIndex(p);
			if(idx != null) {
				counterArgs[i] = getElement(this, p, literalPool, context, object, method, methodSig, line);
			}
			else if(literalPool.isLiteral(p))
				counterArgs[i] = literalPool.idToObject(p, line);
			else
				counterArgs[i] = context.get(p);
			if(p.equals("null"))
				counterArgs[i] = ObjectInstance.NULL;
			if(counterArgs[i] == null) {
				System.err.println("--------------------------------------->");
				throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
			}
			if((counterArgs[i] != ObjectInstance.NULL) && 
					!counterArgs[i].getType().equals(pTypes[i].getVarType()) &&
					!pTypes[i].getVarType().equals("<T>") &&
					!cm.getClassDef(pTypes[i].getVarType()).isSubClass(counterArgs[i].getType()))
				throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
		}
		
		/* Create and initialize the iteration counter */
		ObjectInstance oiTmp = context.get(var);
		// The counter variable is bound in the shared context for the whole loop, so the block and
		// the condition and counter calls see it under its name; the earlier binding, if any, is
		// saved first and put back once the loop ends.
		context.put(var, oi);
		boolean loop;
		
		try {
			BooleanWrapper bw = (BooleanWrapper)oi.executeMethod(condMethod, condArgs);
			loop = bw.getValue();
		} 
		catch (ExecutionException e) {
			// A negative line number means the error came from inside a method call that has no
			// position in this method, so it is thrown again with this instruction and the current
			// line. Any other error already carries its own line and is passed on unchanged.
			if(e.getLine() < 0) 
				throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
			else throw e;
		}
		
		/* While the condition is true execute the block of instructions */
		while(loop) {
			/* The instruction block of the for loop */
			try {
				forBlock.execute(cm, literalPool, context, object, noAttr, method, methodSig, line);
			} catch (ExecutionException e) {
				if(e.getLine() < 0) 
					throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
				else throw e;
			}
			/* Increment the loop counter */
			oi = context.get(var);
			try {
				oi = oi.executeMethod(counterMethod, counterArgs);
			} catch (ExecutionException e) {
				if(e.getLine() < 0) 
					throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
				else throw e;
			}
			// The counter method returns a new Integer object instead of changing the old one, so
			// its result has to be stored under the variable name before the condition is checked
			// again.
			context.put(var, oi);
			/* Check the terminating condition */
			try {
				BooleanWrapper bw = (BooleanWrapper)oi.executeMethod(condMethod, condArgs);
				loop = bw.getValue();
			} catch (ExecutionException e) {
				if(e.getLine() < 0) 
					throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
				else throw e;
			}
		}
		
		/* Restore the iteration counter */
		if(oiTmp != null)
			context.put(var, oiTmp);
		else context.remove(var);
	}

	@Override
	public Element toXML(Document doc) {
		Element t, e, root = super.toXML(doc);
		root.setAttribute("name", ATTR_NAME);
		root.setAttribute(ATTR_VAR, var);
		
		e = doc.createElement(TAG_CONSTRUCTOR);
		// Literal values are written before the parameter tags, including the literal index of an
		// indexed parameter. On load, the XML constructor puts them back into the literal pool.
		for(int i=0;i<constrParams.length;i++) {
			if(literalPool.isLiteral(constrParams[i]))
				e.appendChild(literalPool.toXML(doc, constrParams[i]));
			else {
				String idx = Context.getIndex(constrParams[i]);
				if((idx != null) && literalPool.isLiteral(idx))
					e.appendChild(literalPool.toXML(doc, idx));
			}
		}
		for(int i=0;i<constrParams.length;i++) { 
			t = doc.createElement(TAG_PARAMETER);
			t.setTextContent(constrParams[i]);
			e.appendChild(t);
		}
		root.appendChild(e);
		
		e = doc.createElement(TAG_COND);
		e.setAttribute(TAG_METHOD, condMethod);
		// The signature id is saved under the same attribute name that the XML constructor passes
		// to the references when the file is read back.
		e.setAttribute(ATTR_ID, condSig.getId());
		for(int i=0;i<condParams.length;i++) {
			if(literalPool.isLiteral(condParams[i]))
				e.appendChild(literalPool.toXML(doc, condParams[i]));
			else {
				String idx = Context.getIndex(condParams[i]);
				if((idx != null) && literalPool.isLiteral(idx))
					e.appendChild(literalPool.toXML(doc, idx));
			}
		}
		for(int i=0;i<condParams.length;i++) { 
			t = doc.createElement(TAG_PARAMETER);
			t.setTextContent(condParams[i]);
			e.appendChild(t);
		}
		root.appendChild(e);
		
		e = doc.createElement(TAG_COUNTER);
		e.setAttribute(TAG_METHOD, counterMethod);
		e.setAttribute(ATTR_ID, counterSig.getId());
		for(int i=0;i<counterParams.length;i++) {
			if(literalPool.isLiteral(counterParams[i]))
				e.appendChild(literalPool.toXML(doc, counterParams[i]));
			else {
				String idx = Context.getIndex(counterParams[i]);
				if((idx != null) && literalPool.isLiteral(idx))
					e.appendChild(literalPool.toXML(doc, idx));
			}
		}
		for(int i=0;i<counterParams.length;i++) { 
			t = doc.createElement(TAG_PARAMETER);
			t.setTextContent(counterParams[i]);
			e.appendChild(t);
		}
		root.appendChild(e);
		root.appendChild(forBlock.toXML(doc, TAG_BLOCK));
		return root;
	}

	@Override
	public Instruction getCopy() {
		return getCopy(context, literalPool, sigId, listeners);
	}

	@Override
	public Instruction getCopy(Context context, LiteralPool literalPool,
			String sigId, Vector<ExecutionBreakListener> listeners) {
		Instruction instr = new InstrLoopFor(breakPoint, active, debugMode, newThread, stoppExecution, var, constrParams, condMethod, condSig, condParams, counterMethod, counterSig, counterParams, forBlock, context, literalPool, sigId, true);
		if(listeners != null) 
			instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}

	@Override
	public Instruction getUnlockedCopy() {
		Instruction instr = new InstrLoopFor(breakPoint, active, debugMode, newThread, stoppExecution, var, constrParams, condMethod, condSig, condParams, counterMethod, counterSig, counterParams, forBlock, context, literalPool, sigId, false);
		if(listeners != null) 
			instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
		return instr;
	}

	@Override
	public void setSignatureId(String sigId) {
		super.setSignatureId(sigId);
		forBlock.setSignatureId(sigId);
	}

	@Override
	public void deleteInstruction() {
		forBlock.deleteBlock();
		// Only a locked instance added the counter variable to the sub-context, so only a locked
		// instance removes it.
		if(locked)
			((SubContext)context).removeLocVariable(var, sigId);
	}

	@Override
	public void toJava(String indent, String currInd, StringBuffer code) {
		// The output is a Java for statement whose test is the condition call and whose update
		// assigns the counter call's result back to the variable.
		code.append(currInd);
		code.append("for(Integer ");
		code.append(var);
		code.append(" = new Integer (");
		String sep = "";
		
		for(int i=0;i<constrParams.length;i++) {
			code.append(sep);
			Context.toJava(literalPool, constrParams[i], code);
			sep = ",";
		}
		
		code.append("); ");
		code.append(var);
		code.append(".");
		code.append(condMethod);
		code.append("(");
		sep = "";
		for(int i=0;i<condParams.length;i++) {
			code.append(sep);
			Context.toJava(literalPool, condParams[i], code);
			sep = ",";
		}
		
		code.append("); ");
		code.append(var);
		code.append(" = ");
		code.append(var);
		code.append(".");
		code.append(counterMethod);
		code.append("(");
		sep = "";
		for(int i=0;i<counterParams.length;i++) {
			code.append(sep);
			Context.toJava(literalPool, counterParams[i], code);
			sep = ",";
		}
		code.append("))");
		
		String nextInd = currInd + indent;
		code.append(currInd);
		code.append("{");
		forBlock.toJava(indent, nextInd, code);
		code.append(currInd);
		code.append("}");
	}

	@Override
	public Object getInstruction(Counter currLine, int line) {
		// The for header takes one line and the opening of the block takes the next. If the target
		// is not inside the block, one more line is counted for the closing brace, so the
		// numbering matches getLineNumber.
		currLine.increment();
		if(currLine.getValue() == line)
			return this;
		currLine.increment();
		Object instr = forBlock.getInstruction(currLine, line);
		if(instr == null)
			currLine.increment();
		return instr;
	}

	@Override
	public int getLineNumber(Counter currLine, Object instr) {
		// The line counting here must stay in step with getInstruction: one line for the header,
		// one for the block opening, and one for the closing brace when nothing was found.
		currLine.increment();
		if(this == instr)
			return currLine.getValue();
		currLine.increment();
		int line = forBlock.getLineNumber(currLine, instr);
		if(line < 0) 
			currLine.increment();
		return line;
	}
	
	@Override
	public void appendVarRefs(Vector<VarDecl> varRefs) {
		super.appendVarRefs(varRefs);
		forBlock.appendVarRefs(varRefs);
		
		// The loop's own counter is declared by this instruction and is not an outside reference,
		// so it is dropped from the collected variables.
		for(int k=varRefs.size()-1;k>=0;k--) {
			VarDecl v = varRefs.get(k);
			if(v.getVarName().equals(var))
				varRefs.remove(k);
		}
		
		String[][] paramsList = new String[][]{constrParams, condParams, counterParams};
		for(int j=0;j<paramsList.length;j++) {
			String[] params = paramsList[j];
			if(params == null)
				continue;
			for(int i=0;i<params.length;i++) {
				if(literalPool.isLiteral(params[i]))
					continue;
				// "this" and "super" are recorded under the special names "@" and "@S", typed with
				// the owner class.
				if(params[i].equals("this")) 
					varRefs.add(new VarDecl("@", getOwnerClassName()));
				else if(params[i].equals("super")) 
					varRefs.add(new VarDecl("@S", getOwnerClassName()));
				else if(!params[i].equals("null")) {
					String obj = params[i];
					String idx = Context.getIndex(params[i]);
					if(idx != null) {
						obj = Context.getObject(params[i]);
						if(!literalPool.isLiteral(idx))
							varRefs.add(new VarDecl(idx, context.getType(idx)));
					}
					varRefs.add(new VarDecl(obj, context.getType(obj)));
				}
			}
		}
	}
	
	@Override
	public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs) {
		super.appendMethRefs(methRefs);
		// Both loop methods are recorded with their parameter types, so that a paste can check the
		// Integer class still provides them.
		InstructionClipboard.MethodSignature ms = InstructionClipboard.createMethodSignature(condSig.getId(), condSig.getReturnType());
		VarDecl[] ps = condSig.getParams();
		for(int i=0;i<ps.length;i++)
			ms.addParameterType(ps[i].getVarType());
		methRefs.add(ms);
		
		ms = InstructionClipboard.createMethodSignature(counterSig.getId(), counterSig.getReturnType());
		ps = counterSig.getParams();
		for(int i=0;i<ps.length;i++)
			ms.addParameterType(ps[i].getVarType());
		methRefs.add(ms);
		
		forBlock.appendMethRefs(methRefs);
	}
}
