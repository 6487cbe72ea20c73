package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;

/**
 * Hidden combo box over a SuperClassSelectionField: shows the superclass of a class as code
 * (empty for none) and reveals the list of classes it may extend when pointed at.
 */
@SuppressWarnings("serial")
public class HiddenSuperClassSelectionField extends HiddenClassSelectionField {

	/**
	 * @param cm The class manager whose classes are offered.
	 * @param cd The class whose superclass is chosen.
	 */
	public HiddenSuperClassSelectionField(ClassManager cm, ClassDef cd) {
		super(new SuperClassSelectionField(cm, cd));
		// The field builds its list in its constructor, before it knows the class, so the list
		// only holds the empty entry until it is built again here.
		getEditableComp().setClass(cd);
	}

	@Override
	@SuppressWarnings("unchecked")
	public SuperClassSelectionField getEditableComp() {
		// The field passed to the super constructor comes back as combo, so this cast holds.
		return (SuperClassSelectionField) combo;
	}

	/**
	 * Select the given class as superclass.
	 * @param cd The class, or null for no superclass.
	 */
	public void selectClass(ClassDef cd) {
		getEditableComp().selectClass(cd);
	}
}
