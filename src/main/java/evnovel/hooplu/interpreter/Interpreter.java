/*
 * Sets up a class manager and literal pool and runs a method on a fresh instance of a named class.
 * execute needs a no-argument constructor: it builds the object from that constructor's signature
 * id with a line counter at 0, then calls the method with no parameters.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.libs.std.IntegerWrapper;

public class Interpreter {

    ClassManager lib;
    LiteralPool literalPool;

    public Interpreter() {
        // Both constructors map "Integer" to IntegerWrapper, repeated on each construction.
        ObjectInstance.registrateClass("Integer", IntegerWrapper.class);
        lib = new ClassManager();
        literalPool = new LiteralPool(lib);
    }
    
    public Interpreter(ClassManager cm) {
        ObjectInstance.registrateClass("Integer", IntegerWrapper.class);
        lib = cm;
        // Reuses the manager's own pool, so literals added here are shared with it.
        literalPool = cm.getLiteralPool();
    }

    public void registrateClass(ClassDef classDef) {
        lib.addClassDef(classDef);
    }

    public String addLiteral(String literal, Counter line) throws ExecutionException {
        return this.literalPool.addLiteral(literal, line);
    }

    public LiteralPool getLiteralPool() {
        return literalPool;
    }
    
    public void execute(String className, String methodName) throws ExecutionException {
        ClassDef cd = lib.getClassDef(className);
        if (cd == null) {
            // A missing class and a missing no-argument constructor both give NO_SUCH_METHOD, with
            // the class name as method; with no instr, the stored line is -1.
            throw new ExecutionException(null, null, className, null, 0, ExecutionException.NO_SUCH_METHOD);
        }

        ObjectInstance[] params = new ObjectInstance[0];
        ConstructorDef c = cd.getConstructors();
        MethodDef.Signature s = c.getSignature(params);
        if (s == null) {
            throw new ExecutionException(null, null, className, null, 0, ExecutionException.NO_SUCH_METHOD);
        }

        ObjectInstance oi = ObjectInstance.create(cd, lib, literalPool, s.getId(), params, new Counter(0));
        oi.executeMethod(methodName, params);
    }
}
