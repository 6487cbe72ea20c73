package evnovel.hooplu.editor.elements;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * Hidden element whose control is a button: it shows its text as code and reveals a button when
 * pointed at. The button shows the fixed caption given by {@link #setStaticButtonText(String)},
 * or else the same text as the label.
 */
@SuppressWarnings("serial")
public class HiddenButton extends HiddenElement {

	protected JButton button;
	protected String text = "";
	protected String staticText = null;

	/**
	 * Create a hidden button whose button fills the whole element.
	 */
	public HiddenButton() {
		this(true);
	}

	/**
	 * Create a hidden button.
	 * @param fill true: the revealed button fills the whole element; false: it keeps its own size.
	 */
	public HiddenButton(boolean fill) {
		super();
		// doLayout reads fillEditor, so it is set before the button is added.
		fillEditor = fill;
		button = new JButton();
		button.setMargin(new Insets(0, 4, 0, 4));
		setEditableComponent(button);
	}

	@Override
	public JButton getEditableComp() {
		return button;
	}

	/**
	 * Set the text shown as code (and on the button, unless a static button text is set).
	 * @param t The text.
	 */
	public void setText(String t) {
		// null becomes "" so the label and button never get null text.
		text = (t == null) ? "" : t;
		setLabelText(text);
		refreshButtonText();
	}

	/**
	 * Set a fixed caption for the button, independent of the shown text.
	 * @param t The caption.
	 */
	public void setStaticButtonText(String t) {
		staticText = t;
		refreshButtonText();
		// The caption changes getEditorMinimumWidth, which sizes an element with empty text.
		revalidate();
	}

	protected void refreshButtonText() {
		// Without a fixed caption the button mirrors the label text, which setText keeps equal to
		// text.
		button.setText((staticText != null) ? staticText : getLabelText());
	}

	@Override
	public void setHorizontalAlignment(int a) {
		super.setHorizontalAlignment(a);
		button.setHorizontalAlignment(a);
	}

	@Override
	protected int getEditorMinimumWidth() {
		if (staticText == null) {
			return 0;
		}
		// Only the caption's text width in the label font; button margins are covered by
		// getAdditionalWidth.
		return label.getFontMetrics(label.getFont()).stringWidth(staticText);
	}
}
