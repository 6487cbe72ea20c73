package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A context for analyses.<p>
 * 
 * Collects information on variable, attribute, and parameter 
 * names, their types, and where they are in use.
 */
public class Context {
  /** Lock operation */
  public static final boolean LOCK = true;
  /** Unlock operation */
  public static final boolean UNLOCK = false;

  /** Class manager */
  ClassManager cm;
  /** map: attribute names to types */
  Hashtable<String,VarDecl> attToType;
  /** map: parameter names to types */
  Hashtable<String,VarDecl> parToType;
  /** map: variable names to types */
  Hashtable<String,VarDecl> varToType;
  /** list: variable usage */
  Hashtable<String,Vector<IdentifierReference>> varInUse;
  /** list: parameter usage */
  Hashtable<String,Vector<IdentifierReference>> parInUse;
  /** list: attribute usage */
  Hashtable<String,Vector<IdentifierReference>> attInUse;
  
  /** List of all registered context listeners */
  Vector<ContextListener> listeners;
  /** List of listeners that are informed when a THIS-reference is locked or released */
  Vector<ThisClassInUseListener> thisClassInUseListener;

  /** Enumeration on objects in this context, collected in advance */
  class EnumObjects implements Enumeration<String>
  {
    /** no other classes are searched for instances of the type */
    public static final int NO_OTHER_CLASSES = 0;
    /** subclasses of this type are searched for instances of the type */
    public static final int SUBCLASSES = 1;
    /** superclasses of this type are searched for instances of the type */
    public static final int SUPERCLASSES = 2;

    Enumeration<String> os;

    public EnumObjects()
    {
      this(null, false);
    }

    public EnumObjects(String type, boolean arrays)
    {
      Hashtable<String,VarDecl> set = new Hashtable<String, VarDecl>();

      create(set, type, arrays);
    }

    public EnumObjects(String type, boolean arrays, int mode)
    {
      Hashtable<String,VarDecl> set = new Hashtable<String, VarDecl>();
      String t = type;
      
      // An array type is reduced to its element type before the search. A request for an array of
      // T then matches elements of type T, and arrays of T only when the arrays flag is set.
      if (VarDecl.isArrayType(t))
        t = VarDecl.arrayType(t);
      
      switch (mode) {
      case NO_OTHER_CLASSES:
        create(set, t, arrays);
        break;
      case SUBCLASSES:
        createWithSubClasses(set, t, arrays);
        break;
      case SUPERCLASSES:
        createWithSuperClasses(set, t, arrays);
        break;
      }
      // Runs the plain pass again after any mode-specific pass. Hashtable.put overwrites on
      // duplicate keys, so this adds no duplicates. It does replace os, so the keys come from the
      // set as it stands after every pass.
      create(set, t, arrays);
    }
    
    public void create(Hashtable<String,VarDecl> set ,String type, boolean arrays)
    {
      // Attributes go in first, then parameters, then variables. Since put overwrites, when one
      // name is in several maps the variable's declaration is the one stored.
      Enumeration<String> es = attToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = attToType.get(o);
        // A null type accepts every entry. "<T>" is a wildcard that matches any declared type and
        // any array element type.
        if (type == null)
          set.put(o,vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      es = parToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = parToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      es = varToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = varToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      // The result enumerates the key set built up over all passes, not only the entries this call
      // added.
      os = set.keys();
    }

    public void createWithSubClasses(Hashtable<String,VarDecl> set ,String type, boolean arrays)
    {
      Enumeration<String> es = attToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = attToType.get(o);
        if (type == null)
          set.put(o,vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }
      
      // look into subclasses
      if (type!=null) {
        if (type.equals("<T>")) {
          Enumeration<ClassDef> cs = getClassManager().getClassDefs();
          while (cs.hasMoreElements()) {
            ClassDef cd = cs.nextElement();
System.out.println("********** class="+cd.getClassName());
            Enumeration<String> scs = cd.getSubClasses();
            while (scs.hasMoreElements()) {
              String sc = scs.nextElement();
System.out.println("**********    subclass="+sc);
              createWithSubClasses(set, sc, arrays);
            }
          }
        }
        else {
System.out.println("TYPE="+type);
          // The named type must be known to the class manager. getClassDef's result is
          // dereferenced with no null check.
          ClassDef cd = getClassManager().getClassDef(type);
          Enumeration<String> scs = cd.getSubClasses();
          while (scs.hasMoreElements()) {
            createWithSubClasses(set, scs.nextElement(), arrays);
          }
        }
      }

      es = parToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = parToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      es = varToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = varToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      os = set.keys();
    }
    
    public void createWithSuperClasses(Hashtable<String,VarDecl> set ,String type, boolean arrays)
    {
      Enumeration<String> es = attToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = attToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }
      
      // look into superclasses
      if (type!=null) {
        if (type.equals("<T>")) {
          Enumeration<ClassDef> cs = getClassManager().getClassDefs();
          while (cs.hasMoreElements()) {
            ClassDef cd = cs.nextElement();
            ClassDef scd = cd.getSuperClass();
            if (scd != null) {
              createWithSuperClasses(set, scd.getClassName(), arrays);
            }
          }
        }
        else {
          ClassDef cd = getClassManager().getClassDef(type);
          ClassDef scd = cd.getSuperClass();
          if (scd != null) {
            createWithSuperClasses(set, scd.getClassName(), arrays);
          }
        }
      }

      es = parToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = parToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      es = varToType.keys();
      while (es.hasMoreElements()) {
        String o = es.nextElement();
        VarDecl vd = varToType.get(o);
        if (type == null)
          set.put(o, vd);
        else if (vd.getVarType().equals(type) || type.equals("<T>")) {
          set.put(o, vd);
        }
        else if (arrays && vd.isArrayType() && (vd.getArrayType().equals(type) || type.equals("<T>")))
          set.put(o, vd);
      }

      os = set.keys();
    }
    
    /* (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements()
    {
      return os.hasMoreElements();
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public String nextElement()
    {
      return os.nextElement();
    }
  }

  /** Lazy enumeration on objects in this context */
  class EnumObjects_ implements Enumeration<String>
  {
    String type;
    Enumeration<String> os;
    String ne;
    Hashtable<String,VarDecl> map;
    int check;
    boolean arrays;

    public EnumObjects_()
    {
      this(null, false);
    }

    public EnumObjects_(String type, boolean arrays)
    {
      this.type = type;
      this.arrays = arrays;
      
      os = varToType.keys();
      ne = null;
      map = varToType;
      check = 0;
      // Looks ahead so that ne holds the next match or null. hasMoreElements depends on that
      // invariant.
      while (os.hasMoreElements() && ne == null) {
        String o = os.nextElement();
        VarDecl vd = map.get(o);
  
        if (type == null)
          ne = o;
        else if (vd.getVarType().equals(type))
          ne = o;
        else if (arrays && vd.isArrayType() && vd.getArrayType().equals(type))
          ne = o;
      }
      if (ne == null) {
        os = parToType.keys();
        map = parToType;
        check = 1;
        while (os.hasMoreElements() && ne == null) {
          String o = os.nextElement();
          VarDecl vd = map.get(o);
  
          // Parameters hidden by a variable of the same name are skipped, so each name is reported
          // once.
          if (varToType.containsKey(o))
            ;
          else if (type == null)
            ne = o;
          else if (vd.getVarType().equals(type))
            ne = o;
          else if (arrays && vd.isArrayType() && vd.getArrayType().equals(type))
            ne = o;
        }
      }
      if (ne == null) {
        os = attToType.keys();
        map = attToType;
        check = 2;
        while (os.hasMoreElements() && ne == null) {
          String o = os.nextElement();
          VarDecl vd = map.get(o);
  
          // Attributes hidden by a variable or a parameter are skipped.
          if (varToType.containsKey(o))
            ;
          else if (parToType.containsKey(o))
            ;
          else if (type == null)
            ne = o;
          else if (vd.getVarType().equals(type))
            ne = o;
          else if (arrays && vd.isArrayType() && vd.getArrayType().equals(type))
            ne = o;
        }
      }
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements()
    {
      if (ne != null)
        return true;
      else
        return false;
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public String nextElement()
    {
      // Returns the look-ahead value and moves on to the next match. Once exhausted it returns
      // null rather than throwing.
      String current = ne;
      ne = null;

      while (os.hasMoreElements() && ne == null) {
        String o = os.nextElement();
        VarDecl vd = map.get(o);
        boolean usable = true;
  
        switch (check) {
        // Falls through on purpose: in phase 2 both the parameter and the variable shadowing are
        // checked, in phase 1 only the variable one.
        case 2:
          usable = !parToType.containsKey(o);
        case 1:
          usable = usable && !(varToType.containsKey(o));
        }
        // With a null type every key is taken and the usable flag is ignored. Shadowed names can
        // therefore come back in a later phase.
        if (type == null)
          ne = o;
        else if (vd.getVarType().equals(type) && usable)
          ne = o;
        else if (arrays && vd.isArrayType() && vd.getArrayType().equals(type) && usable)
          ne = o;
      }
      // A phase moves on only when the current map is used up. Phases run in order 0 to 2 and
      // never go back.
      if (ne == null && check == 0) {
        os = parToType.keys();
        map = parToType;
        check = 1;
        while (os.hasMoreElements() && ne == null) {
          String o = os.nextElement();
          VarDecl vd = map.get(o);
  
          if (type == null)
            ne = o;
          else if (vd.getVarType().equals(type) && !varToType.containsKey(o))
            ne = o;
          else if (arrays && vd.isArrayType() && vd.getArrayType().equals(type) && !varToType.containsKey(o))
            ne = o;
        }
      }
      if (ne == null && check==1) {
        os = attToType.keys();
        map = attToType;
        check = 2;
        while (os.hasMoreElements() && ne == null) {
          String o = os.nextElement();
          VarDecl vd = map.get(o);
  
          if (type == null)
            ne = o;
          else if (vd.getVarType().equals(type) && !varToType.containsKey(o) && !parToType.containsKey(o))
            ne = o;
          else if (arrays && vd.isArrayType() && vd.getArrayType().equals(type) && !varToType.containsKey(o) && !parToType.containsKey(o))
            ne = o;
        }
      }

      return current;
    }
  }

  /**
   * Creates a new empty context.
   *
   * @param cm class manager
   */
  public Context(ClassManager cm)
  {
    this.cm = cm;
    attToType = new Hashtable<String,VarDecl>();
    parToType = new Hashtable<String,VarDecl>();
    varToType = new Hashtable<String,VarDecl>();
    varInUse  = new Hashtable<String,Vector<IdentifierReference>>();
    parInUse  = new Hashtable<String,Vector<IdentifierReference>>();
    attInUse  = new Hashtable<String,Vector<IdentifierReference>>();
    listeners = new Vector<ContextListener>();
    thisClassInUseListener = new Vector<ThisClassInUseListener>();
  }

  /**
   * Creates a new context sharing class manager, attributes, 
   * and attribute usage with the given other context.
   * Other information is copied.
   * 
   * @param cm class manager
   * @param attToType attributes
   * @param parToType parameters
   * @param varToType variables
   * @param varInUse variable usage
   * @param parInUse parameter usage
   * @param attInUse attribute usage
   * @param thisClassInUseListener
   */
  protected Context(ClassManager cm, 
                    Hashtable<String,VarDecl> attToType, Hashtable<String,VarDecl> parToType, Hashtable<String,VarDecl> varToType,
                    Hashtable<String,Vector<IdentifierReference>> varInUse, Hashtable<String,Vector<IdentifierReference>> parInUse, Hashtable<String,Vector<IdentifierReference>> attInUse,
                    Vector<ThisClassInUseListener> thisClassInUseListener)
  {
    this.cm=cm;
    // Attributes, attribute usage and this-listeners are shared by reference, so changes to them
    // are seen by every copy.
    this.attToType = attToType;
    // Parameters, variables and their usage maps are shallow copies, so additions and removals
    // stay local to this context. The usage Vectors inside are still the same objects, so
    // reference lists are shared with the source context.
    this.parToType = (Hashtable<String,VarDecl>)parToType.clone();
    this.varToType = (Hashtable<String,VarDecl>)varToType.clone();
    this.attInUse  = attInUse;
    this.parInUse  = (Hashtable<String,Vector<IdentifierReference>>)parInUse.clone();
    this.varInUse  = (Hashtable<String,Vector<IdentifierReference>>)varInUse.clone();
    // Context listeners are not carried over; a copy starts with none.
    listeners = new Vector<ContextListener>();
    this.thisClassInUseListener = thisClassInUseListener;
  }

  /**
   * Returns a new context sharing class manager, attributes, 
   * and attribute usage with this one.
   * Other information is copied.
   * 
   * @return a new context sharing some information with this one
   */
  public Context getCopy()
  {
    return new Context(cm, attToType, parToType, varToType, varInUse, parInUse, attInUse, thisClassInUseListener);
  }
  
  /**
   * Adds a context listener.
   * 
   * @param l listener to add
   */
  public synchronized void addContextListener(ContextListener l)
  {
    if (l!=null && !listeners.contains(l))
      listeners.add(l);
  }
  
  /**
   * Removes a context listener.
   * 
   * @param l listener to remove
   */
  public synchronized void removeContextListener(ContextListener l)
  {
    if (l != null)
      listeners.remove(l);
  }

  /**
   * Adds a listener that is notified when a THIS-reference is locked or released.
   * 
   * @param l listener to add
   */
  public synchronized void addThisClassInUseListener(ThisClassInUseListener l)
  {
    if (l!=null && !thisClassInUseListener.contains(l)) {
      thisClassInUseListener.add(l);
    }
  }
  
  /**
   * Removes a listener that is notified if a THIS-reference is locked or released.
   * 
   * @param l listener to remove
   */
  public synchronized void removeThisClassaInUseListener(ThisClassInUseListener l)
  {
    if (l!=null) {
      thisClassInUseListener.remove(l);
    }
  }
  
  /**
   * Returns the class manager.
   * 
   * @return class manager
   */
  public ClassManager getClassManager()
  {
    return cm;
  }

  /**
   * Notifies listeners that this context was cleared.
   */
  protected synchronized void notifyListeners()
  {
    // The event carries whether the context holds any object after the change. It is sent only
    // when that state flips.
    ContextEvent evt = new ContextEvent(this, 0, containsObject());
    for (int i=0; i<listeners.size(); ++i) {
      listeners.elementAt(i).contextCleared(evt);
    }
  }

  /**
   * Adds a variable to this context. Fails if given identifier is already in use.
   * If the signature ID of the variable matches that of a parameter
   * or argument currently stored in information about reference 
   * signature IDs the type must be equal otherwise the method returns
   * false. The signature IDs in the reference signature ID list 
   * are removed.
   * 
   * @param vd new variable
   * @param sigId signature ID of parameter
   * @return true if successful
   */
  public boolean addVariable(VarDecl vd, String sigId)
  {
    // variable names must be unique
    if (varInUse.containsKey(vd.getVarName()))
      return false;
    
    // is a parameter of this name referenced with the signature ID?
    Vector<IdentifierReference> tmpIrs = new Vector<IdentifierReference>();
    Vector<IdentifierReference> irs = parInUse.get(vd.getVarName());
    if (irs != null) {
      // compare signature ids
      for (int i=0; i<irs.size(); ++i) {
        IdentifierReference ir = irs.elementAt(i);
        if (ir.isEqual(sigId)) {
          // if yes, then types must be equal
          if (vd.getVarType().equals(ir.getIdentifier().getVarType())) {
            tmpIrs.add(ir);
          }
          else {
            return false;
          }
        }
      }
      // remove from parameter list
      for (int i=0; i<tmpIrs.size(); ++i) {
        // Removal is done after the scan so the loop index over irs stays valid.
        irs.remove(tmpIrs.elementAt(i));
      }
    }
    
    // is an attribute of this name referenced with the signature ID?
    if (tmpIrs.size()>0) {
      // nothing to do
    }
    else {
      irs = attInUse.get(vd.getVarName());
      if (irs != null) {
        // compare signature ids
        for (int i=0; i<irs.size(); ++i) {
          IdentifierReference ir = irs.elementAt(i);
          if (ir.isEqual(sigId)) {
            // if yes, then types must be equal
            if (vd.getVarType().equals(ir.getIdentifier().getVarType())) {
              tmpIrs.add(ir);
            }
            else {
              return false;
            }
          }
        }
        // remove from attribute list
        for (int i=0; i<tmpIrs.size(); ++i) {
          irs.remove(tmpIrs.elementAt(i));
        }
      }
    }

    boolean hadObject = containsObject();
    // The references taken over become the variable's own usage list, and they return to their
    // source on removal.
    varInUse.put(vd.getVarName(), tmpIrs);
    varToType.put(vd.getVarName(), vd);
    // lock the class in the class manager 
    cm.lockClass(vd.getVarType(),ClassManager.LOCK);
    // ...notify if the presence of objects changed
    if (hadObject!=containsObject()) {
      notifyListeners();
    }
    return true;
  }
  
  /**
   * Adds a variable to this context.
   * 
   * @param name name of the new variable
   * @param type type of the new variable
   * @param sigId signature ID
   */
  public void addVariable(String name, String type, String sigId)
  {
    addVariable(new VarDecl(name,type), sigId);
  }
  
  /**
   * Removes a variable from this context.
   * 
   * @param name variable name
   * @param sigId signature ID of parameter
   * @return true if successful
   */
  public boolean removeVariable(String name, String sigId)
  {
    if (!varInUse.containsKey(name))
      return false;
    
    boolean hadObject =containsObject();

    Vector<IdentifierReference> irs = varInUse.get(name);
    // Open references are handed back to a parameter or attribute of the same name, but only if
    // its declaration is identical. Otherwise removal fails and the variable stays.
    if (irs.size() > 0) {
      VarDecl vd = varToType.get(name);
      // is variable a parameter or attribute after removal?
      if (parInUse.containsKey(name)) {
        if (!parToType.get(name).identical(vd))
          return false;
        parInUse.get(name).addAll(irs);
      }
      else if (attInUse.containsKey(name)) {
        if (!attToType.get(name).identical(vd))
          return false;
        attInUse.get(name).addAll(irs);
      }
    }
    
    String type = varToType.get(name).getVarType();
    varToType.remove(name);
    varInUse.remove(name);
    cm.lockClass(type,ClassManager.UNLOCK);
    
    if (hadObject!=containsObject()) {
      notifyListeners();
    }
    return true;
  }

  /**
   * Adds an attribute to this context.
   * 
   * @param vd new attribute
   * @return true if successful
   */
  public boolean addAttribute(VarDecl vd)
  {
    if (attInUse.containsKey(vd.getVarName()))
      return false;
    
    boolean hadObject = containsObject();
    attToType.put(vd.getVarName(), vd);
    attInUse.put(vd.getVarName(), new Vector<IdentifierReference>());

    // lock the class in the class manager
    if (!vd.getVarName().equals("this")) {
      cm.lockClass(vd.getVarType(),ClassManager.LOCK);
    }
    if (hadObject!=containsObject()) {
      notifyListeners();
    }
    return true;
  }
  
  /**
   * Adds an attribute to this context.
   * 
   * @param name attribute name
   * @param type attribute type
   * @return true if successful
   */
  public boolean addAttribute(String name, String type)
  {
    return addAttribute(new VarDecl(name,type));
  }
  
  /**
   * Removes an attribute from this context.
   * 
   * @param name attribute name
   * @return true if successful
   */
  public boolean removeAttribute(String name)
  {
    if (!attInUse.containsKey(name))
      return false;
    // An attribute that is still referenced cannot be removed.
    if (((Vector)attInUse.get(name)).size() > 0)
      return false;
    
    boolean hadObject =containsObject();
    String type = attToType.get(name).getVarType();
    attToType.remove(name);
    attInUse.remove(name);
    cm.lockClass(type,ClassManager.UNLOCK);
    
    if (hadObject!=containsObject()) {
      notifyListeners();
    }
    return true;
  }

  /**
   * Returns a list of variable declarations for those attributes 
   * which are used in this context.
   * 
   * @return used attributes, references are equal to variable declarations in this context
   */
  public Vector<VarDecl> getUsedAttributes()
  {
    Enumeration<VarDecl> as = attToType.elements();
    Vector<VarDecl> uas = new Vector<VarDecl>();
    while (as.hasMoreElements()) {
      VarDecl v = as.nextElement();
      // Every attribute is given a usage entry in addAttribute, so this check passes for all of
      // them.
      if (attInUse.containsKey(v.getVarName())) {
        uas.add(v);
      }
    }
    return uas;
  }
  
  /**
   * Returns a list of referenced classes.
   * 
   * @return referenced classes
   */
  public Hashtable<String,ClassDef> getReferencedClasses()
  {
    Hashtable<String,ClassDef> clRefs = new Hashtable<String,ClassDef>();
    ClassManager cm = getClassManager();
    
    // Every entry in a usage map needs a matching declaration, or get returns null and the call
    // throws.
    Enumeration<String> vs = attInUse.keys();
    while (vs.hasMoreElements()) {
      String t = attToType.get(vs.nextElement()).getVarType();
      clRefs.put(t,cm.getClassDef(t));
    }
    
    vs = parInUse.keys();
    while (vs.hasMoreElements()) {
      String t = parToType.get(vs.nextElement()).getVarType();
      clRefs.put(t,cm.getClassDef(t));
    }

    vs = varInUse.keys();
    while (vs.hasMoreElements()) {
      String t = varToType.get(vs.nextElement()).getVarType();
      clRefs.put(t,cm.getClassDef(t));
    }
  
    return clRefs;
  }


  /**
   * Adds a parameter to this context. Fails if given identifier is already in use.
   * If the signature ID of the parameter matches that of an argument currently stored in information 
   * about reference signature IDs the type must be equal otherwise the
   * method returns false. The signature IDs in the reference signature ID
   * list are removed.
   *  
   * @param vd new parameter
   * @param sigId signature ID of parameter
   * @return true if successful
   */
  public boolean addParameter(VarDecl vd, String sigId)
  {
    // parameter names must be unique
    if (parInUse.containsKey(vd.getVarName()))
      return false;
    
    // is an attribute of this name referenced with the signature ID?
    Vector<IdentifierReference> tmpIrs = new Vector<IdentifierReference>();
    Vector<IdentifierReference> irs = attInUse.get(vd.getVarName());
    if (irs != null) {
      // compare signature ids
      for (int i=0; i<irs.size(); ++i) {
        IdentifierReference ir = irs.elementAt(i);
        if (ir.isEqual(sigId)) {
          // if yes, then types must be equal
          if (vd.getVarType().equals(ir.getIdentifier().getVarType())) {
            tmpIrs.add(ir);
          }
          else {
            return false;
          }
        }
      }
      // remove from attribute list
      for (int i=0; i<tmpIrs.size(); ++i) {
        irs.remove(tmpIrs.elementAt(i));
      }
    }

    boolean hadObject = containsObject();
    parToType.put(vd.getVarName(), vd);
    parInUse.put(vd.getVarName(), tmpIrs);
    // lock the class in the class manager
    cm.lockClass(vd.getVarType(),ClassManager.LOCK);
    if (hadObject!=containsObject()) {
      notifyListeners();
    }
    return true;
  }

  /**
   * Adds a parameter to this context.
   * 
   * @param name parameter name
   * @param type parameter type
   * @param sigId signature id of parameter type
   * @return true if successful
   */
  public boolean addParameter(String name, String type, String sigId)
  {
    return addParameter(new VarDecl(name,type), sigId);
  }

  /**
   * Returns true if an instance of a class is in this context.
   * 
   * @return Object in variable or parameter
   */
  public boolean containsObject()
  {
    if (attToType.size()<=0 && parToType.size()<=0 && varToType.size()<=0)
      return false;
    else 
      return true;
  }
  
  /**
   * @param type type
   * @return true if an instance of type is in list
   */
  public boolean containsObjectOfType(String type)
  {
    // Includes subclasses, and the type must be known to the class manager, or getClassDef is
    // dereferenced as null.
    return getObjectsUseSubclasses(type).hasMoreElements();
  }
  
  /**
   * Removes a parameter from this context.
   * 
   * @param name parameter name
   * @return true if successful
   */
  public boolean removeParameter(String name)
  {
    if (!parInUse.containsKey(name))
      return false;
    
    Vector<IdentifierReference> irs = parInUse.get(name);
    // A referenced parameter can only be removed when an identical attribute can take over its
    // references.
    if (irs.size() > 0) {
      // is parameter an attribute after removal?
      VarDecl vd = parToType.get(name);
      Vector<IdentifierReference> ars = attInUse.get(name);
      if (ars == null)
        return false;
      if (!attToType.get(name).identical(vd))
        return false;
      ars.addAll(irs);
    }
    
    boolean hadObject =containsObject();
    String type = parToType.get(name).getVarType();
    parToType.remove(name);
    parInUse.remove(name);
    cm.lockClass(type,ClassManager.UNLOCK);
    
    if (hadObject!=containsObject()) {
      notifyListeners();
    }
    return true;
  }
  
  /**
   * Gives the references made under a signature ID the signature's new ID.
   * 
   * @param oldId signature ID before
   * @param newId signature ID after
   */
  public void renameSignatureId(String oldId, String newId)
  {
    renameSignatureId(varInUse, oldId, newId);
    renameSignatureId(parInUse, oldId, newId);
    renameSignatureId(attInUse, oldId, newId);
  }

  /**
   * Gives the references of one usage table made under oldId the ID newId.
   */
  protected static void renameSignatureId(Hashtable<String,Vector<IdentifierReference>> inUse, String oldId, String newId)
  {
    for (Vector<IdentifierReference> irs : inUse.values()) {
      for (IdentifierReference ir : irs) {
        if (oldId.equals(ir.sigId))
          ir.sigId = newId;
      }
    }
  }
  
  /**
   * Locks an object in variables, parameters, or attributes that match
   * the given signature id.
   * 
   * @param name name of identifier
   * @param sigId signature ID
   * @param instr instruction to store
   * @param mode LOCK or UNLOCK
   */
  public void lock(String name, String sigId, Instruction instr, boolean mode)
  {
	String idx = null;
	// An "[L:n]" suffix is removed and leaves no index to lock. For example "a[L:3]" becomes "a".
	// A "[word]" index names a second identifier, which is locked as well: "a[i]" locks "a" and
	// "i".
	if (name.matches("\\w*\\[L:\\d*\\]")) {
		name = name.substring(0,name.indexOf('['));
	}
	else if (name.matches("\\w*\\[\\w*\\]")) {
		idx = name.substring(name.indexOf('[')+1,name.indexOf(']'));
		name = name.substring(0,name.indexOf('['));
	}
	
    Vector<IdentifierReference> irs;
    
    // The lookup order is variable, then parameter, then attribute, which follows the shadowing
    // order. Unknown names are ignored.
    if (varInUse.containsKey(name)) {
      IdentifierReference ir = new IdentifierReference(varToType.get(name), sigId, instr);
      irs = varInUse.get(name);
      if (mode) {
        irs.add(ir);
      }
      else if (!mode) {
        // Removal uses IdentifierReference.equals, which requires the same instruction instance
        // and treats a null identifier or signature ID as a wildcard.
        irs.remove(ir);
      }
    }
    else if (parInUse.containsKey(name)) {
      IdentifierReference ir = new IdentifierReference(parToType.get(name), sigId, instr);
      irs = parInUse.get(name);
      if (mode) {
        irs.add(ir);
      }
      else if (!mode) {
        irs.remove(ir);
      }
    }
    else if (attInUse.containsKey(name)) {
      IdentifierReference ir = new IdentifierReference(attToType.get(name), sigId, instr);
      irs = attInUse.get(name);
      if (mode) {
        irs.add(ir);
      }
      else if (!mode) {
        irs.remove(ir);
      }
    }
    else {
      // id does not exist?
      return;
    }
System.out.println("(1) lock: "+name);
    if (idx!=null) {
        if (varInUse.containsKey(idx)) {
            IdentifierReference ir = new IdentifierReference(varToType.get(idx), sigId, instr);
            irs = varInUse.get(idx);
            if (mode) {
              irs.add(ir);
            }
            else if (!mode) {
              irs.remove(ir);
            }
        }
        else if (parInUse.containsKey(idx)) {
            IdentifierReference ir = new IdentifierReference(parToType.get(idx), sigId, instr);
            irs = parInUse.get(idx);
            if (mode) {
              irs.add(ir);
            }
            else if (!mode) {
              irs.remove(ir);
            }
        }
        else if (attInUse.containsKey(idx)) {
            IdentifierReference ir = new IdentifierReference(attToType.get(idx), sigId, instr);
            irs = attInUse.get(idx);
            if (mode) {
              irs.add(ir);
            }
            else if (!mode) {
              irs.remove(ir);
            }
        }
    	System.out.println("(1a) lock: "+idx);
    }
    // we lock "this" (sent to listeners)...
    if (name.equals("this") ||
    	name.equals("super")) {
System.out.println("(2) lock: "+irs.size()+" mode="+(mode?"LOCK":"UNLOCK"));
        // ...when the first reference is added or the last one is removed
      if ((irs.size()==0 && mode==UNLOCK) ||
          (irs.size()==1 && mode==LOCK)) {
System.out.println("(3) lock: "+thisClassInUseListener);
        // Locking the listener Vector shuts out other synchronized access to it while events are
        // sent. The add and remove methods lock the Context, not this Vector.
        synchronized (thisClassInUseListener) {
          ThisClassInUseEvent evt = new ThisClassInUseEvent(this, mode?ThisClassInUseEvent.USED:ThisClassInUseEvent.NOT_USED, name); 
          for (int i=0; i<thisClassInUseListener.size(); ++i) {
        	  thisClassInUseListener.elementAt(i).thisClassInUse(evt);
          }
        }
      }
    }
  }

  /**
   * Returns if name represents a stack position, and we have a locked (= currently 
   * used) object on this position in this context.
   * 
   * @param name object identifier name
   * @return true if variable and signature IDs
   */
  public boolean isVariableLocked(String name)
  {
    VarDecl vd = varToType.get(name);
    if (vd == null)
      return false;
    // we still have an object on this
    // stack position. if used in some
    // list, the object is not released.
    // if we have a variable, then return
    // true ...
    if (attToType.containsKey(name) &&
        attToType.get(name).identical(vd)) {
      // ...except if it matches the type of an attribute
      return false;
    }
    if (parToType.containsKey(name) &&
        parToType.get(name).identical(vd)) {
      // ...except if it matches the type of an parameter 
      return false;
    }
    if (((Vector)varInUse.get(name)).size() > 0)
      return true;
    
    return false;
  }
  
  /**
   * Returns if name represents a stack position, and we have a locked (= currently 
   * used) object on this position in this context.
   * 
   * @param name object identifier name
   * @return true if variable and signature IDs
   */
  public boolean isAttributeLocked(String name)
  {
    VarDecl vd = attToType.get(name);
    if (vd == null)
      return false;

    Vector<IdentifierReference> irs = attInUse.get(name);
    boolean locked = false;
    
    // locked if not used locally either as parameter or variable
    for (int i=0; i<irs.size() && !locked; ++i) {
      IdentifierReference ir = irs.get(i);
      Instruction instr = ir.getInstruction();
      if (instr != null) {
        final Context c = instr.getContext();
        // object is considered locked if not used locally
        locked = (!c.parToType.containsKey(name) && !c.varToType.containsKey(name));
      }
    }
    
    return locked;
  }
  
  /**
   * Returns if name represents a stack position, and we have a  locked (= currently 
   * used) object on this position.
   * 
   * @param name object identifier name
   * @return true if variable and signature IDs
   */
  public boolean isParameterLocked(String name)
  {
    VarDecl vd = parToType.get(name);
    if (vd == null)
      return false;
    
    // we still have an object on this
    // stack position. if used in some
    // list, the object is not released.
    // if we have a variable, then return
    // true...
    if (attToType.containsKey(name) &&
        attToType.get(name).identical(vd)) {
      // ...except if it matches the type of an attribute
      return false;
    }
    if (varToType.containsKey(name) &&
        varToType.get(name).identical(vd)) {
      // ...except if it matches the type of a variable 
      return false;
    }
    if (parInUse.get(name).size() > 0)
      return true;
    
    return false;
  }
  
  /**
   * Returns true if object is an array.
   * 
   * @param object object expression
   * @return true if object is an array
   */
  public boolean isArray(String object)
  {
    boolean b = false;
    
    if (object != null) {
      // search for open bracket
      int i = object.indexOf('[');
      // A leading '[' at index 0 is kept, so such a string is looked up unchanged.
      if (i > 0) {
        object = object.substring(0, i);
      }

      VarDecl vd = varToType.get(object);
      if (vd != null) {
        b = vd.isArrayType();
      }
      else {
        vd = parToType.get(object);
        if (vd != null) {
          b = vd.isArrayType();
        }
        else {
          vd = attToType.get(object);
          if (vd != null)
            b = vd.isArrayType();
        }
      }
    }
    return b;
  }

  /**
   * Removes array specifiers from object name.
   * 
   * @param obj arrays expression
   * @return object without index expression
   */
  public static String getObject(String obj)
  {
    String o = obj;
    
    if ((o != null) && (o.indexOf('[') > 0))
      o = o.substring(0,o.indexOf('['));
    
    return o;
  }
  
  /**
   * Returns index expression in object.
   * 
   * @param obj array expression
   * @return index expression or null if no such expression
   */
  public static String getIndex(String obj)
  {
    String idx = null;

    // search for bracket
    int i = (obj!=null)?obj.indexOf('['):-1;
    // open bracket found and it's not the first element
    // and we have a closing bracket
    if ((i>0) && obj.endsWith("]")) {
      // For example "a[i]" yields "i". An unclosed bracket, or one at index 0, yields null.
      idx = obj.substring(i+1, obj.length()-1);
    }
    
    return idx;
  }
  
  /**
   * Adds the Java representation of element to the given buffer
   * using the given literal pool. Helper function for array handling. 
   *  
   * @param litPool literal pool
   * @param object object
   * @param code generated Java code  
   */
  public static void toJava(LiteralPool litPool, String object, StringBuffer code)
  {
    // search for bracket
    String obj = getObject(object);
    // search for bracket
    String idx = getIndex(object);
    
    if (litPool.isLiteral(obj)) {
      code.append(litPool.getLiteral(obj));
    }
    else {
      code.append(obj);
    }
    if (idx != null) {
      code.append("[");
      // Literals in the pool are swapped for their Java form in both the object and the index
      // part.
      if (litPool.isLiteral(idx)) {
        code.append(litPool.getLiteral(idx));
      }
      else {
        code.append(idx);
      }
      code.append("]");
    }
  }
  
  /**
   * Returns the type of an object.
   * 
   * @param object object expression
   * @return type of object or null if unknown
   */
  public String getType(String object)
  {
    String type = null;
    
    // store the object name here
    if (isArray(object)) {
      object = getObject(object);
    }
    
    VarDecl vd = varToType.get(object);
    if (vd!=null) {
      type = vd.getVarType();
    }
    else {
      vd = parToType.get(object);
      if (vd!=null) {
        type = vd.getVarType();
      }
      else {
        vd = attToType.get(object);
        if (vd!=null) {
          type = vd.getVarType();
        }
      }
    }
    return type;
  }

  /**
   * Returns the type of a parameter.
   * 
   * @param object object name
   * @return type of parameter or null of unknown
   */
  public String getParameterType(String object)
  {
    String type = null;
    
    VarDecl vd = parToType.get(object);
    if (vd!=null) {
      type = vd.getVarType();
    }
    
    return type;
  }

  /**
   * Returns the type of an attribute.
   * 
   * @param object object name
   * @return type of attribute or null of unknown
   */
  public String getAttributeType(String object)
  {
    String type = null;
    
    VarDecl vd = attToType.get(object);
    if (vd!=null) {
      type = vd.getVarType();
    }
    
    return type;
  }

  /**
   * Checks current object stores.
   * 
   * @param object object name
   * @return true if object is a variable, parameter, or attribute
   */
  public boolean isObject(String object)
  {
    if (varToType.containsKey(object)) {
      return true;
    }
    else if (parToType.containsKey(object)) {
      return true;
    }
    else if (attToType.containsKey(object)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Enumerates all objects of a certain type.
   * 
   * @param type type of objects
   * @return all variable and signature IDs
   */
  public Enumeration<String> getObjects(String type)
  {
      return new EnumObjects(type,false);
  }

  /**
   * Enumerates all objects of a certain type.
   * 
   * @param type type of objects
   * @return all variable and signature IDs
   */
  public Enumeration<String> getObjectsUseSubclasses(String type)
  {
      return new EnumObjects(type,false, EnumObjects.SUBCLASSES);
  }

  /**
   * Enumerates all objects of a certain type.
   * 
   * @param type type of objects
   * @return all variable and signature IDs
   */
  public Enumeration<String> getObjectsAndArraysUseSubclasses(String type)
  {
      return new EnumObjects(type,true, EnumObjects.SUBCLASSES);
  }

  /**
   * Enumerates all objects of a certain type except for supertypes.
   * 
   * @param type type of objects
   * @return all variable and signature IDs
   */
  public Enumeration<String> getObjectsAndArrays(String type)
  {
      return new EnumObjects(type,true);
  }
  
  /**
   * Enumerates all objects.
   * 
   * @return all variable and signature IDs
   */
  public Enumeration<String> getObjects()
  {
      return new EnumObjects();
  }
  
  /**
   * Storage class.
   */
  class IdentifierReference {
    /** identifier */
    VarDecl identifier;
    /** signature ID */
    String sigId;
    /** instruction performing a modification */
    Instruction instr;
    
    /**
     * Creates new instance.
     * 
     * @param identifier identifier
     * @param sigId signature id
     * @param instr instruction
     */
    public IdentifierReference(VarDecl identifier, String sigId, Instruction instr)
    {
      this.identifier = identifier;
      this.sigId = sigId;
      this.instr = instr;
    }
    
    /**
     * @return identifier
     */
    public VarDecl getIdentifier()
    {
      return identifier;
    }
    
    /**
     * @return signature id
     */
    public String getSignatureID()
    {
      return sigId;
    }
    
    /**
     * @return instruction
     */
    public Instruction getInstruction()
    {
      return instr;
    }
    
    /**
     * Compares this instance with a given signature ID.
     * 
     * @param sigId signature ID
     * @return true if signature ID matches
     */
    public boolean isEqual(String sigId)
    {
      // The stored sigId must not be null, or this throws.
      return this.sigId.equals(sigId);
    }
    
    /**
     * Compares this instance with a given signature ID and an 
     * identifier.
     * 
     * @param sigId signature ID
     * @param instr instruction
     * @return true if signature ID and instruction match
     */
    public boolean isEqual(String sigId, Instruction instr)
    {
      if (this.sigId.equals(sigId) &&
          this.instr == instr)
        return true;
      return false;
    }
    
    /**
     * Compares fields for equality.
     *  
     * @param identifier identifier
     * @param sigId signature id of instruction
     * @param instr instruction
     * @return true if fields are equal
     */
    public boolean isEqual(VarDecl identifier, String sigId, Instruction instr)
    {
      boolean b0 = false;
      boolean b1 = false;
      // The instruction must be the same instance. A null identifier or signature ID on either
      // side counts as a match.
      boolean b2 = (this.instr == instr);
      
      if (this.identifier == identifier) 
        b0 = true;
      else if (this.identifier == null) 
        b0 = true;
      else if (identifier == null)
        b0 = true;
      else 
         b0 = this.identifier.identical(identifier);
      
      if (this.sigId == sigId)
        b1 = true;
      else if (this.sigId == null)
        b1 = true;
      else if (sigId == null)
        b1 = true;
      else 
        b1 = this.sigId.equals(sigId);
      
      return b0 && b1 && b2;
    }
    
    /**
     * Compares this instance with a given object.
     * 
     * @param ir object to compare
     * @return true if both objects are equal
     */
    public boolean isEqual(IdentifierReference ir)
    {
      return isEqual(ir.identifier, ir.sigId, ir.instr);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
      if (obj != null) {
        if (obj instanceof IdentifierReference) {
          return isEqual((IdentifierReference)obj);
        }
      }
      return false;
    }
  }
}
