/*
 * Records the callable methods of one named class. Each addMethod call builds a Method and stores
 * it under its name in pLists, while mtNames keeps the distinct names in the order they were first
 * added. Overloads share one name entry and one Vector, so a lookup by name returns every
 * signature added under it. The valid flag is set from outside and is read by MethodCall.refresh
 * to decide whether objects of this class are listed.
 */
package evnovel.hooplu.edt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassAPI {
  
  /**
   * Type-name strings for return and parameter types; MethodCall compares a return type with VOID
   * to decide whether to hide the assignment part.
   */
  public static final String VOID = "VOID";
  public static final String STRING = "STRING";
  public static final String INT = "INT";
  public static final String BOOLEAN = "BOOLEAN";

  String clName;
  /**
   * Distinct method names in first-added order; getMethodAtIndex and getMethods read this order.
   */
  Vector<String> mtNames;
  /**
   * Maps a method name to every distinct signature accepted under that name.
   */
  Hashtable<String, Vector<Method>> pLists; // Liste der Parameter
  
  boolean valid;
  
  public ClassAPI(String name) {
    clName = name;
    mtNames = new Vector<String>();
    pLists = new Hashtable<String, Vector<Method>>();
    valid = true;
  }
  
  public boolean isValid() {
    return valid;
  }
  
  public void setValid(boolean b) {
    valid = b;
  }
  
  /**
   * Copies the Vector into an array and delegates, so both overloads apply the same duplicate
   * check.
   */
  public void addMethod(String name, String retType, Vector<VarDeclaration> params) {
    VarDeclaration[] ps = new VarDeclaration[params.size()];
    params.toArray(ps);
    addMethod(name, retType, ps);
  }
  
  public void addMethod(String name, String retType,  VarDeclaration[] params) {
    Method mt = new Method(name, retType, params);
    Vector<Method> mts = pLists.get(name);
    if (mts == null) {
      mts = new Vector<Method>();
      pLists.put(name, mts);
    }
    // Duplicates are found with Method.equals, which compares name, return type and parameter
    // types by position but ignores parameter names. E.g., adding foo(INT a) and then foo(INT b)
    // keeps one entry, while foo(STRING s) becomes a second overload. A name enters mtNames only
    // together with its first accepted signature.
    if (mts.indexOf(mt)<0) {
      if (mtNames.indexOf(name)<0)
        mtNames.add(name);
      mts.add(mt);
    }
  }

  public String getClassName() {
    return clName;
  }
  
  public int getNOMethods() {
    return mtNames.size();
  }

  public String getMethodAtIndex(int idx) {
    return mtNames.elementAt(idx);
  }
  
  public Enumeration<String> getMethods() {
    return mtNames.elements();
  }
  
  /**
   * Returns one parameter array per overload in the order added, or null when no method of that
   * name exists; the inner arrays are the ones held by each Method.
   */
  public VarDeclaration[][] getParameterListForMethod(String name) {
    VarDeclaration[][] params = null;

    Vector<Method> v = pLists.get(name);
    if (v != null) {
      params = new VarDeclaration[v.size()][];
      for (int i=0; i<params.length; i++) {
        params[i] = v.elementAt(i).getParams();
      }
    }
    return params;
  }

  
  public Vector<Method> getMethodDefs(String name) {
    return pLists.get(name);
  }
  
  public class Method {
    String name;
    VarDeclaration[] params;
    String retType;
    
    public Method(String name, String retType, VarDeclaration[] params) {
      this.name = name;
      this.retType = retType;
      this.params = params;
    }
    
    public Method(String name, String retType, Vector<VarDeclaration> params) {
      this.name = name;
      this.retType = retType;
      VarDeclaration[] ps = new VarDeclaration[params.size()];
      params.toArray(ps);
      this.params = ps;
    }
    
    public String getName() {
      return name;
    }
    
    public String getRetType() {
      return retType;
    }
    
    public VarDeclaration[] getParams() {
      return params;
    }
    
    /**
     * The loop stops at the first parameter whose type differs; a length mismatch skips the loop
     * entirely.
     */
    @Override
    public boolean equals(Object obj) {
      boolean r = false;
      
      if (obj instanceof Method) {
        r = true;
        r = r && name.equals(((Method)obj).getName());
        r = r && retType.equals(((Method)obj).getRetType());
        VarDeclaration[] ps = ((Method)obj).getParams();
        r = r && (params.length == ps.length);
        for (int i=0; (i<params.length && r==true); i++)
          r &= params[i].getType().equals(ps[i].getType());
      }
      return r;
    }
  }
}
