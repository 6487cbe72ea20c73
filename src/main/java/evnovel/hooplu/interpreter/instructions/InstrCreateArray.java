/*
 * Creates an array at run time and stores it under a named variable, as one script instruction.
 * The public constructors build it from an XML node, from explicit values, or with all fields
 * empty. They lock the target name and the dimension with the Context, and the element class by
 * name with the ClassManager; getCopy takes the same locks for a copy. The setters and
 * deleteInstruction release a held lock before replacing or clearing its field, so each lock is
 * paired with one unlock. implementation turns the dimension into a size, calls the Array class's
 * constructor with that size and the element class name, and puts the new array in the variable
 * table.
 */
package evnovel.hooplu.interpreter.instructions;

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
import evnovel.hooplu.libs.std.StringWrapper;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrCreateArray extends Instruction {
  public static final String ATTR_NAME = "CreateArray";
  static final String ATTR_OBJECT = "object";
  static final String ATTR_CLASS = "class";
  static final String TAG_DIMENSION = "dimension";

  /**
   * Name the created array is stored under in the variable table; also locked with the Context
   * while set.
   */
  String object;
  ClassDef classDef;
  /**
   * Size expression: an element form that Context.getIndex recognises, a literal id in the pool,
   * the word "null", or a variable name, tested by implementation in that order.
   */
  String dimension;

  protected InstrCreateArray(boolean breakPoint, boolean active, boolean debugMode, 
      boolean newThread, boolean stoppExecution,
      String object, ClassDef classDef, String dimension,
      Context context, LiteralPool literalPool, String sigId) {
    super(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId);
    this.object = object;
    this.classDef = classDef;
    this.dimension = dimension;
  }

  /**
   * Reads the object and class attributes and the literal and dimension children. The class is
   * only named here: its name goes to references.addRef with this instruction and its lock is
   * taken by name, but classDef is not assigned by this constructor.
   */
  public InstrCreateArray(Context context, LiteralPool literalPool, Node node, References references, String sigId) {
    super(context, literalPool, node, references, sigId);
    if (node.hasAttributes()) {
      NamedNodeMap nnm = node.getAttributes();
      Node n = nnm.getNamedItem(ATTR_OBJECT);
      if (n != null) {
        this.object = n.getNodeValue();
        // XML writes the null reference as "NULL"; the lowercase form is what the rest of the code
        // compares with, e.g. implementation's dimension.equals("null").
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
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeName().equals("literal")) {
        NamedNodeMap nnm = n.getAttributes();
        Node idAttr = nnm.getNamedItem("id");
        // Registers the literal's text under its id, so a dimension naming that id passes
        // literalPool.isLiteral at run time and in toXML.
        literalPool.setLiteral(idAttr.getNodeValue(), n.getTextContent(), true);
      } else if (n.getNodeName().equals(TAG_DIMENSION)) {
        dimension = n.getTextContent();
        if (dimension.equals("NULL")) {
          dimension = "null";
        }
        context.lock(dimension, sigId, this, true);
      }
    }
  }

  /**
   * All fields are null, so no locks are taken; the setters fill the fields and lock as they go.
   */
  public InstrCreateArray(Context context, LiteralPool literalPool, String sigId) {
    this(context, null, null, literalPool, sigId, null);
  }

  public InstrCreateArray(Context context, String object, ClassDef classDef, 
      LiteralPool literalPool, String sigId, String dimension) {
    super(context, literalPool, sigId);
    this.object = object;
    this.classDef = classDef;
    this.dimension = dimension;
    // Without a Context nothing is locked, and deleteInstruction likewise skips unlocking.
    if (context != null) {
      if (this.object != null) {
        context.lock(this.object, sigId, this, true);
      }
      if (this.classDef != null) {
        context.getClassManager().lockClass(classDef.getClassName(), ClassManager.LOCK);
      }
      if (dimension != null) {
        context.lock(dimension, sigId, this, true);
      }
    }
  }

  /**
   * Unlocks the old name before locking the new one. Unlike the constructors, this calls context
   * with no null check, so it needs an instruction built with a Context.
   */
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

  public void setDimension(String dim)
  {
    if (dimension != null) {
      context.lock(dimension, sigId, this, false);
    }
    this.dimension = dim;
    if (dimension != null) {
      context.lock(dimension, sigId, this, true);
    }
  }
  
  public String getObject() {return object;}
  public ClassDef getClassDef() {return classDef;}
  public String getDimension() {return dimension;}

  @Override
  public void implementation(ClassManager classManager, LiteralPool literalPool,
      Hashtable<String, ObjectInstance> context, ObjectInstance object,
      Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
    // A literal dimension is read from the pool, an element through its array's get, null as the
    // NULL instance. Any other dimension is looked up as a variable.
    ClassDef arrayType = classManager.getClassDef("Array");
    // Array constructor arguments: size and element class name
    ObjectInstance[] ps = new ObjectInstance[2];
    if (Context.getIndex(dimension) != null) {
      ps[0] = getElement(this, dimension, literalPool, context, object, method, methodSig, line);
    }
    else if (literalPool.isLiteral(dimension)) {
      ps[0] = literalPool.idToObject(dimension, line);
    }
    else if (dimension.equals("null")) {
      ps[0] = ObjectInstance.NULL;
    }
    else {
      ps[0] = context.get(dimension);
    }
    // The element class is passed as its name wrapped in a StringWrapper, so classDef must be set
    // before execution.
    ps[1] = new StringWrapper(classManager, literalPool, line, classDef.getClassName());
    // The Array constructor overload is chosen from the two argument instances.
    MethodDef.Signature sig = arrayType.getConstructors().getSignature(ps);
    ObjectInstance oi;
    try {
      oi = ObjectInstance.create(arrayType, this.context.getClassManager(), literalPool, sig.getId(), ps, line);
    }
    catch (ExecutionException e) {
      // A negative line means the failure came from below any script line, so it is rethrown with
      // this instruction, its method and the current line attached.
      if (e.getLine() < 0) {
        throw new ExecutionException(this, object, method, methodSig, line.getValue(), e.getType());
      }
      throw e;
    }
    // Hashtable.put rejects a null key or value with NullPointerException, so the target name must
    // be set.
    context.put(this.object, oi);
  }

  @Override
  public Element toXML(Document doc) {
    Element root = super.toXML(doc);
    root.setAttribute("name", ATTR_NAME);
    root.setAttribute(ATTR_OBJECT, object);
    root.setAttribute(ATTR_CLASS, classDef.getClassName());
    // Literal elements go before the dimension element; the XML constructor reads children in
    // document order, so the literal is in the pool before the dimension is read. Either the
    // dimension itself or, for an element form, its index may be the literal.
    String idx = Context.getIndex(dimension);
    if (literalPool.isLiteral(dimension)) {
      root.appendChild(literalPool.toXML(doc, dimension));
    }
    else if (idx != null && literalPool.isLiteral(idx)) {
      root.appendChild(literalPool.toXML(doc, idx));
    }
    Element dimElem = doc.createElement(TAG_DIMENSION);
    dimElem.setTextContent((dimension));
    root.appendChild(dimElem);
    return root;
  }
  
  @Override
  public Instruction getCopy() {
    return getCopy(context, literalPool, sigId, listeners);
  }
  
  @Override
  public Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners) {
    // The copy shares the field values. The protected constructor takes no locks, so they are taken
    // here for the copy.
    InstrCreateArray instr = new InstrCreateArray(breakPoint, active, debugMode, newThread, stoppExecution,
        object, classDef, dimension, context, literalPool, sigId);
    if (context != null) {
      if (object != null) {
        context.lock(object, sigId, instr, true);
      }
      if (classDef != null) {
        context.getClassManager().lockClass(classDef.getClassName(), ClassManager.LOCK);
      }
      if (dimension != null) {
        context.lock(dimension, sigId, instr, true);
      }
    }
    if (listeners != null) {
      // Vector.clone is shallow: the copy gets its own list holding the same listener objects, so
      // adding or removing listeners on one does not change the other.
      instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
    }
    return instr;
  }
  
  @Override
  public void deleteInstruction() {
    // Releases each held lock and nulls its field, so a second call does nothing; without a
    // Context the fields are left as they are.
    if (context != null) {
      if (object != null) {
        context.lock(object, sigId, this, false);
        object = null;
      }
      if (classDef != null) {
        context.getClassManager().lockClass(classDef.getClassName(), ClassManager.UNLOCK);
        classDef = null;
      }
      if (dimension != null) {
        context.lock(dimension, sigId, this, false);
        dimension = null;
      }
    }
  }

  /**
   * Emits a line of the form target = new ClassName[dimension]; with both names rendered by
   * Context.toJava.
   */
  @Override
  public void toJava(String indent, String currInd, StringBuffer code) {
    code.append(currInd); Context.toJava(literalPool, object, code); code.append(" = ");
    code.append("new "); code.append(classDef.getClassName()); code.append("[");
    Context.toJava(literalPool, dimension, code);
    code.append("];");
  }
  
  @Override
  public Object getInstruction(Counter currLine, int line) {
    currLine.increment();
    if (currLine.getValue() == line) {
      return this;
    }
    return null;
  }
  
  /**
   * Advances the counter the same way and reports its value only when instr is this object, else
   * -1.
   */
  @Override
  public int getLineNumber(Counter currLine, Object instr) {
    currLine.increment();
    if (this == instr) {
      return currLine.getValue();
    }
    return -1;
  }
  
  /**
   * Reports the target and every variable the dimension reads: for an element form the array name
   * and, unless literal, the index; a literal dimension adds nothing.
   */
  @Override
  public void appendVarRefs(Vector<VarDecl> varRefs) {
    super.appendVarRefs(varRefs);
    varRefs.add(new VarDecl(object, context.getType(object)));
    if (!literalPool.isLiteral(dimension)) {
      String obj = dimension;
      String idx = Context.getIndex(dimension);
      if (idx != null) {
        obj = Context.getObject(dimension);
        if (!literalPool.isLiteral(idx)) {
          varRefs.add(new VarDecl(idx, context.getType(idx)));
        }
      }
      varRefs.add(new VarDecl(obj, context.getType(obj)));
    }
  }

}
