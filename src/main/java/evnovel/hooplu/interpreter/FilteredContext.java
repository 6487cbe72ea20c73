/*
 * Context wrapper that forwards every operation to the wrapped context c, so listeners, variables,
 * attributes, parameters and locks all live in c. Its no-argument getObjects keeps only objects
 * related to retType. An object passes if the class found for its type is a subclass of retType by
 * isSubClass, or if that class has a method whose first signature returns exactly retType. The
 * typed getObjects overloads are forwarded unfiltered, and getCopy keeps the filter.
 */
package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Vector;

public class FilteredContext extends Context {

    /**
     * Type name that objects are filtered against; it is compared with method return types by
     * exact string equality.
     */
    String retType;
    Context c;

    public FilteredContext(Context c, String retType) {
        // The superclass is built with c's class manager, but the overrides below read and write c
        // rather than that inherited state.
        super(c.getClassManager());
        this.retType = retType;
        this.c = c;
    }

    @Override
    public Context getCopy() {
        // Copies the wrapped context, not this wrapper's inherited state, and wraps the copy with
        // the same retType.
        return new FilteredContext(c.getCopy(), retType);
    }

    @Override
    public synchronized void addContextListener(ContextListener l) {
        // Listeners are stored in c, so removing one through this wrapper or through c itself
        // reaches the same list.
        c.addContextListener(l);
    }

    @Override
    public synchronized void removeContextListener(ContextListener l) {
        c.removeContextListener(l);
    }

    @Override
    public synchronized void addThisClassInUseListener(ThisClassInUseListener l) {
        c.addThisClassInUseListener(l);
    }

    @Override
    public synchronized void removeThisClassaInUseListener(ThisClassInUseListener l) {
        c.removeThisClassaInUseListener(l);
    }

    @Override
    public ClassManager getClassManager() {
        return c.getClassManager();
    }

    @Override
    protected synchronized void notifyListeners() {
        c.notifyListeners();
    }

    @Override
    public boolean addVariable(VarDecl vd, String sigId) {
        return c.addVariable(vd, sigId);
    }

    @Override
    public void addVariable(String name, String type, String sigId) {
        c.addVariable(name, type, sigId);
    }

    @Override
    public boolean removeVariable(String name, String sigId) {
        return c.removeVariable(name, sigId);
    }

    @Override
    public boolean addAttribute(VarDecl vd) {
        return c.addAttribute(vd);
    }

    @Override
    public boolean addAttribute(String name, String type) {
        return c.addAttribute(name, type);
    }

    @Override
    public boolean removeAttribute(String name) {
        return c.removeAttribute(name);
    }

    @Override
    public boolean addParameter(VarDecl vd, String sigId) {
        return c.addParameter(vd, sigId);
    }

    @Override
    public boolean addParameter(String name, String type, String sigId) {
        return c.addParameter(name, type, sigId);
    }

    @Override
    public boolean containsObject() {
        return c.containsObject();
    }

    @Override
    public boolean removeParameter(String name) {
        return c.removeParameter(name);
    }

    @Override
    public void lock(String name, String sigId, Instruction instr, boolean mode) {
        c.lock(name, sigId, instr, mode);
    }

    @Override
    public boolean isVariableLocked(String name) {
        return c.isVariableLocked(name);
    }

    @Override
    public boolean isAttributeLocked(String name) {
        return c.isAttributeLocked(name);
    }

    @Override
    public boolean isParameterLocked(String name) {
        return c.isParameterLocked(name);
    }

    @Override
    public boolean isArray(String object) {
        return c.isArray(object);
    }

    @Override
    public String getType(String object) {
        return c.getType(object);
    }

    @Override
    public String getParameterType(String object) {
        return c.getParameterType(object);
    }

    @Override
    public String getAttributeType(String object) {
        return c.getAttributeType(object);
    }

    @Override
    public boolean isObject(String object) {
        return c.isObject(object);
    }

    @Override
    public Enumeration<String> getObjects(String type) {
        return c.getObjects(type);
    }

    @Override
    public Enumeration<String> getObjectsUseSubclasses(String type) {
        return c.getObjectsUseSubclasses(type);
    }

    @Override
    public Enumeration<String> getObjectsAndArraysUseSubclasses(String type) {
        return c.getObjectsAndArraysUseSubclasses(type);
    }

    @Override
    public Enumeration<String> getObjectsAndArrays(String type) {
        return c.getObjectsAndArrays(type);
    }

    @Override
    public Enumeration<String> getObjects() {
        ClassManager cm = c.getClassManager();
        
        Enumeration<String> os = c.getObjects();
        Vector<String> bos = new Vector<String>();

        while (os.hasMoreElements()) {
            String o = os.nextElement();
            String type = c.getType(o);
            
            // Array types are replaced by what VarDecl.arrayType returns for them before the class
            // lookup, so the ClassDef found is not the one for the array type itself.
            if (VarDecl.isArrayType(type)){
                type = VarDecl.arrayType(type);
            }
            
            if (cm.getClassDef(type).isSubClass(retType)) {
                bos.add(o);
            } else {
                ClassDef cd = cm.getClassDef(type);
                // Fallback: keep the object if any method of its class returns retType, judged on
                // each method's first signature only; break stops at the first match, so a name is
                // added at most once. With retType "Integer", an object whose class has a method
                // whose first signature returns "Integer" is kept even if that class is unrelated
                // to Integer.
                Enumeration<MethodDef> ms = cd.getMethods();

                while (ms.hasMoreElements()) {
                    MethodDef m = ms.nextElement();
                    if (m.getFirstSignature().getReturnType().equals(retType)) {
                        bos.add(o);
                        break;
                    }
                }
            }
        }

        // Returned names keep the order in which c enumerated them.
        return bos.elements();
    }
}
