package evnovel.hooplu.interpreter;

import java.awt.Event;

/**
 * The event that is fired to the MethodLockListener registered to the classmanager.
 * Informs about counting locks for methods.
 * @see evnovel.hooplu.interpreter.MethodLockListener
 * @see evnovel.hooplu.interpreter.ClassManager
 */
public class MethodLockEvent extends Event {
	/**
	 * The lock counter has risen above 0 
	 */
	public static final int LOCKED = 1;
	/**
	 * The lock counter has dropped to 0 or below 
	 */
	public static final int UNLOCKED = 0;
	/**
	 * The constructor.
	 * @param target The object which fires the event.
	 * @param id The identification of the event (LOCKED/UNLOCKED) 
	 * @param sigId The affected method
	 */
	public MethodLockEvent(Object target, int id, String sigId) {
		// The sigId string travels in Event.arg, and getMethodSignatureId reads it back from
		// there.
		super(target, id, sigId);
	}
	/**
	 * Retrieves information of the lock is in locked or unlocked state. 
	 * @return true if it is MethodLockEvent.LOCKED
	 */
	public boolean isLocked() {
		// Every id other than LOCKED counts as unlocked.
		if (id == MethodLockEvent.LOCKED)
			return true;
		return false;
	}
	/**
	 * the affected method's signature identification
	 * @return affected method
	 */
	public String getMethodSignatureId() {
		return (String)arg;
	}
}
