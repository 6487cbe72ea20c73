package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Hidden element over an ObjectSelectionField: shows the selected object as code (an array
 * element with its index, e.g. "a[3]") and reveals the object selection when pointed at.
 * <p>
 * The list is built from the objects of the context. Before the objects come the default entries:
 * "null" if {@link #setNullDefaultValue(boolean)} is on, otherwise, in the lists of a given type,
 * "" (no object) unless {@link #setEmptyOrNULLDefaultValue(boolean)} is off. With
 * {@link #setObjSelectionOnly(boolean)} on there are no default entries. "this" and "super" are
 * only offered where the list is for an owner class.
 * <p>
 * The action listeners are told synchronously, with the set action command, whenever the
 * selection is set: by the user, by filling the list, by {@link #setSelectedObject(String)} and by
 * {@link #selectFirstObject()}. A changed index is taken over when the control is hidden again.
 */
@SuppressWarnings("serial")
public class HiddenObjectSelection extends HiddenElement {

	protected ObjectSelectionField osf;
	protected Context context;

	protected Vector<ActionListener> listeners = new Vector<ActionListener>();
	protected String actionCommand;

	protected boolean nullDefault = false;
	protected boolean emptyDefault = true;
	protected boolean objSelectionOnly = false;
	protected boolean hasConstr = false;

	/** Number of default entries at the top of the list. */
	protected int defaultCount = 0;
	/** Set while the program changes the selection, so the item listener stays quiet. */
	protected boolean selecting = false;

	/**
	 * @param context The context whose objects are offered.
	 * @param lp The literal pool for literal indices.
	 */
	public HiddenObjectSelection(Context context, LiteralPool lp) {
		super();
		this.context = context;
		osf = new ObjectSelectionField(context, lp);
		osf.cbObjects.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED counts. Otherwise the DESELECTED event of the old item would
				// refresh and fire a second time.
				if (!selecting && e.getStateChange() == ItemEvent.SELECTED) {
					refreshLabel();
					fireActionEvent();
				}
			}
		});
		setEditableComponent(osf);
	}

	@Override
	public ObjectSelectionField getEditableComp() {
		return osf;
	}

	/**
	 * @param b true: only arrays are offered, and an array is selected as a whole (no index).
	 */
	public void setArrayTypeOnly(boolean b) {
		osf.setArayTypeOnly(b);
		refreshLabel();
	}

	/**
	 * @param b true: the list starts with "null".
	 */
	public void setNullDefaultValue(boolean b) {
		nullDefault = b;
	}

	/**
	 * @param b false: the lists of a given type do not start with the empty entry.
	 */
	public void setEmptyOrNULLDefaultValue(boolean b) {
		emptyDefault = b;
	}

	/**
	 * @param b true: only objects are offered, no default entries.
	 */
	public void setObjSelectionOnly(boolean b) {
		objSelectionOnly = b;
	}

	/**
	 * @param b true: only objects whose class (element class for arrays) has a constructor.
	 */
	public void setHasConstr(boolean b) {
		hasConstr = b;
	}

	public synchronized void setActionCommand(String ac) {
		actionCommand = ac;
	}

	public synchronized void addActionListener(ActionListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	/**
	 * Offer the objects and arrays of a type, as targets: without "this" and "super".
	 * @param type The type.
	 */
	public void setItems(String type) {
		setItems(context.getObjectsAndArrays(type), false, true);
	}

	/**
	 * Offer the objects and arrays of a type, "this" and "super" included.
	 * @param owner The class that owns the code, or null to leave out "this" and "super".
	 * @param type The type.
	 */
	public void setItems(ClassDef owner, String type) {
		setItems(context.getObjectsAndArrays(type), owner != null, true);
	}

	/**
	 * Offer all objects, "this" and "super" included.
	 * @param owner The class that owns the code, or null to leave out "this" and "super".
	 */
	public void setItems(ClassDef owner) {
		setItems(owner, true);
	}

	/**
	 * Offer all objects.
	 * @param owner The class that owns the code, or null to leave out "this" and "super".
	 * @param thisAndSuper true to offer "this" and "super" too.
	 */
	public void setItems(ClassDef owner, boolean thisAndSuper) {
		setItems(context.getObjects(), owner != null && thisAndSuper, false);
	}

	/**
	 * Offer all objects.
	 * @param thisAndSuper true to offer "this" and "super" too.
	 */
	public void setItems(boolean thisAndSuper) {
		setItems(context.getObjects(), thisAndSuper, false);
	}

	/**
	 * Fill the list, select its first entry and tell the action listeners.
	 * @param os The objects of the context to offer.
	 * @param thisAndSuper true to keep "this" and "super".
	 * @param typed true for the lists of a given type.
	 */
	protected void setItems(Enumeration<String> os, boolean thisAndSuper, boolean typed) {
		Vector<String> objects = new Vector<String>();
		while (os.hasMoreElements()) {
			String o = os.nextElement();
			// A name that the context gives twice is listed once.
			if (objects.contains(o)) {
				continue;
			}
			if (!thisAndSuper && (o.equals("this") || o.equals("super"))) {
				continue;
			}
			// These filters read the flags at fill time. Flags changed later take effect only at
			// the next setItems.
			if (osf.arrayTypeOnly && !context.isArray(o)) {
				continue;
			}
			if (hasConstr && !hasConstructor(o)) {
				continue;
			}
			objects.add(o);
		}
		// The objects are sorted before the default entry is put in front, so "null" or "" always
		// stays at index 0 whatever the comparator does.
		objects.sort(osf.cmp);

		Vector<String> entries = new Vector<String>();
		if (!objSelectionOnly) {
			if (nullDefault) {
				entries.add("null");
			} else if (typed && emptyDefault) {
				entries.add("");
			}
		}
		// defaultCount is 0 or 1. With "null" and three objects, getItemCount is 4, getObjectCount
		// is 3 and selectFirstObject selects index 1.
		defaultCount = entries.size();
		entries.addAll(objects);

		// removeAllItems, addItem and setSelectedIndex each send item events. selecting keeps the
		// listener quiet so that only the single event at the end goes out.
		selecting = true;
		osf.cbObjects.removeAllItems();
		for (int i = 0; i < entries.size(); i++) {
			osf.cbObjects.addItem(entries.elementAt(i));
		}
		// On an empty box setSelectedIndex(0) would throw IllegalArgumentException, so an empty
		// list keeps no selection.
		if (entries.size() > 0) {
			osf.cbObjects.setSelectedIndex(0);
		}
		// The index field offers the Integer objects that are no arrays.
		Vector<String> ints = new Vector<String>();
		// The index list is rebuilt on every fill, whatever type the main list offers.
		os = context.getObjects("Integer");
		while (os.hasMoreElements()) {
			String o = os.nextElement();
			if (!context.isArray(o)) {
				ints.add(o);
			}
		}
		ints.sort(osf.cmp);
		osf.iifIdx.removeAll();
		for (int i = 0; i < ints.size(); i++) {
			osf.iifIdx.addObject(ints.elementAt(i));
		}
		selecting = false;

		refreshLabel();
		// fireActionEvent returns early when nothing is selected, so filling an empty list tells
		// no one.
		fireActionEvent();
	}

	/**
	 * @return true if the class of the object (element class for arrays) has a constructor.
	 */
	protected boolean hasConstructor(String o) {
		String t = context.getType(o);
		// An object with no known type is left out while setHasConstr is on.
		if (t == null) {
			return false;
		}
		if (VarDecl.isArrayType(t)) {
			// An array is judged by its element class's constructors.
			t = VarDecl.arrayType(t);
		}
		ClassDef cd = context.getClassManager().getClassDef(t);
		return cd != null && cd.getConstructors().getSignatureCount() > 0;
	}

	/**
	 * Select an object and tell the action listeners.
	 * @param obj The object, "name" or "name[idx]" (idx an object or a literal key).
	 */
	public void setSelectedObject(String obj) {
		selecting = true;
		// The field's own item events are silenced so that listeners hear exactly one event, sent
		// below.
		osf.setSelectedObject(obj);
		selecting = false;
		refreshLabel();
		fireActionEvent();
	}

	/**
	 * Select the first real object (not a default entry) and tell the action listeners. Nothing
	 * happens if there is no object.
	 */
	public void selectFirstObject() {
		// Returns when the list holds only default entries, e.g. defaultCount 1 and a single item.
		if (osf.cbObjects.getItemCount() <= defaultCount) {
			return;
		}
		selecting = true;
		osf.cbObjects.setSelectedIndex(defaultCount);
		selecting = false;
		refreshLabel();
		fireActionEvent();
	}

	/**
	 * @return The selected object, with its index for an array element ("a[i]", the index as
	 *         object or literal key), or null if nothing is selected.
	 */
	public String getSelectedObject() {
		// Without a selection this returns null instead of asking the field for one.
		if (osf.cbObjects.getSelectedItem() == null) {
			return null;
		}
		return osf.getSelectedObject();
	}

	/**
	 * @return The selected object without index, or null if nothing is selected.
	 */
	public String getSelectedBaseObject() {
		if (osf.cbObjects.getSelectedItem() == null) {
			return null;
		}
		return osf.getSelectedBaseObject();
	}

	/**
	 * @return The number of entries, default entries included.
	 */
	public int getItemCount() {
		return osf.cbObjects.getItemCount();
	}

	/**
	 * @return The number of objects, without the default entries.
	 */
	public int getObjectCount() {
		return osf.cbObjects.getItemCount() - defaultCount;
	}

	protected void fireActionEvent() {
		// No event goes out while nothing is selected.
		if (osf.cbObjects.getSelectedItem() == null) {
			return;
		}
		// actionCommand is null until setActionCommand is called.
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).actionPerformed(evt);
			}
		}
	}

	protected void refreshLabel() {
		setLabelText(getShownText(osf));
	}

	/**
	 * @return The selection of an object selection field as code, e.g. "a[3]" for an array
	 *         element with a literal index; "" if nothing is selected.
	 */
	static String getShownText(ObjectSelectionField f) {
		Object sel = f.cbObjects.getSelectedItem();
		if (sel == null) {
			return "";
		}
		String o = sel.toString();
		// Only an array element gets an index, and not when arrays are picked whole. When
		// intOrObj() is true the typed text is used, otherwise the chosen object. With no index
		// the text is "a[]".
		if (!f.arrayTypeOnly && f.context.isArray(o)) {
			String idx = f.iifIdx.intOrObj() ? f.iifIdx.tfInput.getText() : f.iifIdx.getSelectedObject();
			o += "[" + ((idx == null) ? "" : idx) + "]";
		}
		return o;
	}

	/**
	 * A changed index is taken over when the control is hidden.
	 */
	@Override
	protected void editableComponentHidden() {
		// Only an index that changed while the control was shown updates the label and fires an
		// event.
		if (!getShownText(osf).equals(getLabelText())) {
			refreshLabel();
			fireActionEvent();
		}
	}

	@Override
	protected boolean isEditing() {
		return osf.cbObjects.isPopupVisible() || osf.iifIdx.cbObjectSelection.isPopupVisible();
	}
}
