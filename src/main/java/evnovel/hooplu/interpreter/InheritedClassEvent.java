/*
 * AWT Event subclass whose id field carries the mode (REMOVE, ADD or SIGNATURE_CHANGED) and whose
 * arg field carries a name, read back by getMode and getName.
 */
package evnovel.hooplu.interpreter;

import java.awt.Event;

public class InheritedClassEvent extends Event {
    public static final int REMOVE = -1;
    public static final int ADD = 1;
    public static final int SIGNATURE_CHANGED = 2;
    
    public InheritedClassEvent(Object target, int mode, String name) {
        super(target, mode, name);
    }
    
    public String getName(){
        return (String) arg;
    }
    
    public int getMode(){
        return id;
    }
}
