/*
 * Creates an object through a selected constructor and stores it in a variable or an array
 * element, as one script instruction. Its constructors take locks on the target name, each
 * parameter expression, the class and, when set, the constructor method. The setters swap a lock
 * by unlocking the old value first, and deleteInstruction releases them all. At run time
 * implementation checks the argument count and each argument's type against the constructor's
 * declared parameters, creates the instance, then either puts it in the variable table or passes
 * it to the target array's set method. toXML, toJava, appendVarRefs and appendMethRefs turn the
 * same fields into XML, Java source and variable and method references.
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

public class InstrCreateObject extends Instruction {
  public static final String ATTR_NAME = "CreateObject";
  static final String ATTR_OBJECT = "object";
  static final String TAG_PARAMETER = "parameter";
  static final String TAG_CONSTRUCTOR = "constructor";
  static final String ATTR_CLASS = "class";

  String object;
  ClassDef classDef;
  /**
   * Selected constructor; on the XML path only its id is handed to references.addRef, so it is not
   * assigned there.
   */
  MethodDef.Signature constructor;
  /**
   * Argument expressions in call order, each a literal id, a variable name, "null" or an element
   * form recognised by Context.getIndex; appendVarRefs also treats "this" and "super" specially.
   */
  String[] params;

  /**
   * Takes the same locks as the explicit public constructor, so getCopy needs no extra locking.
   */
  protected InstrCreateObject(boolean breakPoint, boolean active, boolean debugMode, 
      boolean newThread, boolean stoppExecution, 
      String object, ClassDef classDef, MethodDef.Signature constructor, String[] params,
      Context context, LiteralPool literalPool, String sigId) {
    super(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId);
    this.object = object;
    this.classDef = classDef;
    this.constructor = constructor;
    this.params = params;
    if (context != null) {
      if (this.object != null) {
        context.lock(this.object, sigId, this, true);
      }
      if (this.classDef != null) {
        context.getClassManager().lockClass(classDef.getClassName(), ClassManager.LOCK);
      }
      if (this.constructor != null) {
        context.getClassManager().lockMethod(getOwnerClassName(), constructor.getId(), ClassManager.LOCK);
      }
      if (this.params != null) {
        for (int i = 0; i < params.length; i++) {
          context.lock(params[i], sigId, this, true);
        }
      }
    }
  }

  /**
   * Reads the object and class attributes, then the literal, parameter and constructor children in
   * document order. Parameters keep that order, and params ends non-null even with no parameter
   * children. The class name and the constructor id are only passed to references.addRef, so
   * classDef and constructor are not assigned by this constructor.
   */
  public InstrCreateObject(Context context, LiteralPool literalPool, Node node, References references, String sigId) {
    super(context, literalPool, node, references, sigId);
    if (node.hasAttributes()) {
      NamedNodeMap nnm = node.getAttributes();
      Node n = nnm.getNamedItem(ATTR_OBJECT);
      if (n != null) {
        this.object = n.getNodeValue();
        // Same "NULL" to "null" normalisation as for the parameter children below.
        if (object.equals("NULL")) {
          object = "null";
        }
        context.lock(this.object, sigId, this, true);
      }
      n = nnm.getNamedItem(ATTR_CLASS);
      if (n != null) {
        references.addRef(this, n.getNodeValue());
        context.getClassManager().lockClass(n.getNodeValue(), ClassManager.LOCK);
      }
    }
    Vector<String> ps = new Vector<String>();
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeName().equals("literal")) {
        NamedNodeMap nnm = n.getAttributes();
        Node idAttr = nnm.getNamedItem("id");
        literalPool.setLiteral(idAttr.getNodeValue(), n.getTextContent(), true);
      } else if (n.getNodeName().equals(TAG_PARAMETER)) {
        String p = n.getTextContent();
        if (p.equals("NULL")) {
          p = "null";
        }
        ps.add(p);
        context.lock(p, sigId, this, true);
      } else if (n.getNodeName().equals(TAG_CONSTRUCTOR)) {
        NamedNodeMap nnm = n.getAttributes();
        Node idAttr = nnm.getNamedItem("id");
        references.addRef(this, idAttr.getNodeValue());
      }
    }
    params = new String[ps.size()];
    ps.toArray(params);
  }
  
  /**
   * Leaves every field null, so no locks are taken.
   */
  public InstrCreateObject(Context context, LiteralPool literalPool, String sigId) {
    this(context, null, null, literalPool, sigId, null, null);
  }
  
  public InstrCreateObject(Context context, String object, ClassDef classDef, 
      LiteralPool literalPool, String sigId, 
      MethodDef.Signature constructor, String[] params) {
    super(context, literalPool, sigId);
    this.object = object;
    this.classDef = classDef;
    this.constructor = constructor;
    this.params = params;
    if (context != null) {
      if (this.object != null) {
        context.lock(this.object, sigId, this, true);
      }
      if (this.classDef != null) {
        context.getClassManager().lockClass(classDef.getClassName(), ClassManager.LOCK);
      }
      if (this.constructor != null) {
        context.getClassManager().lockMethod(getOwnerClassName(), constructor.getId(), ClassManager.LOCK);
      }
      if (this.params != null) {
        for (int i = 0; i < params.length; i++) {
          context.lock(params[i], sigId, this, true);
        }
      }
    }
  }

  public void setObject(String obj)
  {
    if (object != null) {
      context.lock(object, sigId, this, false);
    }
    this.object = obj;
    if (object != null) {
      context.lock(object, sigId, this, true);
    }
  }

  public void setClassDef(ClassDef cd)
  {
    if (classDef != null) {
      context.getClassManager().lockClass(classDef.getClassName(), ClassManager.UNLOCK);
    }
    this.classDef = cd;
    if (classDef != null) {
      context.getClassManager().lockClass(classDef.getClassName(), ClassManager.LOCK);
    }
  }

  /**
   * The method lock is keyed by getOwnerClassName() and the constructor's id, and the old one is
   * unlocked before the field changes.
   */
  public void setConstructorSignature(MethodDef.Signature s)
  {
    if (constructor != null) {
      context.getClassManager().lockMethod(getOwnerClassName(), constructor.getId(), ClassManager.UNLOCK);
    }
    this.constructor = s;
    if (constructor != null) {
      context.getClassManager().lockMethod(getOwnerClassName(), constructor.getId(), ClassManager.LOCK);
    }
  }

  /**
   * Unlocks every old parameter name, then locks every new one; a null array on either side is
   * skipped.
   */
  public void setParemeters(String[] ps)
  {
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        context.lock(params[i], sigId, this, false);
      }
    }
    this.params = ps;
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        context.lock(params[i], sigId, this, true);
      }
    }
  }

  public String getObject() {return object;}
  public ClassDef getClassDef() {return classDef;}
  public MethodDef.Signature getConstructor() {return constructor;}
  public String[] getParameters() {return params;}

  @Override
  public void implementation(ClassManager classManager, LiteralPool literalPool,
      Hashtable<String, ObjectInstance> context, ObjectInstance object, 
      Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
    // The count check runs before any argument is resolved; e.g. a constructor declaring 2
    // parameters given 3 expressions fails with PARAMETER_ERROR at once.
    VarDecl[] pTypes = constructor.getParams();
    if (pTypes.length != params.length) {
      throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
    }
    ObjectInstance[] ps = new ObjectInstance[params.length];
    for (int i = 0; i < params.length; i++) {
      String p = params[i];
      System.out.println("p="+p);
      // A "null" argument becomes the NULL instance and skips both the null check and the type
      // check below.
      if (p.equals("null")) {
        ps[i] = ObjectInstance.NULL;
      }
      else {
        String idx = Context.getIndex(p);
        if (idx != null) {
          ps[i] = getElement(this, p, literalPool, context, object, method, methodSig, line);
        }
        else if (literalPool.isLiteral(p)) {
          ps[i] = literalPool.idToObject(p, line);
        }
        else {
          ps[i] = context.get(p);
        }
        // An unknown variable name gives null from Hashtable.get and is reported here as
        // PARAMETER_ERROR.
        if (ps[i] == null) {
          throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
        }
        System.out.println("ps[i].getType()="+ps[i].getType()+"  pTypes[i].getVarType()="+pTypes[i].getVarType());
        // An argument is accepted when its type matches exactly, when the declared class reports
        // isSubClass of it, or when the declared type is the generic "<T>". Note that the "<T>"
        // test runs before getClassDef.
        if (!ps[i].getType().equals(pTypes[i].getVarType())
            && !pTypes[i].getVarType().equals("<T>")
            && !classManager.getClassDef(pTypes[i].getVarType()).isSubClass(ps[i].getType())) {
          throw new ExecutionException(this, object, method, methodSig, line.getValue(), ExecutionException.PARAMETER_ERROR);
        }
      }
    }
    ObjectInstance oi;
    try {
      // The instance is built from classDef with the constructor chosen by its stored id, not by
      // matching argument types.
      oi = ObjectInstance.create(classDef, this.context.getClassManager(), literalPool, constructor.getId(), ps, line);
    }
    catch (ExecutionException e) {
      // A failure without a script line (negative) is rethrown at this instruction's line; one
      // that already carries a line passes through unchanged.
      if (e.getLine() < 0) {
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
      }
      throw e;
    }
    String idx = Context.getIndex(this.object);
    if (idx != null) {
      // target is an array element: store via the array's set method
      String obj = Context.getObject(this.object);
      ObjectInstance a = context.get(obj);
      // The index may be a literal or a variable; the array itself is looked up by name in the
      // variable table.
      ObjectInstance idxObj = literalPool.isLiteral(idx)?literalPool.idToObject(idx, line):context.get(idx);
      try {
        a.executeMethod("set", new ObjectInstance[]{idxObj, oi});
      }
      catch (ExecutionException e) {
        // Any failure of set, whatever its line, is rethrown at the current line with its type
        // kept.
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
      }
    }
    else {
      context.put(this.object, oi);
    }
  }

  @Override
  public Element toXML(Document doc) {
    Element root = super.toXML(doc);
    root.setAttribute("name", ATTR_NAME);
    root.setAttribute(ATTR_OBJECT, object);
    root.setAttribute(ATTR_CLASS, classDef.getClassName());
    // Literal elements come first, so the XML constructor registers them before reading
    // parameters: the target's literal index, then for each parameter its own literal or, for an
    // element form, its literal index.
    String idx = Context.getIndex(object);
    if (idx != null && literalPool.isLiteral(idx)) {
      root.appendChild(literalPool.toXML(doc, idx));
    }
    for (int i = 0; i < params.length; i++) {
      if (literalPool.isLiteral(params[i])) {
        root.appendChild(literalPool.toXML(doc, params[i]));
      }
      else {
        idx = Context.getIndex(params[i]);
        if (idx != null && literalPool.isLiteral(idx)) {
          root.appendChild(literalPool.toXML(doc, idx));
        }
      }
    }
    // Parameter elements follow in params order, which the XML constructor keeps when it rebuilds
    // the array.
    for (int i = 0; i < params.length; i++) {
      Element paramElem = doc.createElement(TAG_PARAMETER);
      paramElem.setTextContent(params[i]);
      root.appendChild(paramElem);
    }
    // The constructor element stores the owning class and the id; the XML constructor reads only
    // the id.
    Element ctorElem = doc.createElement(TAG_CONSTRUCTOR);
    ctorElem.setAttribute(ATTR_CLASS, constructor.getOwner().getClassName());
    ctorElem.setAttribute("id", constructor.getId());
    root.appendChild(ctorElem);
    return root;
  }
  
  @Override
  public Instruction getCopy() {
    return getCopy(context, literalPool, sigId, listeners);
  }
  
  @Override
  public Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners) {
    // The protected constructor takes the locks for the copy. The params array is passed by
    // reference, so the copy and the original share it.
    Instruction instr = new InstrCreateObject(breakPoint, active, debugMode, newThread, stoppExecution,
        object, classDef, constructor, params, context, literalPool, sigId);
    if (listeners != null) {
      // Vector.clone is shallow: a separate list holding the same listener objects.
      instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
    }
    return instr;
  }
  
  @Override
  public void deleteInstruction() {
    // Releases each lock and nulls its field; without a Context nothing changes.
    if (context != null) {
      if (object != null) {
        context.lock(object, sigId, this, false);
        object = null;
      }
      if (classDef != null) {
        context.getClassManager().lockClass(classDef.getClassName(), ClassManager.UNLOCK);
        classDef = null;
      }
      if (constructor != null) {
        context.getClassManager().lockMethod(getOwnerClassName(), constructor.getId(), ClassManager.UNLOCK);
        constructor = null;
      }
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          context.lock(params[i], sigId, this, false);
        }
        params = null;
      }
    }
  }
  
  /**
   * Emits target = new ClassName(arg1,arg2); with each name rendered by Context.toJava and the
   * arguments joined by commas without spaces.
   */
  @Override
  public void toJava(String indent, String currInd, StringBuffer code) {
    code.append(currInd); Context.toJava(literalPool, object, code); code.append(" = ");
    code.append("new "); code.append(classDef.getClassName()); code.append("(");
    for (int i = 0; i < params.length; i++) {
      if (i > 0) {
        code.append(",");
      }
      Context.toJava(literalPool, params[i], code);
    }
    code.append(");");
  }
  
  /**
   * Counts this instruction as one line and returns it when the advanced counter equals the
   * requested line.
   */
  @Override
  public Object getInstruction(Counter currLine, int line) {
    currLine.increment();
    if (currLine.getValue() == line) {
      return this;
    }
    return null;
  }
  
  /**
   * Advances the counter and reports its value only when instr is this object, else -1.
   */
  @Override
  public int getLineNumber(Counter currLine, Object instr) {
    currLine.increment();
    if (this == instr) {
      return currLine.getValue();
    }
    return -1;
  }
  
  @Override
  public void appendVarRefs(Vector<VarDecl> varRefs) {
    super.appendVarRefs(varRefs);
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if (!literalPool.isLiteral(params[i])) {
          if (params[i].equals("this")) {
            varRefs.add(new VarDecl("@", getOwnerClassName()));
          }
          else if (params[i].equals("super")) {
            varRefs.add(new VarDecl("@S", getOwnerClassName()));
          }
          else if (!params[i].equals("null")) {
            String obj = params[i];
            String idx = Context.getIndex(params[i]);
            if (idx != null) {
              obj = Context.getObject(params[i]);
              if (!literalPool.isLiteral(idx)) {
                varRefs.add(new VarDecl(idx, context.getType(idx)));
              }
            }
            varRefs.add(new VarDecl(obj, context.getType(obj)));
          }
        }
      }
    }
    if (object != null) {
      String obj = object;
      String idx = Context.getIndex(object);
      if (idx != null) {
        obj = Context.getObject(object);
        if (!literalPool.isLiteral(idx)) {
          varRefs.add(new VarDecl(idx, context.getType(idx)));
        }
      }
      varRefs.add(new VarDecl(obj, context.getType(obj)));
    }
  }

  /**
   * Records the constructor's id with its declared parameter types in order; constructor must be
   * set, since it is read here without a check.
   */
  @Override
  public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs) {
    super.appendMethRefs(methRefs);
    InstructionClipboard.MethodSignature ms = InstructionClipboard.createMethodSignature(constructor.getId(), null);
    VarDecl[] ps = constructor.getParams();
    for (int i = 0; i < ps.length; i++) {
      ms.addParameterType(ps[i].getVarType());
    }
    methRefs.add(ms);
  }

}
