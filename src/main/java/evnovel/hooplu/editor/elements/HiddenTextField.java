package evnovel.hooplu.editor.elements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JTextField;

/**
 * Hidden element whose control is a text field. It stays revealed while it has the focus. An edit
 * is taken over when Enter is pressed, the field loses the focus or the field is hidden again;
 * then the shown text is updated and the TextChangedListeners are told.
 */
@SuppressWarnings("serial")
public class HiddenTextField extends HiddenElement {

	protected JTextField field;
	protected String text = "";
	protected Vector<TextChangedListener> listeners = new Vector<TextChangedListener>();

	public HiddenTextField() {
		super();
		field = new JTextField();
		field.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The commit comes before hiding. The commit run by the hide then sees no change,
				// so listeners are told once.
				commit();
				hideEditableComponent();
			}
		});
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Enter followed by losing the focus also tells listeners only once, because the
				// second commit finds the text unchanged.
				commit();
				hideEditableComponent();
			}
		});
		setEditableComponent(field);
	}

	@Override
	public JTextField getEditableComp() {
		return field;
	}

	/**
	 * Set the text shown and edited, without telling the listeners.
	 * @param t The text.
	 */
	public void setStaticText(String t) {
		// Setting both the stored text and the field means a later commit finds no change.
		text = (t == null) ? "" : t;
		field.setText(text);
		setLabelText(text);
	}

	public synchronized void addTextChangedListener(TextChangedListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Take over the text of the field if it was changed.
	 */
	protected void commit() {
		String t = field.getText();
		// An unchanged text tells no one.
		if (t.equals(text)) {
			return;
		}
		text = t;
		setLabelText(text);
		TextChangedEvent evt = new TextChangedEvent(this, text);
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).textChanged(evt);
			}
		}
	}

	@Override
	protected void editableComponentHidden() {
		commit();
	}

	@Override
	protected int getEditorMinimumWidth() {
		// An empty text still leaves room to point at and type into.
		return MIN_WIDTH;
	}

	@Override
	protected boolean isEditing() {
		// The field stays revealed only while it owns the focus.
		return field.isFocusOwner();
	}
}
