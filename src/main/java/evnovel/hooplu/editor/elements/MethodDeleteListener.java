/*
 * Receives MethodDeleteEvents naming the method and signature to remove.
 */
package evnovel.hooplu.editor.elements;

public interface MethodDeleteListener {
	void deleteMethod(MethodDeleteEvent evt);
}
