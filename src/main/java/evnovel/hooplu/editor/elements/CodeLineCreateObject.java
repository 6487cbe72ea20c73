/*
 * Edits one "object = new Class(params);" instruction as a row of widgets: an object chooser, a
 * class box and a parameter button. The constructor builds the row from the InstrCreateObject it
 * is given, and the three listeners write user changes back into that instruction. The class box
 * is refilled from the object's declared type whenever the object changes or the box is about to
 * open. The shared dontModify flag marks the code's own refills, so the item and action events
 * they fire do not rewrite the instruction.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.ConstructorDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CodeLineCreateObject extends CodeLine implements ItemListener, HiddenComboboxPreparedListener {
	final static String OBJECT = "OBJECT";
	final static String PARAMETERS = "PARAMETERS";
	
	HiddenObjectSelection cbObjects;
	JLabel				lbAssign;
	JLabel				lbNew;
	HiddenComboBox		cbClass;
	HiddenButton btParameters;
	ParameterEditor pe = null;
	
	/**
	 * While true, actionPerformed and itemStateChanged leave the instruction alone. It is set
	 * around code that fills or selects the combo boxes, because those calls fire the same events
	 * a user choice does.
	 */
	boolean dontModify;

	public CodeLineCreateObject(InstructionBlock parent, LineIndent li, ClassManager classes, Context context, String currClass, InstrCreateObject instr, ResourceBundle rb) {
		super(parent, li, classes, context, currClass, instr, rb);
		cfInactiv.setEditable(true);

		cbObjects		= new HiddenObjectSelection(context, context.getClassManager().getLiteralPool());
		lbAssign		= new JLabel("=");
		lbNew			= new JLabel(" new ");
		cbClass			= new HiddenComboBox();
		btParameters	= new HiddenButton();
		
		ColorTable ct = ColorTable.getStdColorTable();
		cbObjects.setFontColor(ct.getObjectColor());
		cbObjects.setHasConstr(true);
		lbAssign.setForeground(ct.getSignColor());
		lbNew.setForeground(ct.getKeywordColor());
		cbClass.setFontColor(ct.getClassColor());
		cbClass.addHiddenComboboxPreparedListener(this);
		btParameters.setFontColor(ct.getSignColor());
		
		lbAssign.setHorizontalAlignment(SwingConstants.CENTER);
		Dimension d = lbAssign.getPreferredSize();
		// Keeps the "=" sign at least 20 pixels wide, both preferred and minimum, so it stays
		// centred with space around it.
		d.width = Math.max(20, d.width);
		lbAssign.setPreferredSize(d);
		d = lbAssign.getMinimumSize();
		d.width = Math.max(20, d.width);
		lbAssign.setMinimumSize(d);
		cbObjects.setHorizontalAlignment(SwingConstants.RIGHT);
		cbClass.getEditableComp().addItemListener(this);
		btParameters.setText("(...);");

		cbObjects.setIndent(cbObjects.getMinimumWidth() + cbObjects.getAdditionalWidth());

		makePopupSensible(cbObjects);
		makePopupSensible(lbAssign);
		makePopupSensible(lbNew);
		makePopupSensible(cbClass);
		makePopupSensible(btParameters);

		registerHiddenElement(cbObjects);
		registerHiddenElement(cbClass);
		registerHiddenElement(btParameters);
		
		JPanel cp = getCodePanel();
		GridBagLayout layout = new GridBagLayout();
		cp.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		// cbObjects
		c.gridx			= 0;
		c.gridy			= 0;
		c.gridwidth		= 1;
		c.gridheight	= GridBagConstraints.REMAINDER;
		c.weightx		= 0.0;
		c.weighty		= 0.0;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.EAST;
		layout.addLayoutComponent(cbObjects, c);
		cp.add(cbObjects);
		
		// lbAssign
		c.gridx			= 1;
		c.gridy			= 0;
		c.gridwidth		= 1;
		c.gridheight	= GridBagConstraints.REMAINDER;
		c.weightx		= 0.0;
		c.weighty		= 0.0;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbAssign, c);
		cp.add(lbAssign);

		// lbNew
		c.gridx			= 2;
		c.gridy			= 0;
		c.gridwidth		= 1;
		c.gridheight	= GridBagConstraints.REMAINDER;
		c.weightx		= 0.0;
		c.weighty		= 0.0;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbNew, c);
		cp.add(lbNew);

		// cbClass
		c.gridx			= 3;
		c.gridy			= 0;
		// RELATIVE makes the class box the next-to-last cell, so the parameter button in the last
		// cell takes the rest of the row.
		c.gridwidth		= GridBagConstraints.RELATIVE;
		c.gridheight	= GridBagConstraints.REMAINDER;
		c.weightx		= 0.0;
		c.weighty		= 0.0;
		c.fill			= GridBagConstraints.NONE;
		c.anchor		= GridBagConstraints.CENTER;
		layout.addLayoutComponent(cbClass, c);
		cp.add(cbClass);

		// btParameters
		c.gridx			= 4;
		c.gridy			= 0;
		c.gridwidth		= GridBagConstraints.REMAINDER;
		c.gridheight	= GridBagConstraints.REMAINDER;
		// Only the parameter button has horizontal weight, so it absorbs any extra width while the
		// other widgets keep their preferred sizes.
		c.weightx		= 1.0;
		c.weighty		= 0.0;
		c.fill			= GridBagConstraints.HORIZONTAL;
		c.anchor		= GridBagConstraints.CENTER;
		layout.addLayoutComponent(btParameters, c);
		cp.add(btParameters);

		cbObjects.setActionCommand(OBJECT);
		cbObjects.addActionListener(this);
		btParameters.getEditableComp().setActionCommand(PARAMETERS);
		btParameters.getEditableComp().addActionListener(this);

		// Suppresses reactions while the object list is loaded. When no object is set yet, the
		// flag is cleared before the first object is selected, so any event that selection fires
		// is handled as a real object change and fills in the instruction.
		dontModify = true;		// some changes will be done..
		
    	cbObjects.setItems(false);
		if (instr.getObject() != null) {
			cbObjects.setSelectedObject(instr.getObject());
			dontModify = false;
		} else {
			dontModify = false;
			cbObjects.selectFirstObject();
		}
		
		// For an existing instruction, the box lists the object's declared type and its
		// subclasses. An array object uses its element type. The constructor owner's class is then
		// selected with the flag cleared.
		if (instr.getClassDef() != null) {
    		// Object has already been created
    		String type = context.getType(instr.getObject());
    		if (VarDecl.isArrayType(type)) {
    			type = VarDecl.arrayType(type);	// get base type
    		}
			ClassDef cd = context.getClassManager().getClassDef(type);
			dontModify = true;		// some changes will be done..
			fillClassBox(cd, true);
			dontModify = false;
    		cbClass.getEditableComp().setSelectedItem(instr.getConstructor().getOwner().getClassName());
		}

		refreshParameterButton();
	}

	/**
	 * Adds cd's class name, then recurses into each subclass with b false, so the whole subtree is
	 * appended to one list in pre-order. For A with subclasses B and C, where B has D, the list is
	 * A, B, D, C. Only the top call clears the box, and a null class definition adds nothing.
	 */
	protected void fillClassBox(ClassDef cd, boolean b) {
		if (cd == null) {
			return;
		}
		if (b) {
			cbClass.getEditableComp().removeAllItems();
		}
		cbClass.getEditableComp().addItem(cd.getClassName());
		Enumeration<String> scs = cd.getSubClasses();
		while (scs.hasMoreElements()) {
			fillClassBox(context.getClassManager().getClassDef(scs.nextElement()), false);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
    	if (e.getActionCommand().equals(OBJECT)) {
    		String o = ((InstrCreateObject)instr).getObject();
    		String obj = cbObjects.getSelectedObject();
    		// Only reacts when no object was set before or the selection differs from the stored
    		// object.
    		if ((o == null) || (!obj.equals(o))) {
				if (!dontModify) {
					// Object changed
					String t = context.getType(cbObjects.getSelectedBaseObject());
System.out.println("cbObjects.getSelectedBaseObject()="+cbObjects.getSelectedBaseObject());
					if (VarDecl.isArrayType(t)) {
						t = VarDecl.arrayType(t);	// get base type
					}
					ClassDef cd = context.getClassManager().getClassDef(t);
					Object si = cbClass.getEditableComp().getSelectedItem();
					dontModify = true;
					fillClassBox(cd, true);
					// The previous class choice is kept only when the old and new objects share a
					// declared type, since only then does the refilled list offer the same
					// classes.
					if ((o != null) && (si != null) && context.getType(obj).equals(context.getType(o))) {
						cbClass.getEditableComp().setSelectedItem(si);
					}
					dontModify = false;

		    		// Default arguments come from the first constructor signature of the declared
		    		// type, with each argument set to the string "null".
		    		ConstructorDef c = cd.getConstructors();
		    		MethodDef.Signature s = c.getFirstSignature();
		    		VarDecl[] pds = s.getParams();
		    		String[] ps = new String[pds.length];
		    		for (int i = 0; i < ps.length; i++) {
		    			ps[i] = "null";
		    		}

		    		if (!dontModify) {
		    			((InstrCreateObject)instr).setObject(obj);
		    			// When the new object has the same declared type, only the object is
		    			// replaced and the chosen class and arguments are kept. Otherwise the
		    			// class, constructor and arguments are all reset.
		    			if ((o == null) || (!context.getType(obj).equals(context.getType(o)))) {
		    				// type changed
		    				((InstrCreateObject)instr).setClassDef(context.getClassManager().getClassDef(cbClass.getEditableComp().getSelectedItem().toString()));
		    				((InstrCreateObject)instr).setConstructorSignature(s);
		    	    		((InstrCreateObject)instr).setParemeters(ps);
		    	    		
		    	    		refreshParameterButton();
		    			}
		    		}
				}
    		}
    	} else if (e.getActionCommand().equals(PARAMETERS)) {
    		// The dialog is created on first use and reused by later clicks.
    		if (pe == null) {
    			pe = new ParameterEditor(Hooplu.mainFrame, rb);
    		}
    		String t = cbClass.getEditableComp().getSelectedItem().toString();
    		System.out.println(t);
    		// The dialog gets the selected class's constructors and the current constructor, and
    		// works directly on the instruction.
    		pe.setParameters(t, context.getClassManager().getClassDef(t).getConstructors(), ((InstrCreateObject)instr).getConstructor(), instr, context, context.getClassManager().getLiteralPool());
			// The button text is refreshed only when the dialog is approved, since only then are
			// changed parameters expected in the instruction.
			if (pe.showDialog() == ParameterEditor.APPROVED) {
				refreshParameterButton();
			}
    	} else {
    		super.actionPerformed(e);
    	}
	}

	/**
	 * Builds the button text from the instruction's parameters. An array element is split into
	 * object and index, and each literal id is shown as its literal text. For parameters a and
	 * b[i], with neither a literal, the text is "(a,b[i]);". With no parameters it is "();".
	 */
	private void refreshParameterButton() {
		LiteralPool lp = context.getClassManager().getLiteralPool();
		String[] ps = ((InstrCreateObject)instr).getParameters();
		String delim = "";
		String pList = "";
		for (int i = 0; i < ps.length; i++) {
			String p = ps[i];
			if (context.isArray(ps[i])) {
				p = Context.getObject(ps[i]);
				String idx = Context.getIndex(ps[i]);
				if (lp.isLiteral(idx)) {
					p += "[" + lp.getLiteral(idx) + "]"; 
				} else {
					p += "[" + idx + "]"; 					
				}
			} else {
				if (lp.isLiteral(p)) {
					p = lp.getLiteral(p);
				}
			}
			pList += delim + p;
			delim = ",";
		}
		btParameters.setText("(" + pList + ");");
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo box change also fires a DESELECTED event for the old item, and only the SELECTED
		// one is handled.
		if (e.getStateChange() == ItemEvent.SELECTED) {					 
			if (!dontModify) {
				ClassDef cd = context.getClassManager().getClassDef(cbClass.getEditableComp().getSelectedItem().toString());
				// Acts only when the instruction already has a class and the chosen class differs.
				// The instruction then switches to that class's first constructor with every
				// argument set to "null".
				if ((((InstrCreateObject)instr).getClassDef() != null) && (!cd.getClassName().equals(((InstrCreateObject)instr).getClassDef().getClassName()))) {
					((InstrCreateObject)instr).setClassDef(cd);
		    		MethodDef.Signature s = cd.getConstructors().getFirstSignature();
		    		((InstrCreateObject)instr).setConstructorSignature(s);
		    		String[] ps = new String[s.getParams().length];
		    		for (int i = 0; i < ps.length; i++) {
		    			ps[i] = "null";
		    		}
		    		((InstrCreateObject)instr).setParemeters(ps);

		    		refreshParameterButton();
		    	}
			}
		}
	}

	/* (non-Javadoc)
	 * @see evnovel.hooplu.editor.elements.HiddenComboboxPreparedListener#hiddenComboboxPrepared(evnovel.hooplu.editor.elements.HiddenComboboxPreparedEvent)
	 */
	@Override
	public void hiddenComboboxPrepared(HiddenComboboxPreparedEvent evt) {
		// Update class box to match the current object, keeping the selection
		if (instr != null) {
			// The refill clears and reselects items, which fires item events. The flag keeps those
			// events from resetting the constructor, and the earlier selection is restored
			// afterwards.
			dontModify = true;
			Object si = cbClass.getEditableComp().getSelectedItem();
			fillClassBox(context.getClassManager().getClassDef(context.getType(((InstrCreateObject)instr).getObject())), true);
			if (si != null) {
				cbClass.getEditableComp().setSelectedItem(si);
			}
			dontModify = false;
		}
	}
}
