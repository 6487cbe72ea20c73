package evnovel.hooplu.interpreter;

/**
 *  Listener to recieve class lock or unlock event.
 *
 */
public interface ClassLockListener {
	
	/**
	 * Called with the lock or unlock event of a class.
	 */
	void classLockState(ClassLockEvent event); 

}
