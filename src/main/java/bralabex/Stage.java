package bralabex;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A game window: a drawing area of a fixed size that shows a background image and, on top of it,
 * its {@link StageObject}s in the order they were added, and that keeps track of the keys held down
 * while it has the focus.
 * <p>
 * The window opens when the stage is made. It is not blocked by modal dialogs of the application,
 * so it keeps taking keys while, for example, the runner's closing message is up.
 * <p>
 * Keys are named like the {@code VK_} constants of {@link KeyEvent} without that prefix, in any
 * case: "LEFT", "RIGHT", "UP", "DOWN", "SPACE", "ENTER", "A", "1".
 * <p>
 * A game runs in one of two ways: {@link #start()} runs each stage object's {@link StageObject#run()}
 * in a thread of its own, and {@link #startSingle(int)} calls the stage's own {@link #run()} again
 * and again in the calling thread.
 */
public class Stage implements Runnable, KeyListener {

	private final int width, height;
	private final JDialog window;
	private final JComponent canvas;
	/**
	 * Copy-on-write, so painting and start() iterate over a snapshot while game threads add or
	 * remove objects, without ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<StageObject> objects = new CopyOnWriteArrayList<StageObject>();
	/**
	 * Written by loadBackground from any thread and read while painting; volatile makes the new
	 * image visible there.
	 */
	private volatile BufferedImage background;
	/**
	 * Filled by key events on the event thread and read by game threads through isKeyPressed.
	 */
	private final Set<Integer> pressed = ConcurrentHashMap.newKeySet();
	private final Object keyLock = new Object();
	/**
	 * Counts key presses; read and written only while holding keyLock.
	 */
	private long keyPresses;

	/**
	 * Makes the stage and opens its window.
	 *
	 * @param owner
	 *            the frame the window belongs to, may be null
	 * @param width
	 *            width of the drawing area in pixels
	 * @param height
	 *            height of the drawing area in pixels
	 */
	@SuppressWarnings("serial")
	public Stage(JFrame owner, String title, int width, int height) {
		this.width = width;
		this.height = height;
		canvas = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				// paintStage disposes this copy, so the Graphics Swing passed in keeps its state.
				paintStage((Graphics2D) g.create());
			}
		};
		canvas.setPreferredSize(new Dimension(width, height));
		// Only a focusable component gets key events; the focus request at the end works only once
		// the window is visible.
		canvas.setFocusable(true);
		canvas.addKeyListener(this);
		window = new JDialog(owner, title, false);
		// Left out of application-modal blocking, so key events still arrive while a modal dialog
		// is up.
		window.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		window.setResizable(false);
		window.getContentPane().add(canvas);
		window.pack();
		window.setLocationRelativeTo(owner);
		window.setVisible(true);
		canvas.requestFocusInWindow();
	}

	/**
	 * Does nothing; subclasses put the game's step here, which {@link #startSingle(int)} calls.
	 */
	public void run() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Shows the image resName, stretched to the size of the stage, behind the objects. When it
	 * cannot be loaded, the background is white.
	 */
	public void loadBackground(String resName) {
		// loadImage gives null for a missing or unreadable resource, and paintStage draws white
		// for null.
		background = StaticToolbox.loadImage(StaticToolbox.getURL(resName));
		repaint();
	}

	public void addStageObject(StageObject o) {
		objects.add(o);
		o.stage = this;
		repaint();
	}

	void removeStageObject(StageObject o) {
		objects.remove(o);
		o.stage = null;
		repaint();
	}

	/**
	 * @return the first object added under this name, or null
	 */
	public StageObject getStageObjectByName(String name) {
		for (StageObject o : objects) {
			if (name.equals(o.name)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Starts each object now on the stage: its {@link StageObject#run()} runs once in a daemon thread
	 * of its own.
	 */
	public void start() {
		for (StageObject o : objects) {
			// Only objects on the stage now are started; objects added later get no thread.
			Thread t = new Thread(o, "StageObject " + o.name);
			// Daemon threads do not keep the program running once all other threads have ended.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * The game loop: calls {@link #run()}, redraws the stage and waits loopDelay milliseconds, over
	 * and over, until the window is closed or the thread is interrupted. It returns only then.
	 */
	public void startSingle(int loopDelay) {
		// The window stops being displayable once it is disposed, which closing it does.
		while (window.isDisplayable()) {
			run();
			repaint();
			try {
				// Thread.sleep rejects negative values, so a negative delay counts as 0.
				Thread.sleep(Math.max(0, loopDelay));
			} catch (InterruptedException e) {
				// Sleep clears the interrupt status when it throws, and the loop ends without
				// setting it again.
				return;
			}
		}
	}

	/**
	 * @param key
	 *            a key name such as "LEFT" or "a" (see the class comment)
	 * @return whether that key is held down now; false for names that are no key
	 */
	public boolean isKeyPressed(String key) {
		try {
			// "left" becomes the field VK_LEFT, read by reflection; Locale.ROOT keeps upper-casing
			// the same in every default locale. An unknown name throws NoSuchFieldException, which
			// is answered with false.
			return pressed.contains(KeyEvent.class.getField("VK_" + key.toUpperCase(Locale.ROOT)).getInt(null));
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	/**
	 * Blocks the calling thread until the next key is pressed on the stage.
	 */
	public void waitUntilKeypressed() {
		synchronized (keyLock) {
			// Only presses after this call count; an earlier press has already raised keyPresses.
			long n = keyPresses;
			try {
				// The loop also absorbs spurious wakeups, since only a changed count ends it.
				while (keyPresses == n) {
					keyLock.wait();
				}
			} catch (InterruptedException e) {
				// The interrupt status is restored for the caller; the method then returns without
				// a key press.
				Thread.currentThread().interrupt();
			}
		}
	}

	public void keyPressed(KeyEvent e) {
		// Auto-repeat adds the same code again; the set holds each code once.
		pressed.add(e.getKeyCode());
		synchronized (keyLock) {
			keyPresses++;
			keyLock.notifyAll();
		}
	}

	public void keyReleased(KeyEvent e) {
		pressed.remove(e.getKeyCode());
	}

	public void keyTyped(KeyEvent e) {
	}

	/** Has the window draw the stage anew; callable from any thread. */
	void repaint() {
		canvas.repaint();
	}

	private void paintStage(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Read once, so a concurrent loadBackground cannot change the image between the null check
		// and the draw.
		BufferedImage bg = background;
		if (bg != null) {
			g.drawImage(bg, 0, 0, width, height, null);
		} else {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
		}
		for (StageObject o : objects) {
			o.paint(g);
		}
		// Disposes the copy made in paintComponent.
		g.dispose();
	}
}
