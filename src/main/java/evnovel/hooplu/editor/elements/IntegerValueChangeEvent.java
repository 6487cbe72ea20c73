/*
 * Carries a field's new integer in the AWT Event id slot, read back by getNewValue.
 */
package evnovel.hooplu.editor.elements;

import java.awt.Event;

public class IntegerValueChangeEvent extends Event {
	
	public IntegerValueChangeEvent(Object target, int newValue){
		super(target, newValue, null);
	}
	
	public int getNewValue(){
		return id;
	}
}
