package evnovel.hooplu.editor.elements;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Hidden element showing an icon, revealing an icon button when pointed at. Each click toggles an
 * on/off state (e.g. collapsed/expanded), which is already switched when the button's action
 * listeners run.
 */
@SuppressWarnings("serial")
public class HiddenIconButton extends HiddenElement {

	protected JButton button;
	protected Icon labelOff;
	protected Icon labelOn;
	protected Icon buttonOff;
	protected Icon buttonOn;
	protected boolean on = false;

	/**
	 * @param labelOff Icon shown as text in the off state.
	 * @param labelOn Icon shown as text in the on state.
	 * @param buttonOff Icon of the button in the off state.
	 * @param buttonOn Icon of the button in the on state.
	 */
	public HiddenIconButton(Icon labelOff, Icon labelOn, Icon buttonOff, Icon buttonOn) {
		super();
		this.labelOff = labelOff;
		this.labelOn = labelOn;
		this.buttonOff = buttonOff;
		this.buttonOn = buttonOn;
		button = new JButton() {
			@Override
			protected void fireActionPerformed(ActionEvent e) {
				// The state is switched before any listener is told.
				on = !on;
				refreshIcons();
				super.fireActionPerformed(e);
			}
		};
		button.setMargin(new Insets(0, 0, 0, 0));
		setEditableComponent(button);
		// The element starts off with the off icons.
		refreshIcons();
	}

	@Override
	public JButton getEditableComp() {
		return button;
	}

	/**
	 * @return The toggled state: false at first, switched by every click.
	 */
	public boolean isOn() {
		return on;
	}

	protected void refreshIcons() {
		label.setIcon(on ? labelOn : labelOff);
		button.setIcon(on ? buttonOn : buttonOff);
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension l = label.getPreferredSize();
		Dimension b = button.getPreferredSize();
		// Unlike other elements the width counts the button even while hidden, so revealing it
		// never widens the element.
		return new Dimension(Math.max(Math.max(l.width, b.width), indent), Math.max(l.height, b.height));
	}
}
