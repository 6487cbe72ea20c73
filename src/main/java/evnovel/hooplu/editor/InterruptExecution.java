/*
 * Single-method callback that is handed a RuntimeException to act on.
 */
package evnovel.hooplu.editor;

public interface InterruptExecution {
	public void interruptExecution(RuntimeException e);
}
