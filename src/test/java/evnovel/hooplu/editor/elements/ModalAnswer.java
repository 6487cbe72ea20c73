package evnovel.hooplu.editor.elements;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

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
		this(x -> x == w, x -> steps.run());
	}

	/**
	 * Answers the first showing window that the test takes for the dialog (by its class or title).
	 */
	public ModalAnswer(final Predicate<Window> dialog, final Consumer<Window> steps) {
		thread = new Thread(() -> {
			Window w = null;
			try {
				long end = System.currentTimeMillis() + 20000;
				while ((w = showing(dialog)) == null || !modalLoopEntered()) {
					if (System.currentTimeMillis() > end) {
						throw new AssertionError("the dialog was not shown");
					}
					Thread.sleep(10);
				}
				Window shown = w;
				SwingUtilities.invokeAndWait(() -> steps.accept(shown));
			} catch (InterruptedException e) {
				// cancelled: the dialog will not come
			} catch (InvocationTargetException e) {
				failure = e.getCause();
			} catch (Throwable t) {
				failure = t;
			}
			// Closed before check() returns, so it cannot close the next showing of the window.
			Window shown = w;
			try {
				SwingUtilities.invokeAndWait(() -> {
					if (shown != null && shown.isShowing()) {
						shown.dispose();
					}
				});
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static Window showing(Predicate<Window> dialog) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && dialog.test(w)) {
				return w;
			}
		}
		return null;
	}

	/**
	 * A modal dialog shown from a thread other than the event thread is visible a moment before
	 * that thread waits in its loop; closed in that moment, the dialog never lets the thread go.
	 */
	private static boolean modalLoopEntered() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Waits for the steps to end and passes their failure on.
	 */
	public void check() throws Throwable {
		thread.join(30000);
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Runs a user's action on the event thread, then checks the answers given meanwhile; answers
	 * still waiting for a dialog when the action failed are cancelled.
	 */
	public static void user(Runnable action, List<ModalAnswer> answers) throws Throwable {
		boolean done = false;
		try {
			SwingUtilities.invokeAndWait(action);
			done = true;
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			for (ModalAnswer a : answers) {
				if (!done) {
					a.cancel();
				}
			}
		}
		for (ModalAnswer a : answers) {
			a.check();
		}
		answers.clear();
	}

	/**
	 * Stops waiting for a dialog that will not show, because the user's action failed.
	 */
	public void cancel() throws InterruptedException {
		thread.interrupt();
		thread.join(30000);
	}
}
