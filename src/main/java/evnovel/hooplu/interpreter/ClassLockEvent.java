package evnovel.hooplu.interpreter;

import java.awt.Event;

/**
 * Event to be sent when class will be locked or unlocked.
 *
 */
public class ClassLockEvent extends Event {

    /**
     * Any id other than LOCKED counts as unlocked in isLocked.
     */
    public static final int LOCKED = 1;
	public static final int UNLOCKED = 0;

	/**
	 * Creates class lock event
	 * @param target event target
	 * @param id lock type
	 * @param className class name
	 */
	public ClassLockEvent(Object target, int id, String className) {
		super(target, id, className);
	}

	/**
	 * Returns true if class will be locked
	 * @return true on locked event otherwize false
	 */
	public boolean isLocked() {
		if (this.id == LOCKED) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the event argument, i.e. the class name given at creation
	 * @return event argument
	 */
	public String getMethodSignatureId() {
		// Returns the argument as a String. It is the class name given at creation, despite the
		// method's name.
		return (String) this.arg;
	}
}
