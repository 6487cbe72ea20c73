/*
 * A Swing control for picking an object name from the interpreter context, plus an index when that
 * name is an array. setItems fills the combo box with "null", possibly "this" or "super", and the
 * context's objects of a type, all sorted. It also fills the index field with non-array Integer
 * objects and then fires the action listeners. A combo selection shows or hides the " [ index ] "
 * parts, revalidates the layout and passes an event to the object-selection listeners. Events from
 * the index field are handed on to this field's listeners.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.LiteralPool;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ObjectSelectionField extends JComponent 
		implements ItemListener, ObjectSelctionChangedListener, IntegerValueChangedListener, FloatValueChangedListener {
	
	/**
	 * Scratch vector reused twice by setItems: once for the combo entries, once for the index
	 * candidates. It is emptied with setSize(0) before each use.
	 */
	Vector<String>	list		= new Vector<String> ();
	/**
	 * Case-sensitive natural order, so capitals sort first: "Ball", "ball2", "null", "this" sort
	 * to exactly that order. The first combo entry therefore need not be "null".
	 */
	Comparator<String> cmp		= new Comparator<String> () {
		public int compare (String arg0, String arg1) {
			return arg0.compareTo(arg1);
		}
	};
	
	JComboBox		cbObjects;
	JLabel			lbLB;
	IntegerInputField iifIdx;
	JLabel			lbRB;
	Context 		context;
	LiteralPool		lp;
	Counter 		line;
	
	Vector<ObjectSelctionChangedListener>	oscListeners;
	Vector<IntegerValueChangedListener> 	iscListeners;
	Vector<FloatValueChangedListener>		fscListeners;
	
	Vector<ActionListener> listener;
	String	actionCommand;
	
	Container 	owner;
	
	/**
	 * When true, only arrays are listed and the index parts stay hidden, so getSelectedObject
	 * returns the bare array name.
	 */
	boolean		arrayTypeOnly		= false;
	/**
	 * Picks getObjectsAndArraysUseSubclasses over getObjectsAndArrays; it takes effect at the next
	 * setItems call.
	 */
	boolean 	additionalSubclasses= false;
	
	/**
	 * Cleared while setItems rebuilds the combo, so the removeAllItems, addItem and
	 * setSelectedIndex events pass through itemStateChanged without action.
	 */
	boolean		fireItemChangedEvent = true;
	
	
	

	/**
	 * Index parts start hidden, and this field listens to both the combo box and the index field.
	 * Row 0 holds five cells: combo, "[", index, "]" and an empty filler label.
	 */
	public ObjectSelectionField (Context context, LiteralPool lp) {
		this.context		= context;
		this.lp 			= lp;
		this.line			= new Counter ();
		
		cbObjects		= new JComboBox ();
		lbLB			= new JLabel (" [ ");
		iifIdx			= new IntegerInputField ();
		lbRB			= new JLabel (" ] ");
		
		lbLB.setVisible (false);
		iifIdx.setVisible (false);
		lbRB.setVisible (false);
		cbObjects.addItemListener(this);
		iifIdx.addObjectSelectionChanegedListener(this);
		iifIdx.addIntegerValueChanegedListener(this);
		
		GridBagLayout 		l	= new GridBagLayout ();
		setLayout (l);
		GridBagConstraints c = new GridBagConstraints ();
		
		c.gridx			= 0;
		c.gridy			= 0;
		c.gridwidth		= 1;
		c.gridheight	= 0;
		c.weightx		= 0d;
		c.weighty		= 1;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.WEST;
		l.addLayoutComponent(cbObjects, c);
		add (cbObjects);

		c.gridx			= 1;
		c.gridy			= 0;
		c.gridwidth		= 1;
		c.gridheight	= 0;
		c.weightx		= 0d;
		c.weighty		= 1;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.EAST;
		l.addLayoutComponent(lbLB, c);
		add (lbLB);

		c.gridx			= 2;
		c.gridy			= 0;
		c.gridwidth		= 1;
		c.gridheight	= 0;
		c.weightx		= 0d;
		c.weighty		= 1;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.CENTER;
		l.addLayoutComponent(iifIdx, c);
		add (iifIdx);

		c.gridx			= 3;
		c.gridy			= 0;
		c.gridwidth		= GridBagConstraints.RELATIVE;
		c.gridheight	= 0;
		c.weightx		= 0d;
		c.weighty		= 1;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.WEST;
		l.addLayoutComponent(lbRB, c);
		add (lbRB);

		// The filler alone has weightx 1 and fills horizontally, so it takes all spare width and
		// keeps the other four packed at the left.
		c.gridx			= 4;
		c.gridy			= 0;
		c.gridwidth		= GridBagConstraints.REMAINDER;
		c.gridheight	= 0;
		c.weightx		= 1d;
		c.weighty		= 1;
		c.fill			= GridBagConstraints.HORIZONTAL;
		c.anchor		= GridBagConstraints.WEST;
		JLabel	fill	= new JLabel ();
		l.addLayoutComponent(fill, c);
		add (fill);
		
		oscListeners	= new Vector<ObjectSelctionChangedListener>();
		iscListeners	= new Vector<IntegerValueChangedListener> ();
		fscListeners	= new Vector<FloatValueChangedListener> ();
		listener		= new Vector<ActionListener> ();
	}
	
	/**
	 * This can only hide the index parts, never show them. With the flag false, they come back at
	 * the next selection of an array.
	 */
	public void setArayTypeOnly (boolean arrayOnly) {
		this.arrayTypeOnly = arrayOnly;
		lbLB.setVisible (lbLB.isVisible() && !arrayTypeOnly);
		iifIdx.setVisible (iifIdx.isVisible() && !arrayTypeOnly);
		lbRB.setVisible (lbRB.isVisible() && !arrayTypeOnly);
	}
	
	public void addAdditionalSubclasses (boolean additional) {
		this.additionalSubclasses = additional;
	}
	
	
	/**
	 * A null or already registered listener is ignored; the other add methods follow the same
	 * rule.
	 */
	public synchronized void addObjectSelectionChangedListener (ObjectSelctionChangedListener l) {
		if (l != null)
			if (!oscListeners.contains(l))
				oscListeners.add(l);
	}
	
	public synchronized void removeObjectSelectionChangedListener (ObjectSelctionChangedListener l) {
		if (l != null)
			oscListeners.remove(l);
	}
	
	public synchronized void addIntegerValueChangedListener (IntegerValueChangedListener l) {
		if (l != null)
			if (!iscListeners.contains(l))
				iscListeners.add(l);
	}
	
	public synchronized void removeIntegerValueChangedListener (IntegerValueChangedListener l) {
		if (l != null)
			iscListeners.remove(l);
	}
	
	public synchronized void addFloatValueChangedListener (FloatValueChangedListener l) {
		if (l != null)
			if (!fscListeners.contains(l))
				fscListeners.add(l);
	}
	
	public synchronized void removeFloatValueChangedListener (FloatValueChangedListener l) {
		if (l != null)
			fscListeners.remove(l);
	}
	
	
	public synchronized void addActionListener (ActionListener l) {
		if (l != null)
			if (!listener.contains (l))
				listener.add(l);
	}
	
	public synchronized void removeActionListener (ActionListener l) {
		if (l != null)
			listener.remove(l);
	}
	
	
	public synchronized void setActionCommand (String ac) {
		this.actionCommand = ac;
	}
	
		
	
	public void setItems (String type) {
		setItems (null, type);
	}
	
	
	/**
	 * With a null owner, neither "this" nor "super" is offered. "this" needs the owner's class
	 * name to equal type exactly; "super" needs the direct superclass's name to equal it.
	 */
	public void setItems (ClassDef owner, String type) {
		fireItemChangedEvent = false;
		cbObjects.removeAllItems();
		list.setSize(0);
		
		list.add("null");
		if (owner != null) {
			if (owner.getClassName().equals(type)) {
				list.add("this");
			}
			ClassDef	superCd = owner.getSuperClass();
			if (superCd != null)
				if (superCd.getClassName().equals(type))
					list.add("super");
		}
		
		Enumeration<String> os;
		if (additionalSubclasses) {
			os = context.getObjectsAndArraysUseSubclasses (type);
		}
		else
			os = context.getObjectsAndArrays (type);
		String	o;
		while (os.hasMoreElements()) {
			o = os.nextElement();
			if (arrayTypeOnly)
				if (!context.isArray(o)) continue;
			list.add (o);
		}
		
		list.sort(cmp);
		
		for (int i = 0; i < list.size(); i++)
			cbObjects.addItem (list.elementAt(i));
		
		o = (String)cbObjects.getItemAt(0);
		iifIdx.removeAll();
		list.setSize(0);
		// Index candidates are the context's Integer objects that are not arrays, sorted the same
		// way.
		os		= context.getObjects ("Integer");
		while (os.hasMoreElements()) {
			o	= os.nextElement();
			if (!context.isArray(o))
				list.add (o);
		}
		list.sort(cmp);
		for (int i = 0; i < list.size(); i++)
			iifIdx.addObject (list.elementAt(i));
		// Events are still suppressed here, so the bracket and index parts keep their old
		// visibility until selectFirstEntry or a later selection updates them.
		cbObjects.setSelectedIndex(0);
		
		fireItemChangedEvent = true;
		// Action listeners run on the calling thread with id 0 and actionCommand, which stays null
		// until setActionCommand is called.
		synchronized (listener) {
			ActionEvent evt = new ActionEvent (this, 0, actionCommand);
			for (int i = 0; i < listener.size(); i++)
				listener.elementAt(i).actionPerformed(evt);
		}
	}
	
	/**
	 * Needs a non-empty combo; after setItems it always holds at least "null". Unlike setItems,
	 * the selection here fires itemStateChanged normally.
	 */
	public void selectFirstEntry () {
		cbObjects.setSelectedIndex(0);
		boolean	v	= context.isArray(cbObjects.getSelectedItem().toString()) && !arrayTypeOnly;
		System.out.println("Selected Object: "+cbObjects.getSelectedItem().toString()+" v="+v+
				" isArray? "+context.isArray(cbObjects.getSelectedItem().toString()) + " arrayTypeOnly="+arrayTypeOnly);
		lbLB.setVisible (v);
		iifIdx.setVisible (v);
		lbRB.setVisible (v);
		// Revalidates the owner set by setOwner, otherwise the parent, otherwise this field, so
		// the layout follows the shown or hidden index parts.
		if (owner != null)
			owner.validate ();
		else
			if (getParent() != null)
				getParent().validate();
			else
				validate ();
	}
	
	/**
	 * Splits "arr[i]" into obj "arr" and idx "i" by dropping the last character. A '[' at position
	 * 0 is not taken as an index.
	 */
	public void setSelectedObject (String obj) {
		String	idx	= null;
		if (obj.indexOf('[') > 0) {
			idx 	= obj.substring (obj.indexOf('[') + 1, obj.length() - 1);
			obj		= obj.substring (0, obj.indexOf('['));
		}
		
		if (idx != null) {
			// A literal index sets the field to its integer value; any other index string is set
			// as an object name.
			if (lp.isLiteral(idx)) {
				iifIdx.setValue(Integer.parseInt(lp.getLiteral(idx)));
			}
			else
				iifIdx.setValue(idx);
		}
		// Selecting a different item also runs itemStateChanged, which notifies object-selection
		// listeners before the action listeners below.
		cbObjects.setSelectedItem (obj);
		
		boolean	v	= context.isArray(obj) && !arrayTypeOnly;
		lbLB.setVisible (v);
		iifIdx.setVisible (v);
		lbRB.setVisible (v);
		
		synchronized (listener) {
			ActionEvent evt = new ActionEvent (this, 0, actionCommand);
			for (int i = 0; i < listener.size(); i++)
				listener.elementAt(i).actionPerformed(evt);
		}
	}
	
	/**
	 * For array "arr" with index key k, the result is "arr[k]". With arrayTypeOnly set, it is just
	 * "arr".
	 */
	public String getSelectedObject () {
		String o = getSelectedBaseObject ();
		if (isSelectedObjectArray() && (!arrayTypeOnly))
			o += "[" + getIndex() + "]";
		return o;
	}
	
	public String getSelectedBaseObject () {
		// An empty combo, as before the first setItems, gives a NullPointerException here.
		return cbObjects.getSelectedItem().toString();
	}
	
	public boolean isSelectedObjectArray () {
		return context.isArray(cbObjects.getSelectedItem().toString());
	}
	
	/**
	 * Returns null for a non-array. An integer entry is added to the literal pool and the key that
	 * addLiteral returns is used; if addLiteral throws, the trace is printed and null is returned.
	 * Otherwise the chosen Integer object name is returned.
	 */
	public String getIndex () {
		String	idx = null;
		if (isSelectedObjectArray()) {
			if (iifIdx.intOrObj()) {
				try {
					idx		= lp.addLiteral(""+iifIdx.getValue(), line);
				} catch (ExecutionException e) {e.printStackTrace();}
			}
			else
				idx = iifIdx.getSelectedObject();
		}
		return idx;
	}
	

	public void setOwner (Container owner) {
		this.owner = owner;
	}

	
	
	/**
	 * The combo fires DESELECTED for the old item and SELECTED for the new one; only the latter is
	 * handled.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (fireItemChangedEvent && e.getStateChange() == ItemEvent.SELECTED) {
			boolean v = context.isArray(e.getItem().toString()) && !arrayTypeOnly;
			lbLB.setVisible(v);
			iifIdx.setVisible(v);
			lbRB.setVisible(v);
			if (owner != null)
				owner.validate();
			else if (getParent() != null)
				getParent().validate();
			else
				validate();
			// With no listeners, getSelectedObject is not called, so no literal gets added to the
			// pool.
			if (oscListeners.size() > 0) {
				ObjectSelectionChangedEvent evt = new ObjectSelectionChangedEvent(this, getSelectedObject());
				notifyOSCListeners(evt);
			}
		}
	}
	
	/**
	 * The notify methods hold this object's lock, the same lock as the add and remove methods.
	 */
	synchronized void notifyIVCListeners (IntegerValueChangeEvent evt) {
		for (int i = 0; i < iscListeners.size(); i++)
			iscListeners.elementAt(i).integerValueChanged(evt);
	}
	
	synchronized void notifyFVCListeners (FloatValueChangeEvent evt) {
		for (int i = 0; i < fscListeners.size(); i++)
			fscListeners.elementAt(i).floatValueChanged(evt);
	}
	
	synchronized void notifyOSCListeners (ObjectSelectionChangedEvent evt) {
		for (int i = 0; i < oscListeners.size(); i++)
			oscListeners.elementAt(i).objectSelectionChanged(evt);
	}

	/**
	 * Index-field events are passed on unchanged to this field's listeners.
	 */
	public void objectSelectionChanged(ObjectSelectionChangedEvent evt) {
		notifyOSCListeners(evt);
	}

	public void integerValueChanged(IntegerValueChangeEvent evt) {
		notifyIVCListeners(evt);
	}

	/**
	 * Float value changes are not passed on.
	 */
	public void floatValueChanged(FloatValueChangeEvent evt) {
	}
	
}
