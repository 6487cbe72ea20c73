/*
 * An AWT Event with id 0 carrying the selected object's name in arg; getSelectedObject returns it
 * through toString.
 */
package evnovel.hooplu.editor.elements;

import java.awt.Event;

public class ObjectSelectionChangedEvent extends Event {

	public ObjectSelectionChangedEvent(Object target, String objectName) {
		super(target, 0, objectName);
	}
	
	public String getSelectedObject() {
		return arg.toString();
	}
}
