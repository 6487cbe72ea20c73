package evnovel.hooplu.editor.elements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**
 * One of the narrow flag cells at the left of a code line: "inactive" (type 1), "break point"
 * (type 2) or "new thread" (type 3). A transparent toggle button covers the cell; a click flips the
 * shown state and then fires the action the line listens to. The cell paints a mark while the state
 * is on.
 */
@SuppressWarnings("serial")
public class ControlField extends JComponent implements ItemListener {
	/**
	 * Values of type; any other value paints only the background and no mark.
	 */
	static final int INACTIVE    = 1;
	static final int BREAK_POINT = 2;
	static final int NEW_THREAD  = 3;

	/**
	 * Preferred and minimum edge of the cell in pixels; the mark is SIZE - 4 = 6 pixels.
	 */
	static final int SIZE = 10;

	int type;
	JToggleButton button;

	/**
	 * Returns a new field of the given type (1 inactive, 2 break point, 3 new thread), off and
	 * editable.
	 */
	public static ControlField create(int type) {
		return new ControlField(type);
	}

	protected ControlField(int type) {
		this.type = type;

		// The button only takes the clicks and holds the state; the cell itself is painted here.
		button = new JToggleButton();
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addItemListener(this);

		setLayout(new BorderLayout());
		add(button, BorderLayout.CENTER);

		setBackground(ColorTable.getStdColorTable().getStatusFieldColor());
		setPreferredSize(new Dimension(SIZE, SIZE));
		setMinimumSize(new Dimension(SIZE, SIZE));
	}

	/**
	 * The button the line sets its action command on and listens to.
	 */
	public AbstractButton getEditableComp() {
		return button;
	}

	/**
	 * Sets the shown state without firing an action.
	 */
	public void setState(boolean b) {
		// setSelected fires item events, which repaint the cell, but no action event, so the
		// line's action listener is not called.
		button.setSelected(b);
	}

	/**
	 * A field that is not editable ignores clicks but still shows its state.
	 */
	public void setEditable(boolean b) {
		// The state stays readable and painted while the button is disabled.
		button.setEnabled(b);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Runs for clicks and for setState alike, so the mark always follows the button state.
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Only an inactive field tints the whole cell while on; the other types keep the
		// background.
		g.setColor(button.isSelected() && type == INACTIVE ? ColorTable.getStdColorTable().getInactiveColor() : getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());

		if (button.isSelected()) {
			// The mark is a square of the cell width, centred vertically.
			int s = SIZE - 4;
			// In a 10 by 10 cell x and y are both (10 - 6) / 2 = 2; a wider cell keeps the mark
			// centred horizontally too.
			int x = (getWidth() - s) / 2;
			int y = (getHeight() - s) / 2;
			if (type == INACTIVE) {
				g.setColor(Color.GRAY);
				g.drawLine(x, y, x + s, y + s);
				g.drawLine(x, y + s, x + s, y);
			} else if (type == BREAK_POINT) {
				g.setColor(Color.RED);
				g.fillOval(x, y, s, s);
			} else if (type == NEW_THREAD) {
				g.setColor(Color.BLUE);
				// Triangle pointing right: top left, middle right (y + 3), bottom left.
				g.fillPolygon(new int[] {x, x + s, x}, new int[] {y, y + s / 2, y + s}, 3);
			}
		}
	}
}
