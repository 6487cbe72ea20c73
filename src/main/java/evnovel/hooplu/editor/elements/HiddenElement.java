package evnovel.hooplu.editor.elements;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Base of the editor's "hidden" controls: the element normally shows its value as plain, coloured
 * code text (a label) and reveals its real control (button, combo box, text field, ...) only while
 * the mouse points at it. A locked element (<code>setEditable(false)</code>) never reveals it.
 * <p>
 * Protocol for subclasses:
 * <ul>
 * <li>Create the real control and hand it over with {@link #setEditableComponent(JComponent)} in
 * the constructor (it may be called again to swap it). Override {@link #getEditableComp()}
 * covariantly to return its concrete type.</li>
 * <li>Call {@link #setLabelText(String)} whenever the value shown by the control changes, so the
 * label shows the same value (e.g. from an ItemListener of a combo box).</li>
 * <li>Optional hooks: {@link #prepareEditableComponent()} runs just before the control is
 * revealed, {@link #editableComponentHidden()} just after it was turned back into text,
 * {@link #isEditing()} keeps the control revealed while the mouse is elsewhere (open popup,
 * focused text field), {@link #getEditorMinimumWidth()} is the width the control needs for
 * text of its own (e.g. a fixed button caption); an element with empty text keeps that width.</li>
 * </ul>
 * Both parts fill the whole element (the control keeps its preferred size if {@link #fillEditor}
 * is false). Showing text, the element is as wide as the text (at least the indent); while the
 * control is revealed it grows to the control's preferred width if that is larger. The height is
 * always the larger of both, so lines do not jump vertically.
 * The mouse is watched by one shared handler, which turns the revealed element back into text as
 * soon as the mouse leaves it.
 */
@SuppressWarnings("serial")
public abstract class HiddenElement extends JComponent {

	/** Minimum width of the value column, used by callers to align the first column of lines. */
	public static final int MIN_WIDTH = 50;

	/** Width kept by an element with an empty text, so that it can still be pointed at. */
	static final int EMPTY_WIDTH = 12;

	/** Gaps before and after the shown text, separating it from the other parts of the code. */
	static final int GAP_LEFT = 2;
	/**
	 * Added to the empty width: an element with no text is at least 12 + 2 + 3 = 17 pixels wide.
	 */
	static final int GAP_RIGHT = 3;

	/** The element whose control is revealed at the moment, or null. */
	private static HiddenElement revealed;

	/** Shared watcher of all mouse movements, installed when the first control is revealed. */
	private static AWTEventListener mouseWatcher;

	/** Extra width of a control over a label with the same text, measured once. */
	private static int additionalWidth = -1;

	protected JLabel label;
	protected JComponent editComp;
	protected boolean editable = true;
	protected int indent = 0;
	protected int alignment = JLabel.LEADING;
	/** true: the control fills the whole element; false: it keeps its preferred size. */
	protected boolean fillEditor = true;
	private Vector<MouseAdapter> popupAdapters = new Vector<MouseAdapter>();

	protected HiddenElement() {
		// No layout manager; doLayout places both parts over the whole element.
		setLayout(null);
		label = new JLabel("");
		label.setBorder(BorderFactory.createEmptyBorder(0, GAP_LEFT, 0, GAP_RIGHT));
		label.setHorizontalAlignment(alignment);
		add(label);
		// Only entering the label reveals; the shared mouse watcher turns the control back into
		// text.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				showEditableComponent();
			}
		});
	}

	/**
	 * Set the real control of this element; it replaces a control set before.
	 * @param comp The control that is revealed when the mouse points at the element.
	 */
	protected void setEditableComponent(JComponent comp) {
		// A swapped-in control takes the visibility of the one it replaces, so a swap while
		// revealed stays revealed; the first control starts hidden.
		boolean shown = false;
		if (editComp != null) {
			shown = editComp.isVisible();
			remove(editComp);
		}
		editComp = comp;
		editComp.setVisible(shown);
		add(editComp);
		// Popup adapters registered earlier are attached to every new control too.
		for (MouseAdapter ma : popupAdapters) {
			addPopupAdapter(editComp, ma);
		}
		revalidate();
		repaint();
	}

	/**
	 * @return The real control of this element.
	 */
	public JComponent getEditableComp() {
		return editComp;
	}

	/**
	 * Set the text that the element shows while its control is hidden.
	 * @param text The text (may be HTML).
	 */
	protected void setLabelText(String text) {
		// null is shown as empty text.
		label.setText(text == null ? "" : text);
		revalidate();
		repaint();
	}

	/**
	 * @return The text the element shows while its control is hidden.
	 */
	protected String getLabelText() {
		return label.getText();
	}

	/**
	 * Set the colour of the shown text.
	 * @param c The colour (syntax colour of the value).
	 */
	public void setFontColor(Color c) {
		label.setForeground(c);
	}

	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		// setBackground can be called before the label or the control exists.
		if (label != null) {
			label.setBackground(c);
		}
		if (editComp != null) {
			editComp.setBackground(c);
		}
	}

	/**
	 * Lock or unlock the element. A locked element never reveals its control.
	 * @param b false = locked.
	 */
	public void setEditable(boolean b) {
		editable = b;
		if (!b) {
			// Locking hides a revealed control at once.
			hideEditableComponent();
		}
	}

	/**
	 * Make the element at least this wide.
	 * @param width The minimum width in pixels.
	 */
	public void setIndent(int width) {
		indent = width;
		revalidate();
	}

	/**
	 * @return The minimum width of a column that holds this element (without the additional
	 *         width of the control); callers use it with {@link #getAdditionalWidth()} as indent.
	 */
	public int getMinimumWidth() {
		// E.g. a caption 80 pixels wide gives 80; without a caption the result is 50.
		return Math.max(MIN_WIDTH, getEditorMinimumWidth());
	}

	/**
	 * @return The width a control needs in addition to the width of the shown text; the same for
	 *         all elements, so that columns of different elements line up.
	 */
	public int getAdditionalWidth() {
		if (additionalWidth < 0) {
			// Measured once with the sample "Xg": the widest difference between a button, combo
			// box or text field and a label with that text, never below 0.
			int lw = new JLabel("Xg").getPreferredSize().width;
			int w = new JButton("Xg").getPreferredSize().width - lw;
			w = Math.max(w, new JComboBox<String>(new String[] { "Xg" }).getPreferredSize().width - lw);
			w = Math.max(w, new JTextField("Xg").getPreferredSize().width - lw);
			additionalWidth = Math.max(0, w);
		}
		return additionalWidth;
	}

	/**
	 * Set the horizontal alignment of the shown text (a <code>SwingConstants</code> value).
	 * @param a The alignment.
	 */
	public void setHorizontalAlignment(int a) {
		alignment = a;
		label.setHorizontalAlignment(a);
	}

	/**
	 * Let the given mouse adapter (the popup menu handler of the owner) receive the mouse events of
	 * the text and of the control.
	 * @param ma The mouse adapter.
	 */
	public void makePopupSensible(MouseAdapter ma) {
		// Kept so that controls set later get the adapter as well.
		popupAdapters.add(ma);
		label.addMouseListener(ma);
		if (editComp != null) {
			addPopupAdapter(editComp, ma);
		}
	}

	private static void addPopupAdapter(JComponent comp, MouseAdapter ma) {
		comp.addMouseListener(ma);
		// Only direct children (e.g. a combo box's arrow button), not deeper ones.
		for (Component c : comp.getComponents()) {
			c.addMouseListener(ma);
		}
	}

	/**
	 * Reveal the control, unless the element is locked.
	 */
	protected void showEditableComponent() {
		// An element not on screen is never revealed; the watcher later needs its screen location.
		if (!editable || editComp == null || editComp.isVisible() || !isShowing()) {
			return;
		}
		// Only one element is revealed at a time.
		if (revealed != null && revealed != this) {
			revealed.hideEditableComponent();
		}
		// Runs while the control is still hidden, so a refilled list is ready when it appears.
		prepareEditableComponent();
		watchMouse();
		revealed = this;
		label.setVisible(false);
		editComp.setVisible(true);
		revalidate();
		repaint();
	}

	/**
	 * Turn the control back into text.
	 */
	public void hideEditableComponent() {
		// The static reference is dropped even if no control was visible.
		if (revealed == this) {
			revealed = null;
		}
		if (editComp == null || !editComp.isVisible()) {
			return;
		}
		editComp.setVisible(false);
		label.setVisible(true);
		// The hook runs only when a visible control was actually hidden.
		editableComponentHidden();
		revalidate();
		repaint();
	}

	/**
	 * Called just before the control is revealed.
	 */
	protected void prepareEditableComponent() {
	}

	/**
	 * Called just after the control has been turned back into text.
	 */
	protected void editableComponentHidden() {
	}

	/**
	 * @return true while the control must stay revealed even if the mouse is elsewhere.
	 */
	protected boolean isEditing() {
		return false;
	}

	/**
	 * @return The width the control needs for text of its own, 0 if it shows the label's text
	 *         (raises {@link #getMinimumWidth()} and is kept while the text is empty).
	 */
	protected int getEditorMinimumWidth() {
		return 0;
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension ld = label.getPreferredSize();
		int w = ld.width;
		if (label.getText().length() == 0 && label.getIcon() == null) {
			// E.g. no caption: max(12, 0) + 2 + 3 = 17 pixels.
			w = Math.max(EMPTY_WIDTH, getEditorMinimumWidth()) + GAP_LEFT + GAP_RIGHT;
		}
		int h = ld.height;
		if (editComp != null) {
			Dimension ed = editComp.getPreferredSize();
			// The height counts the control even while hidden, so revealing it never changes the
			// line height.
			h = Math.max(h, ed.height);
			if (editComp.isVisible()) {
				// The width grows only while the control is visible.
				w = Math.max(w, ed.width);
			}
		}
		return new Dimension(Math.max(w, indent), h);
	}

	@Override
	public Dimension getMinimumSize() {
		if (isMinimumSizeSet()) {
			return super.getMinimumSize();
		}
		// The element never shrinks below its preferred size in a layout.
		return getPreferredSize();
	}

	@Override
	public void doLayout() {
		label.setBounds(0, 0, getWidth(), getHeight());
		if (editComp == null) {
			return;
		}
		if (fillEditor) {
			editComp.setBounds(0, 0, getWidth(), getHeight());
		} else {
			Dimension d = editComp.getPreferredSize();
			// E.g. element 100 wide, control 60: RIGHT or TRAILING gives x = 40, CENTER gives x =
			// 20, any other alignment x = 0; a wider control is cut to 100.
			int w = Math.min(d.width, getWidth());
			int x = 0;
			if (alignment == JLabel.RIGHT || alignment == JLabel.TRAILING) {
				x = getWidth() - w;
			} else if (alignment == JLabel.CENTER) {
				x = (getWidth() - w) / 2;
			}
			editComp.setBounds(x, 0, w, Math.min(d.height, getHeight()));
		}
	}

	/**
	 * Drop the shared mouse handling (called when a new project is loaded and all views are thrown
	 * away).
	 */
	public static void clearAllMouseHandler() {
		if (mouseWatcher != null) {
			// The next reveal installs a new watcher.
			Toolkit.getDefaultToolkit().removeAWTEventListener(mouseWatcher);
			mouseWatcher = null;
		}
		// Dropped without hiding; the old element keeps its control visible.
		revealed = null;
	}

	private static void watchMouse() {
		if (mouseWatcher == null) {
			mouseWatcher = new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent e) {
					// The cast holds because the listener is registered only for mouse and mouse
					// motion events.
					mouseMoved((MouseEvent) e);
				}
			};
			Toolkit.getDefaultToolkit().addAWTEventListener(mouseWatcher,
					AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
	}

	/**
	 * Turn the revealed element back into text when the mouse is no longer over it.
	 */
	private static void mouseMoved(MouseEvent e) {
		HiddenElement he = revealed;
		int id = e.getID();
		// Presses, clicks and drags never hide the control; only moves, enters and exits are
		// checked.
		if (he == null || (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_ENTERED
				&& id != MouseEvent.MOUSE_EXITED)) {
			return;
		}
		// An element no longer on screen is hidden without asking its screen location, which would
		// throw.
		if (!he.isShowing()) {
			he.hideEditableComponent();
			return;
		}
		// An open popup or a focused text field keeps the control revealed.
		if (he.isEditing()) {
			return;
		}
		// Events come from any component, so the point is compared in screen coordinates and then
		// moved into the element's own.
		Point p = e.getLocationOnScreen();
		Point o = he.getLocationOnScreen();
		if (!he.contains(p.x - o.x, p.y - o.y)) {
			he.hideEditableComponent();
		}
	}
}
