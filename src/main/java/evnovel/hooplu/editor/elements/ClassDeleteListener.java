/*
 * Single-method callback that is handed a ClassDeleteEvent to act on.
 */
package evnovel.hooplu.editor.elements;

public interface ClassDeleteListener {
	public void deleteClass(ClassDeleteEvent cde);
}
