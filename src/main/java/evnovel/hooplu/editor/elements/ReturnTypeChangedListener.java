package evnovel.hooplu.editor.elements;

/**
 * The listener is told both when a return type is about to change and when the values depending on
 * it must be refreshed.
 */
public interface ReturnTypeChangedListener {

	/**
	 * This method informs the listener that the return data type of a method or subroutine is 
	 * to be changed.
	 * 
	 * @param evt the event with the new return type
	 */
	public void returnTypeChanged (ReturnTypeChangedEvent evt);
	

	/**
	 * @param evt the event with the new return type
	 */
	public void refreshReturnValues (ReturnTypeChangedEvent evt);
	
}
