package evnovel.hooplu.interpreter;

/**
* An interface that gets info from the classmanager about a fired MethodLockEvent.
* It also informs if a class starts or stops using a method.
* For every method in the program the event is fired if the lock count decrements to 0 or increments to 1.
* It is registered at the classmanager for a specified method and fired by it.
* Use the listener for managing counted locks for methods 
* @see evnovel.hooplu.interpreter.MethodLockEvent
* @see evnovel.hooplu.interpreter.ClassManager
*/
public interface MethodLockListener {
	/**
	 * Is executed when the locking state is changed
	 * @param evt Information about the state of the lock 
	 */
	public void methodLockState(MethodLockEvent evt);
	/**
	 * Informs the implemented method with a boolean, if the designated method is used by the class, which implements this listener.
	 * @param sigId The signature identification of the designated method
	 * @param locked true if the method is used by the class
	 */
	public void classUsedMethod(String sigId, boolean locked);
	/**
	 * Retrieves the name of the looked upon class
	 * @return The class name of the looked upon class
	 */
	public String getOwnerClass();
}
