package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;

import java.awt.event.ItemListener;

/**
 * Hidden combo box over a ClassSelectionField: shows a class name (or "void") as code and reveals
 * the class list when pointed at. The list is rebuilt just before it is revealed, so classes added
 * since are offered; the rebuild keeps the selection and sends no item events.
 */
@SuppressWarnings("serial")
public class HiddenClassSelectionField extends HiddenComboBox {

	/**
	 * @param cm The class manager whose classes are listed, together with "void".
	 */
	public HiddenClassSelectionField(ClassManager cm) {
		this(new ClassSelectionField(cm));
	}

	/**
	 * Create the element around the given field (for subclasses with special fields).
	 * @param field The class selection field revealed when pointed at.
	 */
	@SuppressWarnings("unchecked")
	protected HiddenClassSelectionField(ClassSelectionField field) {
		super(field);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ClassSelectionField getEditableComp() {
		return (ClassSelectionField) combo;
	}

	@Override
	protected void prepareEditableComponent() {
		// The list is rebuilt before the prepared listeners run, so they see the new classes.
		refreshClasses();
		super.prepareEditableComponent();
	}

	/**
	 * Rebuild the class list and select the class selected before. The item listeners are taken
	 * off meanwhile, so the rebuild does not reach them.
	 */
	protected void refreshClasses() {
		ClassSelectionField f = getEditableComp();
		// getItemListeners gives the listeners in reverse order of registration.
		ItemListener[] ls = f.getItemListeners();
		for (int i = 0; i < ls.length; i++) {
			// This also removes HiddenComboBox's own label updater, hence refreshLabel at the end.
			f.removeItemListener(ls[i]);
		}
		Object sel = f.getSelectedItem();
		f.refresh();
		// With no previous selection nothing is restored.
		if (sel != null) {
			f.setSelectedItem(sel);
		}
		// Re-adding from the last array entry back to the first restores the original registration
		// order.
		for (int i = ls.length - 1; i >= 0; i--) {
			f.addItemListener(ls[i]);
		}
		// The label listener was off during the rebuild, so the shown text is updated once here.
		refreshLabel();
	}
}
