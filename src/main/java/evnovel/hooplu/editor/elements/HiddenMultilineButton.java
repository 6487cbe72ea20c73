package evnovel.hooplu.editor.elements;

/**
 * Hidden button whose text may be HTML over several lines (parameter, condition, variable and
 * attribute lists). Callers pass the HTML without the enclosing &lt;html&gt; tag.
 */
@SuppressWarnings("serial")
public class HiddenMultilineButton extends HiddenButton {

	protected boolean html = false;

	public HiddenMultilineButton() {
		super();
	}

	/**
	 * Treat the texts given by {@link #setText(String)} as HTML.
	 */
	public void setHTMLStyle() {
		html = true;
		// Sets the current text again so it is wrapped in HTML at once.
		setText(text);
	}

	@Override
	public void setText(String t) {
		text = (t == null) ? "" : t;
		// An empty text gets no HTML tags, so the label stays truly empty.
		setLabelText((html && text.length() > 0) ? "<html>" + text + "</html>" : text);
		refreshButtonText();
	}
}
