/*
 * Carries a new return type name as the AWT Event's arg with id 0, read back as a String.
 */
package evnovel.hooplu.editor.elements;

import java.awt.Event;

public class ReturnTypeChangedEvent extends Event {

	
	public ReturnTypeChangedEvent (Object target, String newReturnType) {
		super (target, 0, newReturnType);
	}
	
	public String getNewReturnType () {
		return (String)arg;
	}
	
}
