package evnovel.hooplu.editor.elements;

/**
 * Gets a call when the value of a HiddenIntSelectionField was changed by the user.
 */
public interface HiddenIntSelectionFieldValueChangedListener {

	/**
	 * Called after the user changed the value; the new value is read from the field.
	 */
	public void notifyHiddenIntSelectionFieldValueChanged();
}
