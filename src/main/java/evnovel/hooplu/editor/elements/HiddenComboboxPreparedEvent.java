package evnovel.hooplu.editor.elements;

import java.awt.Event;

/**
 * Tells that a HiddenComboBox is about to reveal its combo box. The target is the HiddenComboBox,
 * and the event id is always 0.
 */
public class HiddenComboboxPreparedEvent extends Event {

	public HiddenComboboxPreparedEvent(Object target) {
		super(target, 0, null);
	}
}
