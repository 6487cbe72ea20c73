/*
 * Unchecked exception that the interpreter throws to report a failed step. It carries an error
 * code from the constants below, the object and method involved, the method's signature and a
 * source line. Codes are grouped by range: small values for general errors, the 30s for arithmetic
 * and 100 upward for the N_ group, with -1 for an unknown error.
 */
package evnovel.hooplu.interpreter;

public class ExecutionException extends RuntimeException {

    public static final int UNKNOWN_ERROR = -1;
    public static final int NULL_POINTER = 1;
    public static final int NO_SUCH_METHOD = 2;
    public static final int NO_SUCH_OBJECT = 3;
    public static final int MISSING_PARAMETER = 4;
    public static final int WRONG_TYPE = 5;
    public static final int CANT_EXECUTE_LITERAL = 6;
    public static final int CANT_ASSIGN_LITERAL = 7;
    public static final int WRONG_LITERAL = 8;
    public static final int PARAMETER_ERROR = 9;
    public static final int ILLEGAL_ARGUMENT = 10;
    public static final int INDEX_OUT_OF_RANGE = 11;
    
    
    public static final int ARITH_DIVISION_BY_ZERO = 30; 
    public static final int ARITH_RADIKAND_IS_NEGATIV = 31; 
    
    public static final int N_UNKNOWN_CLASS = 100;
    public static final int N_SECURITY_EXCEPTION = 101;
    public static final int N_MISSING_CONSTRUCTOR = 102;
    public static final int N_INSTANTIATION_EXCEPTION = 103;
    public static final int N_ILLEGAL_ACCESS_EXCEPTION = 104;
    public static final int N_INVOCATION_TARGET_EXCEPTION = 105;
    public static final int N_ILLEGAL_ARGUMENT_EXCEPTION = 106;
    
    
    
    
    ObjectInstance object;
    
    String method;
    MethodDef.Signature methodSignature;
    int line;
    /**
     * Error code, one of the constants above; Instruction.getElement copies it into the exception
     * it re-throws.
     */
    int type;

    public ExecutionException(Object instr, ObjectInstance object, String method, MethodDef.Signature methodSignature, int line, int type) {
        this.object = object;
        this.method = method;
        this.methodSignature = methodSignature;
        // The line argument is not stored: the line is looked up from instr in methodSignature
        // with a fresh Counter, and is -1 when instr is null.
        this.line = instr == null ? -1 : methodSignature.getLineNumber(new Counter(), instr);
        this.type = type;
    }


    public ObjectInstance getObject(){
        return object;
    }
    
    public String getMethod(){
        return method;
    }
    
    public MethodDef.Signature getMethodSignature(){
        return methodSignature;
    }
    
    public int getLine() {
        return line;
    }

    public int getType() {
        return type;
    }
}
