package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.MethodDef;

import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Hidden combo box that lists the method names of a class, sorted by name. Filling the list
 * replaces the model of the box, so it sends no item events: the listeners only hear about
 * selections made afterwards.
 */
@SuppressWarnings("serial")
public class HiddenMethodSelection extends HiddenComboBox {

	/**
	 * @param cd The class whose methods are listed, or null for an empty list.
	 */
	public HiddenMethodSelection(ClassDef cd) {
		super();
		setClassDef(cd, true);
	}

	/**
	 * List the methods of a class, including the inherited ones.
	 * @param cd The class, or null for an empty list.
	 * @param own true when the methods are called on this or super. The class model has no
	 *            private methods, so both cases list the same methods.
	 */
	public void setClassDef(ClassDef cd, boolean own) {
		setMethods(cd, null);
	}

	/**
	 * List the methods of a class, including the inherited ones, that return the given type.
	 * @param cd The class, or null for an empty list.
	 * @param returnType The return type of the first signature of each listed method.
	 */
	public void setClassDef(ClassDef cd, String returnType) {
		setMethods(cd, returnType);
	}

	/**
	 * Add an item listener to the combo box; the events come from {@link #getEditableComp()}.
	 */
	public void addItemListener(ItemListener l) {
		combo.addItemListener(l);
	}

	/**
	 * Replace the list, selecting its first method, without sending item events.
	 */
	protected void setMethods(ClassDef cd, String returnType) {
		Vector<String> names = new Vector<String>();
		if (cd != null) {
			// A null class skips this block and leaves an empty list.
			Enumeration<MethodDef> ms = cd.getMethods();
			while (ms.hasMoreElements()) {
				MethodDef md = ms.nextElement();
				// Only the first signature's return type is compared, so a method whose other
				// overloads return the type is left out. A null returnType lists every method.
				if (returnType == null || returnType.equals(md.getFirstSignature().getReturnType())) {
					names.add(md.getName());
				}
			}
		}
		// sort(null) uses the natural String order, which is case-sensitive: "Zeta" comes before
		// "alpha".
		names.sort(null);
		// setModel sends no item events, unlike removeAllItems and addItem; the label follows the
		// new model through HiddenComboBox.
		combo.setModel(new DefaultComboBoxModel<String>(names));
	}
}
