package evnovel.hooplu.editor.elements;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Test helper that answers a modal dialog for the user: once the window shows, the given steps
 * run on the event thread. If they fail or leave the window open, the window is closed, so the
 * call that showed it returns; {@link #check()} then passes a failure of the steps on.
 */
public class ModalAnswer {

	private final Thread thread;
	private volatile Throwable failure;

	public ModalAnswer(final Window w, final Runnable steps) {
		thread = new Thread(() -> {
			try {
				long end = System.currentTimeMillis() + 10000;
				while (!w.isShowing()) {
					if (System.currentTimeMillis() > end) {
						throw new AssertionError("the dialog was not shown");
					}
					Thread.sleep(10);
				}
				SwingUtilities.invokeAndWait(steps);
			} catch (InvocationTargetException e) {
				failure = e.getCause();
			} catch (Throwable t) {
				failure = t;
			}
			// Closed before check() returns, so it cannot close the next showing of the window.
			try {
				SwingUtilities.invokeAndWait(() -> {
					if (w.isShowing()) {
						w.dispose();
					}
				});
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				}
			}
		});
		thread.start();
	}

	/**
	 * Waits for the steps to end and passes their failure on.
	 */
	public void check() throws Throwable {
		thread.join(10000);
		if (failure != null) {
			throw failure;
		}
	}
}
