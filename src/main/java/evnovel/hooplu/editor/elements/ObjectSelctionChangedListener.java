/*
 * Receives ObjectSelectionChangedEvent notifications through its single method,
 * objectSelectionChanged.
 */
package evnovel.hooplu.editor.elements;

public interface ObjectSelctionChangedListener {
	public void objectSelectionChanged(ObjectSelectionChangedEvent evt);
}
