/*
 * Object instance holding raw literal text. Its type is always "LITERAL", and any method call on
 * it throws CANT_EXECUTE_LITERAL with no instruction, so that exception's line is -1.
 */
package evnovel.hooplu.interpreter;

public class Literal_ extends ObjectInstance {

    public static final String TYPE = "LITERAL";
    String literal;

    public Literal_(String literal) {
        this.literal = literal;
    }
    
    public String getLiteral(){
        return this.literal;
    }
    
    @Override
    public ObjectInstance executeMethod(
            String name, ObjectInstance[] params) throws ExecutionException {
        throw new ExecutionException(
                null, this, "", null, 0, ExecutionException.CANT_EXECUTE_LITERAL);
    }

    @Override
    public String getType() {
        return TYPE;
    }
    
    
}
