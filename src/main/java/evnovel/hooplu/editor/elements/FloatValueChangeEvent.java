package evnovel.hooplu.editor.elements;

import java.awt.Event;

/**
 * Carries the new float value. It does not fit into the int id field of the AWT Event, so it is
 * kept in the event's arg field.
 */
@SuppressWarnings("serial")
public class FloatValueChangeEvent extends Event {

	public FloatValueChangeEvent(Object target, double newValue){
		// The id is always 0; the value travels boxed in arg.
		super(target, 0, Double.valueOf(newValue));
	}

	public double getNewValue(){
		// arg is a public field of Event; the cast relies on it still holding the Double set in
		// the constructor.
		return ((Double)arg).doubleValue();
	}
}
