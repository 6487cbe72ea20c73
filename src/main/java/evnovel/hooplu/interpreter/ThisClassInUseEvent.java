/*
 * AWT Event whose id is USED or NOT_USED and whose argument is the name of the class concerned.
 */
package evnovel.hooplu.interpreter;

import java.awt.Event;

public class ThisClassInUseEvent extends Event {
	public static final int NOT_USED = 0;
	public static final int USED=1;
	
	public ThisClassInUseEvent (Object target, int mode, String cl) {
		super(target,mode,cl);
	}

	public boolean inUse() {
		if ( id == USED )
			return true;
		else
			return false;
	}
	
	public String whichClass() {
		return (String)arg;
	}
}
