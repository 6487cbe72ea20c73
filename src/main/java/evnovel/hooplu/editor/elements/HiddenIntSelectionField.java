package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.Context;

import java.util.Vector;

/**
 * Hidden element over an IntSelectionField: shows an integer value (a literal or an Integer
 * object) as code and reveals the field when pointed at. A value changed by the user is taken
 * over when the field is hidden again; then the shown text is updated and the
 * HiddenIntSelectionFieldValueChangedListeners are told.
 */
@SuppressWarnings("serial")
public class HiddenIntSelectionField extends HiddenElement {

	/**
	 * The field holds both ways of giving the value: a typed number or an Integer object.
	 */
	protected IntSelectionField field;
	protected Vector<HiddenIntSelectionFieldValueChangedListener> listeners = new Vector<HiddenIntSelectionFieldValueChangedListener>();

	/**
	 * @param context The context whose Integer objects are offered; literals go to the literal
	 *            pool of its class manager.
	 */
	public HiddenIntSelectionField(Context context) {
		super();
		field = new IntSelectionField(context, context.getClassManager().getLiteralPool());
		setEditableComponent(field);
		refreshLabel();
	}

	@Override
	public IntSelectionField getEditableComp() {
		return field;
	}

	public synchronized void addHiddenIntSelectionFieldValueChangedListener(HiddenIntSelectionFieldValueChangedListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Set the value, without telling the listeners.
	 * @param val A literal-pool key or the name of an Integer object.
	 */
	public void setValue(String val) {
		field.setValue(val);
		refreshLabel();
	}

	/**
	 * @return The value: a literal-pool key (a typed number is added to the pool) or the name of
	 *         an Integer object.
	 */
	public String getValue() {
		return field.getValue();
	}

	protected void refreshLabel() {
		setLabelText(getShownText());
	}

	/**
	 * @return The value as code: the typed number or the selected object.
	 */
	protected String getShownText() {
		// field.input is true when a number is typed rather than an object chosen.
		if (field.input) {
			return field.ifInput.getText();
		}
		return HiddenObjectSelection.getShownText(field.osfObjects);
	}

	/**
	 * A changed value is taken over when the field is hidden; a typed text that is no integer is
	 * not, so the line keeps its last valid value (IntegerField replaces the text on focus lost).
	 */
	@Override
	protected void editableComponentHidden() {
		try {
			// The typed text is parsed only as a test and the result is dropped. A
			// NumberFormatException leaves the label as it is and tells no listener.
			if (field.input) {
				field.ifInput.getValue();
			}
		} catch (NumberFormatException e) {
			return;
		}
		// A hide without an edit tells no one, because the shown text still equals the label.
		if (!getShownText().equals(getLabelText())) {
			refreshLabel();
			// Vector.add locks the vector too, so no listener can be added while this loop runs.
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).notifyHiddenIntSelectionFieldValueChanged();
				}
			}
		}
	}

	@Override
	protected boolean isEditing() {
		// Stays revealed while either popup is open: the object list or the list of index objects.
		return field.osfObjects.cbObjects.isPopupVisible()
				|| field.osfObjects.iifIdx.cbObjectSelection.isPopupVisible();
	}
}
