package evnovel.hooplu.editor.elements;

import java.util.EventListener;

/**
 * Gets a call when a HiddenComboBox is about to reveal its combo box, so that the list can be
 * refilled first.
 */
public interface HiddenComboboxPreparedListener extends EventListener {

	/**
	 * @param evt The event; its target is the HiddenComboBox.
	 */
	public void hiddenComboboxPrepared(HiddenComboboxPreparedEvent evt);
}
