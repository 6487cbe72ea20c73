package evnovel.hooplu.editor.elements;

/**
 * Gets a call each time an identifier in a variable table is checked, valid or not.
 */
public interface IdentifierStateListener {
	/**
	 * Also called with state -1, so a listener can clear an error it showed earlier.
	 */
	void identifierStateChanged(IdentifierStateEvent evt);
}
