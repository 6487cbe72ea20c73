/*
 * Receives MethodCollapseEvents; collapseMethod on the event tells collapse from expand.
 */
package evnovel.hooplu.editor.elements;

public interface MethodCollapseListener {
	void collapseMethod(MethodCollapseEvent evt);
}
