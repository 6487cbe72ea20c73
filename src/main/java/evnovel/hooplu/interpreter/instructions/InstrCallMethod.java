/*
 * Represents one interpreted statement that calls a named method on an object, passes it argument
 * names, and optionally stores the return value in a variable or array element. Each variable name
 * it refers to is locked in the Context under this instruction's sigId, and the target signature
 * is locked in the ClassManager. Each setter releases the old registration before taking the new
 * one, and deleteInstruction releases them all. At run time, implementation resolves the receiver
 * and arguments from the variable table and checks them against the stored signature. It then
 * dispatches by walking up the receiver's class chain, type-checks the result and stores it. toXML
 * writes the attributes and child elements that the Node constructor reads back, while toJava,
 * appendVarRefs and appendMethRefs render or list what the call refers to.
 */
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
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrCallMethod extends Instruction
{
  /**
   * Receiver name: a variable, "this", "super", "null", or an indexed array reference whose base
   * and index Context.getObject and Context.getIndex split apart.
   */
  String objectId;
  String method;
  /**
   * Signature the call was bound to; implementation checks argument count and return type against
   * it, while the signature actually executed is looked up at run time.
   */
  MethodDef.Signature methodSignature;
  /**
   * Argument names in call order; each is a variable, a literal-pool id, "null" or an indexed
   * element.
   */
  String[] params;
  /**
   * Variable name or indexed element that receives the result; null drops the result.
   */
  String resultToObject;

  /**
   * Written as the "name" attribute by toXML.
   */
  public final static String ATTR_NAME = "CallMethod";
  final static String ATTR_METHOD = "method";
  final static String ATTR_RESULT_TO = "result_to";

  final static String TAG_PARAMETER = "parameter";
  final static String TAG_METHOD = "method";
  final static String ATTR_ID = "id";
  final static String ATTR_CLASS = "class";
  final static String ATTR_OBJECT = "object";

  /**
   * Used by getCopy: takes every field as given and, when a context is supplied, locks the
   * receiver, the target method, each argument and the result target under the new sigId, so the
   * copy holds its own registrations.
   */
  protected InstrCallMethod(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, String objectId, String method, MethodDef.Signature methodSignature, String[] params, String resultToObject, Context context, LiteralPool literalPool, String sigId)
  {
    super(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId);
    this.objectId = objectId;
    this.method = method;
    this.methodSignature = methodSignature;
    this.params = params;
    this.resultToObject = resultToObject;
    // Without a context nothing is locked.
    if (context != null)
    {
      context.lock(objectId, sigId, this, true);
      context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
      for (int i = 0; i < params.length; i++) context.lock(params[i], sigId, this, true);
      if (resultToObject != null) context.lock(resultToObject, sigId, this, true);
    }
  }
  
  /**
   * Builds the call from the element that toXML writes.
   */
  public InstrCallMethod(Context context, LiteralPool literalPool, Node node, References references, String sigId)
  {
    super(context, literalPool, node, references, sigId);
    if (node.hasAttributes())
    {
      NamedNodeMap nnm = node.getAttributes();
      Node n = nnm.getNamedItem(ATTR_OBJECT);
      if (n != null) 
      {
        objectId = n.getNodeValue();
        context.lock(objectId, sigId, this, true);
      }
      n = nnm.getNamedItem(ATTR_METHOD);
      if (n != null) 
      {
        method = n.getNodeValue();
      }
      n = nnm.getNamedItem(ATTR_RESULT_TO);
      if (n != null)
      {
        resultToObject = n.getNodeValue();
        // The upper-case "NULL" spelling is normalised to the "null" keyword that implementation
        // and appendVarRefs test for.
        if (resultToObject.equals("NULL")) resultToObject = "null";
        context.lock(resultToObject, sigId, this, true);
      }
    }

    // Children are scanned in document order, so parameter elements fix the argument order;
    // literal elements are loaded into the pool as they are met.
    Vector<String> ps = new Vector<String>();
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (n.getNodeName().equals("literal"))
        literalPool.setLiteral(n);
      else if (n.getNodeName().equals(this.TAG_PARAMETER))
      {
        String p = n.getTextContent();
        if (p.equals("NULL")) p = "null";
        ps.add(p);
        context.lock(p, sigId, this, true);
      }
      else if (n.getNodeName().equals(this.TAG_METHOD))
      {
        NamedNodeMap nnm = n.getAttributes();
        Node attr = nnm.getNamedItem(ATTR_ID);
        String tmpSigId = attr.getNodeValue();
        attr = nnm.getNamedItem(ATTR_CLASS);
        String tmpOwnerClass = attr.getNodeValue();
        // Re-roots the signature id on the declared owner class, keeping everything from the first
        // '.' on: id "Base.foo(int)" with class "Derived" becomes "Derived.foo(int)". The id must
        // contain a '.', otherwise substring(-1) throws.
        if (!tmpSigId.startsWith(tmpOwnerClass))
        {
          tmpSigId = tmpOwnerClass + tmpSigId.substring(tmpSigId.indexOf('.'));
        }
        // The signature itself is not assigned here; only the id is handed to references together
        // with this instruction.
        references.addRef(this, tmpSigId);
      }
    }
    // params is an empty array, not null, when the node has no parameter elements.
    params = new String[ps.size()];
    ps.toArray(params);
  }

  /**
   * Each lock is taken only for a non-null part, so the shorter constructors can pass nulls and
   * the call can be filled in later through the setters.
   */
  public InstrCallMethod(Context context, String object, String method, MethodDef.Signature methodSignature, LiteralPool literalPool, String sigId, String[] params, String resultToObject)
  {
    super(context, literalPool, sigId);
    objectId = object;
    this.method = method;
    this.methodSignature = methodSignature;
    this.params = params;
    this.resultToObject = resultToObject;
    if (objectId != null) context.lock(objectId, sigId, this, true);
    if (methodSignature != null) context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
    if (params != null)
    {
      for (int i = 0; i < params.length; i++) context.lock(params[i], sigId, this, true);
    }
    if (resultToObject != null) context.lock(resultToObject, sigId, this, true);
  }

  public InstrCallMethod(Context context, String object, String method, MethodDef.Signature methodSignature, LiteralPool literalPool, String sigId, String[] params)
  {
    this(context, object, method, methodSignature, literalPool, sigId, params, null);
  }

  /**
   * Creates an empty call with no receiver, method, signature, arguments or result target, and
   * takes no locks.
   */
  public InstrCallMethod(Context context, LiteralPool literalPool, String sigId)
  {
    this(context, null, null, null, literalPool, sigId, null);
  }
  
  /**
   * Moves the method lock from the old signature to the new one; unlike callMethod, the method
   * name is left unchanged.
   */
  public void setMethodSignature(MethodDef.Signature sig)
  {
    if (methodSignature != null)
      context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.UNLOCK);
    methodSignature = sig;
    if (methodSignature != null) context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
  }

  public MethodDef.Signature getMethodSignature()
  {
    return methodSignature;
  }

  /**
   * Unlocks the old result target before locking the new one; passing null drops the result.
   */
  public void assignTo(String object)
  {
    if (resultToObject != null) context.lock(resultToObject, sigId, this, false);
    resultToObject = object;
    if (resultToObject != null) context.lock(resultToObject, sigId, this, true);
  }

  public String getAssingTo()
  {
    return resultToObject;
  }

  /**
   * For an indexed receiver only its base array name is unlocked and locked, because
   * Context.getObject strips the index whenever context.isArray reports an array reference.
   */
  public void setObject(String object)
  {
    String obj = objectId;
    if (context.isArray(obj)) obj = Context.getObject(obj);
    if (obj != null) context.lock(obj, sigId, this, false);

    objectId = object;
    obj = objectId;
    if (context.isArray(obj)) obj = Context.getObject(obj);
    if (obj != null) context.lock(obj, sigId, this, true);
  }

  public String getObject()
  {
    return objectId;
  }

  /**
   * Changes both the called name and its signature, moving the method lock as setMethodSignature
   * does.
   */
  public void callMethod(String name, MethodDef.Signature sig)
  {
    if (methodSignature != null)
      context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.UNLOCK);
    method = name;
    methodSignature = sig;
    if (methodSignature != null) context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.LOCK);
  }

  public String getMethod()
  {
    return method;
  }

  /**
   * Unlocks every old argument name and locks every new one; a null array clears the arguments.
   */
  public void setParameters(String[] ps)
  {
    if (params != null)
    {
      for (int i = 0; i < params.length; i++) context.lock(params[i], sigId, this, false);
    }
    params = ps;
    if (params != null)
    {
      for (int i = 0; i < params.length; i++) context.lock(params[i], sigId, this, true);
    }
  }

  public String[] getParameters()
  {
    return params;
  }

  /**
   * The Hashtable parameter named context shadows the Context field and is the live variable
   * table. The method and methodSig parameters describe the enclosing method and are used only in
   * error reports, so the called name is read as this.method.
   */
  @Override
  public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException
  {
    String obj = objectId;
    // An indexed receiver is resolved in two steps: look up the base array, then call its "get"
    // method with the index, taken from the literal pool when it is a literal id and from the
    // variable table otherwise.
    String idx = Context.getIndex(objectId);
    if (idx != null) obj = Context.getObject(objectId);
    ObjectInstance oi = context.get(obj);
    if (oi == null) throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.NO_SUCH_OBJECT);

    if (idx != null)
    {
      ObjectInstance oiIdx = (literalPool.isLiteral(idx)) ? literalPool.idToObject(idx, line) : context.get(idx);
      try
      {
        oi = oi.executeMethod("get", new ObjectInstance[]{oiIdx});
      }
      catch (ExecutionException e)
      {
        // Errors from the element lookup are raised again with this instruction and the current
        // line, so they point at the call site.
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
      }
    }

    VarDecl[] pTypes = methodSignature.getParams();
    // The argument count must match the bound signature before any value is looked up.
    if (pTypes.length != params.length) throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);

    ObjectInstance[] ps = new ObjectInstance[params.length];
    for (int i = 0; i < params.length; i++)
    {
      String p = params[i];
      idx = Context.getIndex(p);
      if (idx != null)
      {
        ps[i] = getElement(this, p, literalPool, context, object, method, methodSig, line);
      }
      else if (literalPool.isLiteral(p))
      {
        ps[i] = literalPool.idToObject(p, line);
      }
      else
        ps[i] = context.get(p);
      // The "null" keyword always maps to ObjectInstance.NULL, whatever the earlier lookups
      // returned.
      if (p.equals("null")) ps[i] = ObjectInstance.NULL;

      // A name that resolves to nothing is a parameter error. So is any value that is not NULL and
      // fails every type test. A value passes if it has exactly the declared type, or the declared
      // type is "<T>", or both are array types whose element type matches or is declared "<T>", or
      // the declared class reports the value's type as a subclass.
      if (ps[i] == null)
      {
        System.err.println("--------------------------------------->");
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
      }
      else if (ps[i] != ObjectInstance.NULL &&
               !ps[i].getType().equals(pTypes[i].getVarType()) &&
               !pTypes[i].getVarType().equals("<T>") &&
               (!(VarDecl.isArrayType(ps[i].getType()) &&
                VarDecl.isArrayType(pTypes[i].getVarType()) &&
                (pTypes[i].getArrayType().equals("<T>") ||
                 pTypes[i].getArrayType().equals(VarDecl.arrayType(ps[i].getType()))))) &&
               !classManager.getClassDef(pTypes[i].getVarType()).isSubClass(ps[i].getType()))
      {
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
      }
    }

    // The receiver is checked for NULL only after all arguments, so argument errors are reported
    // first.
    if (oi == ObjectInstance.NULL) throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);

    System.out.println("PLANED TO EXECUTE: " + methodSignature.getId());
    // walk up the class hierarchy until a matching signature is found
    ObjectInstance currOI = oi;
    MethodDef.Signature s = null;
    // Each level's ClassDef is asked for a method of the called name and then for a signature
    // matching the actual argument values. The first match wins, so a definition lower in the
    // chain hides one higher up. If no level matches, currOI runs out and the call fails with
    // NULL_POINTER.
    while (s == null && currOI != null)
    {
      ClassDef cd = currOI.getClassDef();
      MethodDef md = cd.getMethod(this.method);
      if (md != null) s = md.getSignature(ps);
      if (s == null) currOI = currOI.getSuperObjectInstance();
    }
    if (currOI == null) throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);

    System.out.println("method=" + method);

    ObjectInstance result = null;
    try
    {
      // oi, the object the call was made on, is passed along with the level that supplied the
      // signature.
      result = currOI.executeMethod(oi, s, this.method, ps);
    }
    catch (ExecutionException e)
    {
      // Errors with a negative line are rewrapped with this call's position; errors that already
      // carry a line propagate unchanged.
      if (e.getLine() < 0)
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
      else
        throw e;
    }
    // After a successful call, the executing level's updateContext gets the caller object, the
    // variable table and the enclosing signature.
    currOI.updateContext(object, context, methodSig);

    // The result must have the bound signature's return type unless it is NULL or the declared
    // return type is "void" or "<T>".
    if (!result.getType().equals(methodSignature.getReturnType()) &&
        result != ObjectInstance.NULL &&
        !methodSignature.getReturnType().equals("void") &&
        !methodSignature.getReturnType().equals("<T>"))
    {
      throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
    }

    if (resultToObject != null)
    {
      // An indexed target is written through the array's "set" method with index and value; a
      // plain name is put straight into the variable table, replacing any earlier value.
      idx = Context.getIndex(resultToObject);
      if (idx != null)
      {
        String rto = Context.getObject(resultToObject);
        ObjectInstance arr = context.get(rto);
        ObjectInstance oiIdx = (literalPool.isLiteral(idx)) ? literalPool.idToObject(idx, line) : context.get(idx);
        try
        {
          arr.executeMethod("set", new ObjectInstance[]{oiIdx, result});
        }
        catch (ExecutionException e)
        {
          throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
        }
      }
      else
        context.put(resultToObject, result);
    }
  }

  /**
   * The receiver, the method name and the optional result target become attributes. They are
   * followed by literal elements, parameter elements in argument order, and one method element
   * holding the signature id and the owning class name.
   */
  @Override
  public Element toXML(Document doc)
  {
    Element root = super.toXML(doc);
    root.setAttribute("name", ATTR_NAME);
    root.setAttribute(ATTR_OBJECT, objectId);
    root.setAttribute(ATTR_METHOD, method);
    if (resultToObject != null) root.setAttribute(ATTR_RESULT_TO, resultToObject);

    System.out.println(objectId + " --> " + Context.getIndex(objectId));
    String idx = Context.getIndex(objectId);
    // Only the literal-pool entries this call uses are written: a literal index on the receiver,
    // literal arguments, and literal indices inside arguments or the result target.
    if (idx != null && literalPool.isLiteral(idx))
    {
      root.appendChild(literalPool.toXML(doc, idx));
    }

    for (int i = 0; i < params.length; i++)
    {
      if (literalPool.isLiteral(params[i]))
      {
        root.appendChild(literalPool.toXML(doc, params[i]));
      }
      else
      {
        idx = Context.getIndex(params[i]);
        if (idx != null && literalPool.isLiteral(idx))
        {
          root.appendChild(literalPool.toXML(doc, idx));
        }
      }
    }

    if (resultToObject != null)
    {
      idx = Context.getIndex(resultToObject);
      if (idx != null && literalPool.isLiteral(idx))
      {
        root.appendChild(literalPool.toXML(doc, idx));
      }
    }

    for (int i = 0; i < params.length; i++)
    {
      Element p = doc.createElement(TAG_PARAMETER);
      p.setTextContent(params[i]);
      root.appendChild(p);
    }

    // The Node constructor rebuilds the signature reference from these two attributes.
    Element e = doc.createElement(TAG_METHOD);
    e.setAttribute(ATTR_ID, methodSignature.getId());
    e.setAttribute(ATTR_CLASS, methodSignature.getOwner().getClassName());
    root.appendChild(e);

    return root;
  }

  /**
   * Copies into the same context, pool and sigId.
   */
  @Override
  public Instruction getCopy()
  {
    return getCopy(context, literalPool, sigId, listeners);
  }

  /**
   * The copy goes through the protected constructor, so it takes its own locks under the given
   * sigId. The listener vector is cloned, so listeners added to the copy do not reach this one,
   * while the params array reference is passed on as is.
   */
  @Override
  public Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners)
  {
    Instruction instr = new InstrCallMethod(breakPoint, active, debugMode, newThread, stoppExecution, objectId, method, methodSignature, params, resultToObject, context, literalPool, sigId);

    if (listeners != null) instr.listeners = (Vector<ExecutionBreakListener>) listeners.clone();
    return instr;
  }

  /**
   * Releases every lock this instruction holds and nulls the matching fields, so a second call
   * finds nothing left to release; without a context nothing is done.
   */
  @Override
  public void deleteInstruction()
  {
    if (context != null)
    {
      if (objectId != null)
      {
        context.lock(objectId, sigId, this, false);
        objectId = null;
      }
      if (methodSignature != null)
      {
        context.getClassManager().lockMethod(getOwnerClassName(), methodSignature.getId(), ClassManager.UNLOCK);
        method = null;
        methodSignature = null;
      }
      if (params != null)
      {
        for (int i = 0; i < params.length; i++) context.lock(params[i], sigId, this, false);
        params = null;
      }
      if (resultToObject != null)
      {
        context.lock(resultToObject, sigId, this, false);
        resultToObject = null;
      }
    }
  }

  /**
   * Emits one statement of the form r = a.foo(x,y); with arguments joined by a bare comma.
   * Context.toJava renders the receiver and each argument name, and the "r = " part appears only
   * when a result target is set.
   */
  public void toJava(String indent, String currInd, StringBuffer code)
  {
    code.append(currInd);
    if (getAssingTo() != null)
    {
      code.append(getAssingTo());
      code.append(" = ");
    }
    Context.toJava(literalPool, objectId, code);
    code.append(".");
    code.append(method);
    code.append("(");
    for (int i = 0; i < params.length; i++)
    {
      if (i > 0) code.append(",");
      Context.toJava(literalPool, params[i], code);
    }
    code.append(");");
  }

  @Override
  public Object getInstruction(Counter currLine, int line)
  {
    currLine.increment();
    if (currLine.getValue() == line) return this;
    return null;
  }

  /**
   * Counts lines the same way as getInstruction: returns the advanced counter when instr is this
   * instruction, else -1 with the counter still moved on.
   */
  @Override
  public int getLineNumber(Counter currLine, Object instr)
  {
    currLine.increment();
    if (this == instr) return currLine.getValue();
    return -1;
  }

  @Override
  public void appendVarRefs(Vector<VarDecl> varRefs)
  {
    super.appendVarRefs(varRefs);

    if (!(objectId.equals("this") ||
          objectId.equals("super") ||
          objectId.equals("null")))
    {
      String objF = objectId;
      String idxF = Context.getIndex(objectId);
      if (idxF != null) {
        objF = Context.getObject(objectId);
        if (!literalPool.isLiteral(idxF)) varRefs.add(new VarDecl(idxF, context.getType(idxF)));
      }
      varRefs.add(new VarDecl(objF, context.getType(objF)));
    }

    if (params != null)
    {
      for (int i = 0; i < params.length; i++)
      {
        if (!literalPool.isLiteral(params[i]))
        {
          if (params[i].equals("this"))
          {
            varRefs.add(new VarDecl("@", getOwnerClassName()));
          }
          else if (params[i].equals("super"))
          {
            varRefs.add(new VarDecl("@S", getOwnerClassName()));
          }
          else if (!params[i].equals("null"))
          {
            String obj = params[i];
            String idx = Context.getIndex(params[i]);
            if (idx != null)
            {
              obj = Context.getObject(params[i]);
              if (!literalPool.isLiteral(idx)) varRefs.add(new VarDecl(idx, context.getType(idx)));
            }
            varRefs.add(new VarDecl(obj, context.getType(obj)));
          }
        }
      }
    }
    if (resultToObject != null)
    {
      String obj = resultToObject;
      String idx = Context.getIndex(resultToObject);
      if (idx != null)
      {
        obj = Context.getObject(resultToObject);
        if (!literalPool.isLiteral(idx)) varRefs.add(new VarDecl(idx, context.getType(idx)));
      }
      varRefs.add(new VarDecl(obj, context.getType(obj)));
    }
  }

  @Override
  public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs)
  {
    super.appendMethRefs(methRefs);

    String sigId = methodSignature.getId();

    if (objectId.equals("this"))
    {
      sigId = "@" + sigId.substring(sigId.indexOf('.'));
    }
    else if (objectId.equals("super"))
    {
      sigId = "@S" + sigId.substring(sigId.indexOf('.'));
    }

    InstructionClipboard.MethodSignature ms = InstructionClipboard.createMethodSignature(sigId, methodSignature.getReturnType());

    VarDecl[] ps = methodSignature.getParams();
    for (int i = 0; i < ps.length; i++) ms.addParameterType(ps[i].getVarType());

    methRefs.add(ms);
  }

  /**
   * Only adds the synchronized modifier; the work is done by the base class.
   */
  @Override
  public synchronized void addExecutionBreakListener(ExecutionBreakListener listener)
  {
    super.addExecutionBreakListener(listener);
  }
}
