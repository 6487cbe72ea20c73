/*
 * Registers each class definition of a program by name, in both a lookup table and an order list,
 * and tracks how much each class and each method signature is in use. A class or signature counts
 * as locked while its counter is above zero. lockClass and lockMethod move these counters by LOCK
 * or UNLOCK, and they tell lock listeners only when that state flips. Construction first loads the
 * library classes through reflection and can then build user classes from a DOM node, resolving
 * references once all of them are in. creationMode stays on meanwhile, so signature notifications
 * are held back. The ordered table is written out as XML or as Java source, leaving the library
 * classes out of both.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.editor.ProgressNextStep;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClassManager {
  
  /**
   * These values are added to a counter, so a lock raises it by one and an unlock lowers it by
   * one.
   */
  static public final int LOCK  = 1;
  static public final int UNLOCK = -1;
  
  public static final String TAG_CLASSES = "classes";
  
  /**
   * Class definitions by name; addClassDef stores a name once and ignores later definitions with
   * the same name.
   */
  Hashtable<String, ClassDef> map;
  /**
   * Per class name, the number of locks held; removeClassDef refuses a class whose value is one or
   * more.
   */
  Hashtable<String, Counter> inUseCounter;
  /**
   * Per signature id, the lock count; an entry is made on the first LOCK or by
   * addMethodLockCounter.
   */
  Hashtable<String, Counter> methodInUseCounter;
  /**
   * Per signature id, the names of the classes currently using that method, each name held at most
   * once.
   */
  Hashtable<String, Vector<String>> methodUsedByClass;
  LiteralPool lp;
  References ref;
  
  Hashtable<String, Vector<MethodLockListener>> methodLockListeners;
  Hashtable<String, Vector<ClassLockListener>> classLockListeners;
  Hashtable<String, Vector<SignatureChangeListener>> signatureChangeListener;
  Vector<InheritedClassChanged> inheritedClassChnagedListener;
  
  /**
   * While true, notifyDeleteSignature, notifyChangeSignature and notifyNewSignature send nothing.
   */
  boolean creationMode = false;
  
  /**
   * Class names in the order they were added; toXML and toJava follow this order, and a rename
   * keeps a class at its position.
   */
  Vector<String> cdOrder;

  ProgressNextStep pns;
  
  public ClassManager(Node node){
    this(node, null);
  }
  
  /**
   * Each class child gets a progress step named by its name attribute, or "+++" when it has none,
   * and a final "ref" step comes before reference resolution. this() ends with creationMode false,
   * so it is set again here while the classes load.
   */
  public ClassManager(Node node, ProgressNextStep pns){
    this();
    this.pns = pns;
    creationMode = true;
    ref = new References(this);
    NodeList nl = node.getChildNodes();
    for (int i=0; i<nl.getLength(); i++){
      Node n = nl.item(i);
      if (n.getNodeName().equals("class")){
        if (pns != null){
          String s = "+++";
          if (n.hasAttributes()){
            NamedNodeMap nnm = n.getAttributes();
            Node nTmp = nnm.getNamedItem("name");
            if (nTmp != null){
              s = nTmp.getNodeValue();
            }
          }
          pns.notifyNextStep(s);
        }
        createClassDef(n);
      }
    }
    if (pns != null)
      pns.notifyNextStep("ref");
    // Runs once, after every class child has been created and handed to ref.
    ref.resolveRefs();
    creationMode = false;
  }
  
  public ClassManager(){
    creationMode = true;
    classLockListeners = new Hashtable<String, Vector<ClassLockListener>>();
    methodLockListeners = new Hashtable<String, Vector<MethodLockListener>>();
    signatureChangeListener = new Hashtable<String, Vector<SignatureChangeListener>>();
    inheritedClassChnagedListener = new Vector<InheritedClassChanged>();
    map = new Hashtable<String, ClassDef>();
    cdOrder = new Vector<String>();
    inUseCounter = new Hashtable<String, Counter>();
    methodInUseCounter = new Hashtable<String, Counter>();
    methodUsedByClass = new Hashtable<String, Vector<String>>();
    lp = new LiteralPool(this);
    // Each library class must offer a static getClassDef(ClassManager, boolean). Any reflection
    // failure is printed and that class is skipped, while the rest still load.
    Enumeration<Class> es = ObjectInstance.lib.elements();
    while (es.hasMoreElements()){
      Class cl = es.nextElement();
      try {
        Method m = cl.getMethod("getClassDef", new Class[] {ClassManager.class, boolean.class});
        ClassDef cd = (ClassDef)m.invoke(null, this, Boolean.valueOf(true));
        addClassDef(cd);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    creationMode = false;
  }
  
  public boolean inCreationMode(){
    return creationMode;
  }
  
  public synchronized void addClassLockListener(String cl, ClassLockListener l){
    addClassLockListener(cl, l, false);
  }

  /**
   * The listener is not checked for duplicates. With sendStatus, it is told the current lock state
   * at once, but only if the class already has a counter.
   */
  public synchronized void addClassLockListener(String cl, ClassLockListener l, boolean sendStatus){
    if (l != null){
      Vector<ClassLockListener> ls = classLockListeners.get(cl);
      if (ls == null){
        ls = new Vector<ClassLockListener>();
        classLockListeners.put(cl, ls);
      }
      ls.add(l);
      if (sendStatus){
        Counter c = inUseCounter.get(cl);
        if (c != null){
          l.classLockState(new ClassLockEvent(this, (c.getValue() > 0 ? ClassLockEvent.LOCKED : ClassLockEvent.UNLOCKED), cl));
        }
      }
    }
  }
  
  public synchronized void removeClassLockListener(String cl, ClassLockListener l){
    if (cl != null && l != null){
      Vector<ClassLockListener> ls = classLockListeners.get(cl);
      if (ls != null){
        ls.remove(l);
      }
    }
  }
  
  public synchronized void addMethodLockListener(String sigId, MethodLockListener l){
    addMethodLockListener(sigId, l, false);
  }
  
  /**
   * With sendStatus and an existing counter, the listener receives the current lock state. If its
   * owner class is among the classes using the method, it also gets classUsedMethod(true).
   */
  public synchronized void addMethodLockListener(String sigId, MethodLockListener l, boolean sendStatus){
    System.out.println("REG: "+sigId);
    if (sigId != null && l != null){
      Vector<MethodLockListener> ls = methodLockListeners.get(sigId);
      if (ls == null){
        ls = new Vector<MethodLockListener>();
        methodLockListeners.put(sigId, ls);
      }
      ls.add(l);
      if (sendStatus){
        Counter c = methodInUseCounter.get(sigId);
        if (c != null){
          l.methodLockState(new MethodLockEvent(this, (c.getValue() > 0 ? MethodLockEvent.LOCKED : MethodLockEvent.UNLOCKED), sigId));
          Vector<String> classes = methodUsedByClass.get(sigId);
          if (classes != null){
            if (classes.contains(l.getOwnerClass()))
              l.classUsedMethod(sigId, true);
          }
          
        }
      }
    }
  }
  
  public synchronized void removeMethodLockListener(String sigId, MethodLockListener l){
    if (sigId != null && l != null){
      Vector<MethodLockListener> ls = methodLockListeners.get(sigId);
      if (ls != null){
        ls.remove(l);
      }
    }
  }
  
  public void addSignatureChangeListener(String clName, SignatureChangeListener l){
    if (clName != null && l != null){
      Vector<SignatureChangeListener> vs = signatureChangeListener.get(clName);
      if (vs == null){
        vs = new Vector<SignatureChangeListener>();
        signatureChangeListener.put(clName, vs);
      }
      // Unlike lock listeners, a signature listener is stored only once per class name.
      if (!vs.contains(l)){
        vs.add(l);
      }
    }
  }
  
  public void removeSignatureChangeListener(String clName, SignatureChangeListener l){
    if (clName != null && l != null){
      Vector<SignatureChangeListener> vs = signatureChangeListener.get(clName);
      if (vs != null){
        vs.remove(l);
      }
    }
  }
  
  public void addInheritedClassChangeListener(InheritedClassChanged l){
    if (l != null){
      if (!inheritedClassChnagedListener.contains(l))
        inheritedClassChnagedListener.add(l);
    }
  }
  
  public void removeInheritedClassChangeListener(InheritedClassChanged l){
    if (l != null){
      inheritedClassChnagedListener.remove(l);
    }
  }
  
  public LiteralPool getLiteralPool(){
    return lp;
  }
  
  /**
   * Builds one event for all listeners of the class; a delete event carries only the old name and
   * signature, a new one only the new ones, and a change carries both.
   */
  public void notifyDeleteSignature(String clName, String mName, MethodDef.Signature sig){
    if (!creationMode){
      Vector<SignatureChangeListener> vs = signatureChangeListener.get(clName);
      if (vs != null){
        SignatureChangeEvent evt = new SignatureChangeEvent(clName, SignatureChangeEvent.DELETE, mName, sig, null, null);
        for (int i=0; i<vs.size(); i++){
          vs.elementAt(i).deleteSignature(evt);
        }
      }
    }
  }

  public void notifyChangeSignature(String clName, String oldMName, MethodDef.Signature oldSig, String newMName, MethodDef.Signature newSig){
    if (!creationMode){
      Vector<SignatureChangeListener> vs = signatureChangeListener.get(clName);
      if (vs != null){
        SignatureChangeEvent evt = new SignatureChangeEvent(clName, SignatureChangeEvent.CHANGE, oldMName, oldSig, newMName, newSig);
        for (int i=0; i<vs.size(); i++){
          vs.elementAt(i).changeSignature(evt);
        }
      }
    }
  }
  
  public void notifyNewSignature(String clName, String mName, MethodDef.Signature sig){
    if (!creationMode){
      Vector<SignatureChangeListener> vs = signatureChangeListener.get(clName);
      if (vs != null){
        SignatureChangeEvent evt = new SignatureChangeEvent(clName, SignatureChangeEvent.NEW, null, null, mName, sig);
        for (int i=0; i<vs.size(); i++){
          vs.elementAt(i).newSignature(evt);
        }
      }
    }
  }
  
  public synchronized void notifyInheritedClassChanged(InheritedClassEvent evt){
    for (int i=0; i<inheritedClassChnagedListener.size(); i++){
      inheritedClassChnagedListener.elementAt(i).inheritedClassChanged(evt);
    }
  }
  
  /**
   * Classes built from a node are also handed to ref so their references can be resolved; the two
   * name-based variants skip that step.
   */
  public ClassDef createClassDef(Node node){
    ClassDef cd = new ClassDef(this, lp, node, ref);
    addClassDef(cd);
    ref.addClassDef(cd);
    return cd;
  }
  
  public ClassDef createClassDef(String name, ClassDef extendsClass){
    ClassDef cd = new ClassDef(this, name, extendsClass);
    addClassDef(cd);
    return cd;
  }

  public ClassDef createClassDef(String name){
    ClassDef cd = new ClassDef(this, name);
    addClassDef(cd);
    return cd;
  }
  
  /**
   * A name already present is left as it is, including its place in cdOrder, and an existing
   * counter is kept rather than reset.
   */
  public void addClassDef(ClassDef cd){
    if (!map.containsKey(cd.getClassName())){
      map.put(cd.getClassName(), cd);
      cdOrder.add(cd.getClassName());
      Counter c = inUseCounter.get(cd.getClassName());
      if (c == null)
        c = new Counter();
      inUseCounter.put(cd.getClassName(), c);
    }
  }
  
  /**
   * Only a known class with a count below one is removed; otherwise the result is false. Each
   * constructor and method signature is removed and each definition deleted before the class
   * leaves map, cdOrder and inUseCounter.
   */
  public boolean removeClassDef(String name){
    boolean r = false;
    Counter c = inUseCounter.get(name);
    if (c != null && c.intValue() < 1){
      ClassDef cd = map.get(name);
      ConstructorDef constr = cd.getConstructors();
      Enumeration<MethodDef.Signature> sigs = constr.getSignatures();
      while (sigs.hasMoreElements()){
        MethodDef.Signature sig = sigs.nextElement();
        constr.removeSignature(sig.getId());
      }
      constr.delete();
      Enumeration<MethodDef> mds = cd.getMethods();
      while (mds.hasMoreElements()){
        MethodDef m = mds.nextElement();
        sigs = m.getSignatures();
        while (sigs.hasMoreElements()){
          MethodDef.Signature sig = sigs.nextElement();
          m.removeSignature(sig.getId());
        }
        m.delete();
      }
      ClassDef scd = cd.getSuperClass();
      // Gives back one lock on the superclass's counter.
      if (scd != null)
        lockClass(scd.getClassName(), UNLOCK);
      map.remove(name);
      cdOrder.remove(name);
      inUseCounter.remove(name);
      r = true;
    }
    return r;
  }
  
  /**
   * Called after a ClassDef has renamed itself: finds its old key by identity, then re-keys map
   * and counter and keeps its position in cdOrder. The method locks and lock listeners of its
   * signatures, and the locks its code holds, follow the new name.
   */
  public void notifyClassNameChanged(ClassDef cd){
    String oldName = null;
    Enumeration<String> keys = map.keys();
    while (keys.hasMoreElements() && oldName == null){
      String k = keys.nextElement();
      ClassDef cdTmp = map.get(k);
      if (cdTmp == cd){
        oldName = k;
      }
    }
    if (oldName != null){
      map.remove(oldName);
      // The index is taken before removal, so insertElementAt puts the new name back at the same
      // position.
      int i = cdOrder.indexOf(oldName);
      cdOrder.remove(oldName);
      Counter c = inUseCounter.get(oldName);
      inUseCounter.remove(oldName);
      map.put(cd.getClassName(), cd);
      cdOrder.insertElementAt(cd.getClassName(), i);
      inUseCounter.put(cd.getClassName(), c);
      Vector<ClassLockListener> cls = classLockListeners.remove(oldName);
      if (cls != null)
        classLockListeners.put(cd.getClassName(), cls);
      Vector<SignatureChangeListener> scls = signatureChangeListener.remove(oldName);
      if (scls != null)
        signatureChangeListener.put(cd.getClassName(), scls);
      renameSignatureIds(methodInUseCounter, oldName, cd.getClassName());
      renameSignatureIds(methodUsedByClass, oldName, cd.getClassName());
      renameSignatureIds(methodLockListeners, oldName, cd.getClassName());
      for (Vector<String> classes : methodUsedByClass.values()){
        int j = classes.indexOf(oldName);
        if (j >= 0)
          classes.set(j, cd.getClassName());
      }
    }
  }

  /**
   * Moves the entries keyed by a signature id of class oldName to the same id of class newName.
   */
  protected static <V> void renameSignatureIds(Hashtable<String, V> bySigId, String oldName, String newName){
    // Iterates over a copy of the keys because the table changes inside the loop. With oldName "A"
    // and newName "B", "A.run" becomes "B.run", while "AB.run" stays untouched because of the dot
    // in the prefix.
    for (String sigId : new Vector<String>(bySigId.keySet())){
      if (sigId.startsWith(oldName + "."))
        bySigId.put(newName + sigId.substring(oldName.length()), bySigId.remove(sigId));
    }
  }
  
  public ClassDef getClassDef(String name){
    return map.get(name);
  }
  
  /**
   * Hashtable enumeration does not follow insertion order, so this can be any class, not
   * necessarily the first one in cdOrder.
   */
  public ClassDef getFirstClassDef(){
    Enumeration<ClassDef> cds = map.elements();
    if (cds.hasMoreElements())
      return cds.nextElement();
    else
      return null;
  }
  
  public Enumeration<ClassDef> getClassDefs(){
    return map.elements();
  }
  
  /**
   * Returns the live list, so a caller's changes alter the saved and generated order.
   */
  public Vector<String> getClassOrder(){
    return cdOrder;
  }
  
  public Enumeration<String> getClassNames(){
    return map.keys();
  }
  
  
  
  /**
   * Array type names are first reduced with VarDecl.arrayType, and names without a counter are
   * ignored. Example: counts going 0→1 send LOCKED, 1→2 and 2→1 send nothing, and 1→0 sends
   * UNLOCKED.
   */
  public void lockClass(String name, int mode){
    if (VarDecl.isArrayType(name)){
      name = VarDecl.arrayType(name);
    }
    Counter c = inUseCounter.get(name);
    if (c !=  null){
      int v1 = c.getValue();
      c.increment(mode);
      int v2 = c.getValue();
      // listeners are only told when the lock state flips
      if ((v1 <= 0 && v2 > 0) || (v1 > 0 && v2 <= 0)){
        Vector<ClassLockListener> ls = classLockListeners.get(name);
        if (ls!= null && ls.size() > 0)
          synchronized (ls) {
            ClassLockEvent evt = new ClassLockEvent(this, (v2 > 0 ? ClassLockEvent.LOCKED : ClassLockEvent.UNLOCKED), name);
            
            for (int i=0; i<ls.size(); i++){
              ls.elementAt(i).classLockState(evt);
            }
            
          }
      }
    }
  }
  
  public boolean isClassLocked(String name){
    Counter c = inUseCounter.get(name);
    if (c != null){
      if (c.intValue() > 0)
        return true;
      else
        return false;
    }
    else
      return false;
  }
  
  /**
   * Keeps two records: the set of classes using sigId and a lock count. A change in whether
   * lockeByClass is in the set goes through classUsedMethod to listeners owned by that class, or
   * whose owner's ClassDef passes cd.isInherited. Count crossings are reported as in lockClass.
   * The set holds a class once but the count does not: class A locking twice gives set {A} and
   * count 2, and one UNLOCK empties the set while the count stays at 1, so the method is still
   * locked.
   */
  public void lockMethod(String lockeByClass, String sigId, int mode){
    if (lockeByClass == null)
      System.out.println("lockedByClass is NULL");
    System.out.println("LOCK: "+sigId+" mode="+mode+" locked by="+lockeByClass);

    Vector<String> classes = methodUsedByClass.get(sigId);
    if (classes == null && mode == LOCK){
      classes = new Vector<String>();
      methodUsedByClass.put(sigId, classes);
    }
    boolean b1 = (classes != null ? classes.contains(lockeByClass) : false);
    if (mode == LOCK && !b1)
      classes.add(lockeByClass);
    else if (mode == UNLOCK && classes != null){
      classes.remove(lockeByClass);
    }
    boolean b2 = (classes != null ? classes.contains(lockeByClass) : false);
    
    Vector<MethodLockListener> ls = methodLockListeners.get(sigId);
    if (b2 != b1 && ls != null){
      ClassDef cd = getClassDef(lockeByClass);
      for (int i=0; i<ls.size(); i++){
        MethodLockListener l = ls.elementAt(i);
        if (l.getOwnerClass().equals(lockeByClass)){
          l.classUsedMethod(sigId, b2);
        }
        else {
          if (cd.isInherited(getClassDef(l.getOwnerClass()))){
            l.classUsedMethod(sigId, b2);
          }
        }
      }
    }
      
    Counter c = methodInUseCounter.get(sigId);

    // An UNLOCK for a signature with no counter changes nothing.
    if (c == null && mode == LOCK){
      c = new Counter();
      methodInUseCounter.put(sigId, c);
    }
    if (c !=  null){
      int v1 = c.getValue();
      c.increment(mode);
      int v2 = c.getValue();

      if ((v1 <= 0 && v2 > 0) || (v1 > 0 && v2 <= 0)){
        if (ls!= null && ls.size() > 0)
          synchronized (ls) {
            MethodLockEvent evt = new MethodLockEvent(this, (v2 > 0 ? MethodLockEvent.LOCKED : MethodLockEvent.UNLOCKED), sigId);
            
            for (int i=0; i<ls.size(); i++){
              ls.elementAt(i).methodLockState(evt);
            }
            
          }
      }
    }
  }
  
  public boolean isMethodLocked(String sigId){
    boolean r = false;
    Counter c = methodInUseCounter.get(sigId);
   if (c != null)
      r = c.intValue() > 0;
    return r;
  }
  
  public boolean isMethodLockedByClass(String sigId, String className){
    boolean b = false;
    Vector<String> classes = methodUsedByClass.get(sigId);
    if (classes != null)
      b = classes.contains(className);
    return b;
  }
           
  /**
   * Creates a zero counter if none exists, so a listener registered with sendStatus is told
   * UNLOCKED.
   */
  public void addMethodLockCounter(String sigId){
    if (!methodInUseCounter.containsKey(sigId)){
      methodInUseCounter.put(sigId, new Counter());
    }
  }
  
  /**
   * Returns true when no counter exists or when the unlocked counter was removed, and false while
   * the signature is still locked.
   */
  public boolean removeMthodLockCounter(String sigId){
    boolean r = true;
    if (methodInUseCounter.containsKey(sigId)){
      r = false;
      if (!isMethodLocked(sigId)){
        r = true;
        methodInUseCounter.remove(sigId);
      }
    }
    return r;
  }
    
  /**
   * A constructor is recognised by an id whose method name equals the class name; otherwise the
   * method is looked up by name. An unknown class or method yields null.
   */
  public MethodDef.Signature getSignature(String sigId){
    MethodDef.Signature s = null;
    String className = MethodDef.getClassFromSI(sigId);
    String methodName = MethodDef.getMethodFromSI(sigId);
    ClassDef cd = getClassDef(className);
    if (cd != null){
      if (className.equals(methodName)){
        s = cd.getConstructors().getSignature(sigId);
      }
      else {
        MethodDef md = cd.getMethod(methodName);
        if (md != null)
          s = md.getSignature(sigId);
      }
    }
    return s;
  }
  
  /**
   * Writes the classes in cdOrder under one "classes" element, leaving out names found in
   * ObjectInstance.lib.
   */
  public Element toXML(Document doc){
    Element root = doc.createElement(TAG_CLASSES);
    for (int i=0; i<cdOrder.size(); i++){
      ClassDef cd = getClassDef(cdOrder.elementAt(i));
      if (ObjectInstance.lib.get(cd.getClassName()) == null)
        root.appendChild(cd.toXML(doc));
    }
    return root;
  }
  
  /**
   * Unlike the whole-program variant, this also renders a library class; an unknown name yields a
   * fixed message string instead of code.
   */
  public String toJava(ResourceBundle rb, String className){
    ClassDef cd = getClassDef(className);
    if (cd != null){
      StringBuffer code = new StringBuffer();
      cd.toJava("   ", "\n", code, rb);
      return code.toString();
    }
    else
      return "Klasse "+className+" existiert nicht!";
  }
  
  /**
   * Renders the classes in cdOrder, skipping library classes; each starts from a newline prefix,
   * with three spaces per indentation step.
   */
  public String toJava(ResourceBundle rb){
    StringBuffer code = new StringBuffer();
    String ind = "   ";
    String currInd = "\n";
    for (int i=0; i<cdOrder.size(); i++){
      ClassDef cd = getClassDef(cdOrder.elementAt(i));
      if (ObjectInstance.lib.get(cd.getClassName()) == null)
        cd.toJava(ind, currInd, code, rb);
    }
    return code.toString();
    
  }
  
  
}
