/*
 * Callback an integer field invokes with each changed value.
 */
package evnovel.hooplu.editor.elements;

public interface IntegerValueChangedListener {
	void integerValueChanged(IntegerValueChangeEvent evt);
}
