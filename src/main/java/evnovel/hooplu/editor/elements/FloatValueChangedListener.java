package evnovel.hooplu.editor.elements;

/**
 * Gets a call each time a float field's value changes.
 */
public interface FloatValueChangedListener {
	/**
	 * evt.getNewValue() gives the value after the change.
	 */
	void floatValueChanged(FloatValueChangeEvent evt);
}
