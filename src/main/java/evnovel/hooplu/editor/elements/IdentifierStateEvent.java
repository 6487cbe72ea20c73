package evnovel.hooplu.editor.elements;

import java.awt.Event;

/**
 * Reports the result of checking one identifier of a variable table. The identifier is the
 * rename-stable key of the row (Identifier.getId(), not the name), the state is -1 for a valid
 * name or 0..5 for the error found (see IdentifierEditorRenderer).
 */
public class IdentifierStateEvent extends Event {
	
	public IdentifierStateEvent(Object target, String identifier, int state) {
		// Event(target, id, arg) stores the state in id and the identifier in arg. The getters
		// read them back from there.
		super(target, state, identifier);
	}
	
	/**
	 * The key of the checked identifier, stored in the arg field inherited from Event.
	 */
	public String getIdentifier() {
		return (String)arg;
	}
	
	/**
	 * -1 for a valid identifier, otherwise the error number 0..5, stored in the id field
	 * inherited from Event.
	 */
	public int getState() {
		return id;
	}
}
