/*
 * Shows and edits an array creation "variable = new Type[length];" as a combo box of array-typed
 * variables, a type label, and an integer field for the length. A variable's type is looked up as
 * an attribute, then as a parameter, then as a plain context type, and passed through
 * VarDecl.arrayType to give the text of the type label. The constructor either loads an existing
 * instruction's object and length into the widgets or, for a new instruction, picks the first
 * variable and a literal length of 1 and writes object, class and length into the instruction. The
 * flag dontModify stops widget events from writing to the instruction while the widgets are being
 * filled, and updateObject and the length listener keep the instruction in step with later edits.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrCreateArray;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CodeLineCreateArray extends CodeLine implements HiddenIntSelectionFieldValueChangedListener {
	static final String OBJECT = "OBJECT";
	static final String DIMENSION = "DIMENSION";

	HiddenObjectSelection cbObjects;
	JLabel lbAssign;
	JLabel lbNew;
	JLabel lbClass;
	JLabel lbLeftB;
	HiddenIntSelectionField isfDimension;
	JLabel lbRightB;
	ParameterEditor pe = null;

	boolean dontModify;

	public CodeLineCreateArray(InstructionBlock parent, LineIndent li, ClassManager classes, Context context,
			String currClass, InstrCreateArray instr, ResourceBundle rb) {
		super(parent, li, classes, context, currClass, instr, rb);
		cfInactiv.setEditable(true);

		cbObjects = new HiddenObjectSelection(context, context.getClassManager().getLiteralPool());
		lbAssign = new JLabel("=");
		lbNew = new JLabel(" new ");
		lbClass = new JLabel("???");
		lbLeftB = new JLabel(" [");
		isfDimension = new HiddenIntSelectionField(context);
		lbRightB = new JLabel("];");

		ColorTable ct = ColorTable.getStdColorTable();
		cbObjects.setFontColor(ct.getObjectColor());
		lbAssign.setForeground(ct.getSignColor());
		lbNew.setForeground(ct.getKeywordColor());
		lbClass.setForeground(ct.getClassColor());
		lbLeftB.setForeground(ct.getSignColor());
		isfDimension.setFontColor(ct.getObjectColor());
		lbRightB.setForeground(ct.getSignColor());

		lbAssign.setHorizontalAlignment(SwingConstants.CENTER);
		lbLeftB.setHorizontalAlignment(SwingConstants.RIGHT);
		lbRightB.setHorizontalAlignment(SwingConstants.LEFT);

		Dimension d = lbAssign.getPreferredSize();
		// The "=" label is held to at least 20 pixels in both preferred and minimum size, so the
		// sign keeps a visible gap around it.
		d.width = Math.max(20, d.width);
		lbAssign.setPreferredSize(d);
		d = lbAssign.getMinimumSize(); 
		d.width = Math.max(20, d.width);
		lbAssign.setMinimumSize(d);
		
		cbObjects.setHorizontalAlignment(SwingConstants.RIGHT);
		cbObjects.setIndent(cbObjects.getMinimumWidth() + cbObjects.getAdditionalWidth());
		isfDimension.addHiddenIntSelectionFieldValueChangedListener(this);

		makePopupSensible(cbObjects);
		makePopupSensible(lbAssign);
		makePopupSensible(lbNew);
		makePopupSensible(lbClass);
		makePopupSensible(lbLeftB);
		makePopupSensible(isfDimension);
		makePopupSensible(lbRightB);

		registerHiddenElement(cbObjects);
		registerHiddenElement(isfDimension);

		// Only variables of an array type are offered in the combo box.
		cbObjects.setArrayTypeOnly(true);
		cbObjects.setActionCommand(OBJECT);
		cbObjects.addActionListener(this);

		JPanel cp = super.getCodePanel();
		GridBagLayout layout = new GridBagLayout();
		cp.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		layout.addLayoutComponent(cbObjects, c);
		cp.add(cbObjects);
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbAssign, c);
		cp.add(lbAssign);
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbNew, c);
		cp.add(lbNew);
		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbClass, c);
		cp.add(lbClass);
		c.gridx = 4;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		layout.addLayoutComponent(lbLeftB, c);
		cp.add(lbLeftB);
		// The length field is the next-to-last cell, and the closing bracket takes the remaining
		// width with weight 1 and horizontal fill, so any extra space gathers at the end of the
		// row.
		c.gridx = 5;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridheight = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(isfDimension, c);
		cp.add(isfDimension);
		c.gridx = 6;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		layout.addLayoutComponent(lbRightB, c);
		cp.add(lbRightB);

		cbObjects.setActionCommand(OBJECT);
		cbObjects.addActionListener(this);

		dontModify = true; // avoid premature manipulation of the instruction!

		// The list is filled while dontModify is true, so any selection events this causes leave
		// the instruction unchanged.
		cbObjects.setItems(false);

		// An existing instruction's object and length are loaded back before dontModify is
		// cleared, so the events they cause do not write to the instruction.
		if (instr.getObject() != null) {
			cbObjects.setSelectedObject(instr.getObject());
			String dim = instr.getDimension();
			isfDimension.setValue(dim);
			dontModify = false;
		} else {
			// Here dontModify is cleared before selectFirstObject, so that selection may already
			// reach updateObject; the explicit writes below set object, class and length in any
			// case.
			dontModify = false;
			cbObjects.selectFirstObject();
			try {
				String lit; 
				// The default length is the literal "1" added to the class manager's literal pool;
				// the returned key, not the text, is what the field holds. If adding fails, the
				// stack trace is printed and this step sets no length.
				lit=classes.getLiteralPool().addLiteral("1", new Counter()); 
				isfDimension.setValue(lit);				
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			String obj = cbObjects.getSelectedObject();
			instr.setObject(obj);
			String type = context.getAttributeType(cbObjects.getSelectedObject());
			if (type == null)
				type = context.getParameterType(cbObjects.getSelectedObject());
			if (type == null)
				type = context.getType(cbObjects.getSelectedObject());
			type = VarDecl.arrayType(type);
			instr.setClassDef(classes.getClassDef(type));
			instr.setDimension(isfDimension.getValue());
		}
		System.out.println("CreateArray selected Object=" + cbObjects.getSelectedObject());
		// Runs for both branches; for an existing instruction this is the only place the type
		// label gets its text.
		String type = context.getAttributeType(cbObjects.getSelectedObject());
		if (type == null)
			type = context.getParameterType(cbObjects.getSelectedObject());
		if (type == null)
			type = context.getType(cbObjects.getSelectedObject());
		type = VarDecl.arrayType(type);
		System.out.println("CreateArray class=" + type);
		lbClass.setText(type);
	}

	/**
	 * Acts only when the selection differs from the instruction's object, or the instruction has
	 * none, and dontModify is false. The type is looked up from the selection's base object, and
	 * VarDecl.arrayType is applied a second time when the first result still counts as an array
	 * type to VarDecl.isArrayType.
	 */
	protected void updateObject() {
		String o = ((InstrCreateArray) instr).getObject();
		String obj = cbObjects.getSelectedObject();
		if ((o == null || !obj.equals(o)) && !dontModify) {
			String t = context.getAttributeType(cbObjects.getSelectedBaseObject());
			if (t == null)
				t = context.getParameterType(cbObjects.getSelectedBaseObject());
			if (t == null)
				t = context.getType(cbObjects.getSelectedBaseObject());
			t = VarDecl.arrayType(t);
			System.out.println("cbObjects.getSelectedBaseObject()=" + cbObjects.getSelectedBaseObject());
			if (VarDecl.isArrayType(t)) t = VarDecl.arrayType(t); 
			System.out.println("CreateArray class=" + t);
			lbClass.setText(t);

			// The class definition is looked up from the label text, so lbClass must be set before
			// these writes.
			if (!dontModify) {
				((InstrCreateArray) instr).setObject(obj);
				((InstrCreateArray) instr).setClassDef(context.getClassManager().getClassDef(lbClass.getText()));
				((InstrCreateArray) instr).setDimension(isfDimension.getValue());
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		System.out.println("Create Array action event: " + e.getActionCommand());
		if (e.getActionCommand().equals(OBJECT)) {
			updateObject();
		} else if (e.getActionCommand().equals(DIMENSION)) {
			// Length edits are handled by notifyHiddenIntSelectionFieldValueChanged, so this
			// command changes nothing.
			;
		} else
			super.actionPerformed(e);
	}

	// triggered when the value of isfDimension changes
	public void notifyHiddenIntSelectionFieldValueChanged() {
		// The length is copied only while dontModify is false, so the setValue during loading of
		// an existing instruction does not write back.
		if (!dontModify)
			((InstrCreateArray) instr).setDimension(isfDimension.getValue());
	}

}
