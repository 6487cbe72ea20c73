/*
 * Shows and edits one method signature as a row of controls: a collapse toggle, a fixed "public "
 * label, a return-type chooser with an array marker, the method name, the parameter list, an
 * override icon, a lock icon and a delete button. The buttons and the chooser report back through
 * actionPerformed or itemStateChanged, which change the shared Signature and then notify the
 * registered delete, collapse and return-type listeners. Whether the return type can be edited
 * depends on three flags (isOW, overwrites, isLocked), kept current by isOverwritten,
 * checkOverideMode and methodLockState. Changes that can affect overriding are passed to
 * superclass and subclass views through informInheritedAndSubclasses.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.elements.icons.IconDelete;
import evnovel.hooplu.editor.elements.icons.IconInherits;
import evnovel.hooplu.editor.elements.icons.IconLocked;
import evnovel.hooplu.editor.elements.icons.IconTreeCollapse;
import evnovel.hooplu.editor.elements.icons.IconTreeOpen;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.MethodLockEvent;
import evnovel.hooplu.interpreter.MethodLockListener;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class MethodHeader extends JComponent
 			  implements ActionListener, 
 			  			 ItemListener,
 			  			 MethodLockListener,
 			  			 SuperAndSubclassChangedListener {
	/**
	 * Action commands set on the editable parts of the controls, so actionPerformed can tell which
	 * one fired.
	 */
	static final String COLLAPSE     = "COLLAPSE";
	static final String RETURNTYPE   = "RETURNTYPE"; 
	static final String ARRAYTYPE    = "ARRAYTYPE";
	static final String METHODNAME   = "METHODNAME";
	static final String PARAMETERS   = "PARAMETERS";
	static final String DELETE       = "DELETE";
	
	/**
	 * Icons shared by every header; the constructor creates each one the first time it finds it
	 * null.
	 */
	static ImageIcon icOpen = null;
	static ImageIcon icCollapse = null;
	static ImageIcon icDelete = null;
	static ImageIcon icLocked = null;
	static ImageIcon icOverwrites = null;
	
	Context context;
	ClassDef owner;
	MethodDef methodDef;
	Signature signature;
	
	IdentifierInputDialog iidMethodName = null; 
	
	InstructionBlock parent;
	
	HiddenIconButton btCollapse;
	JLabel lbVisibility;
	HiddenClassSelectionField cbReturnType;
	HiddenButton btArrayType;
	HiddenButton btMethodName;
	HiddenMultilineButton btParameters;
	JLabel lbOverwrites;
	JLabel lbLocked;
	HiddenIconButton btDelete;
	
	/**
	 * isLocked mirrors the last MethodLockEvent, overwrites is true when owner.overridesMethod
	 * found a signature, and isOW is true when owner.isOverwritten returned a non-empty list; any
	 * of them being true makes the return type read-only.
	 */
	boolean isLocked;
	boolean overwrites;
	boolean isOW;
	
	ResourceBundle rb;
	
	VariableDefinitionDialog vdd = null;
	
	Vector<MethodDeleteListener> deleteListeners;
	Vector<MethodCollapseListener> collapseListeners;
	Vector<ReturnTypeChangedListener> retTypeChgListeners;
	
	/**
	 * Reused buffer for the parameter HTML; refreshParametersButton empties it before each use.
	 */
	StringBuffer sb;
	
	/**
	 * While true, itemStateChanged ignores selections, so setting the chooser from code neither
	 * writes the return type back into the signature nor fires listeners.
	 */
	boolean							dontModify = false;
	
	public MethodHeader(											   
							   InstructionBlock parent,
							   Context context,
							   ClassDef owner,
							   MethodDef methodDef,
							   Signature signature,
							   ResourceBundle rb) {
		this.parent = parent;
		this.context = context;
		this.owner = owner;
		this.methodDef = methodDef;
		this.signature = signature;
		this.rb = rb;
		
		sb = new StringBuffer();
		
		deleteListeners = new Vector<MethodDeleteListener>();
		collapseListeners = new Vector<MethodCollapseListener>();
		retTypeChgListeners = new Vector<ReturnTypeChangedListener>();
		
		if (icOpen == null)
			icOpen = new ImageIcon(IconTreeOpen.TreeOpen16x16Image);
		
		if (icCollapse == null)
			icCollapse = new ImageIcon(IconTreeCollapse.TreeCollapse16x16Image);
		
		if (icDelete == null)
			icDelete = new ImageIcon(IconDelete.Delete16x16Image);
		
		if (icLocked == null)
			icLocked = new ImageIcon(IconLocked.Locked16x16Image);
		
		if (icOverwrites == null)
			icOverwrites = new ImageIcon(IconInherits.Inherits16x16Image);
		
		btCollapse    = new HiddenIconButton(icCollapse, icOpen, icCollapse, icOpen);
		lbVisibility  = new JLabel("public ");
		cbReturnType  = new HiddenClassSelectionField(context.getClassManager());
		btArrayType   = new HiddenButton(true);
		btMethodName  = new HiddenButton();
		btParameters  = new HiddenMultilineButton();
		lbOverwrites  = new JLabel();
		lbLocked      = new JLabel();
		btDelete      = new HiddenIconButton(icDelete,
											 icDelete,
											 icDelete,
											 icDelete);
		
		btParameters.setHTMLStyle();
		btParameters.setStaticButtonText(rb.getString("METHOD_HEADER.DEFINE_PARAMETER"));
		
		btCollapse.getEditableComp().setActionCommand(COLLAPSE);
		cbReturnType.getEditableComp().setActionCommand(RETURNTYPE);
		btArrayType.getEditableComp().setActionCommand(ARRAYTYPE);
		btMethodName.getEditableComp().setActionCommand(METHODNAME);
		btParameters.getEditableComp().setActionCommand(PARAMETERS);
		btDelete.getEditableComp().setActionCommand(DELETE);
		
		btCollapse.getEditableComp().addActionListener(this);
		cbReturnType.getEditableComp().addItemListener(this);
		btArrayType.getEditableComp().addActionListener(this);
		btMethodName.getEditableComp().addActionListener(this);
		btParameters.getEditableComp().addActionListener(this);
		btDelete.getEditableComp().addActionListener(this);
		
		ColorTable ct = ColorTable.getStdColorTable();
		lbVisibility.setForeground(ct.getKeywordColor());
		cbReturnType.setFontColor(ct.getClassColor());
		btArrayType.setFontColor(ct.getSignColor());
		
		btMethodName.setFontColor(ct.getMethodColor());
		btParameters.setFontColor(ct.getSignColor());
		
		btMethodName.setText( (methodDef != null) ? methodDef.getName() : "");
		btParameters.setText("(...)");
			
		btArrayType.setStaticButtonText("[ ]");
		
		// An array return type is shown as its element type in the chooser plus the "[ ]" marker;
		// dontModify keeps this setup selection from being written back.
		if (signature != null) {
			dontModify = true;
			String type = signature.getReturnType();
			
			boolean isArray = VarDecl.isArrayType(type);
			
			if (isArray) {
				type = VarDecl.arrayType(type);
				btArrayType.setText("[ ]");
			}
		
			cbReturnType.getEditableComp().setSelectedItem(type);
			dontModify = false;
		}
		else
			cbReturnType.getEditableComp().setSelectedIndex(0);
		
		dontModify = true;
		ItemEvent e = new ItemEvent(cbReturnType.getEditableComp(),
				                    0,
				                    cbReturnType.getEditableComp().getSelectedItem(),
				                    ItemEvent.SELECTED);
		this.itemStateChanged(e);
		dontModify = false;
		
		refreshParametersButton();
		
		GridBagLayout l = new GridBagLayout();
		setLayout(l);
	    
	    // Row 0 holds the controls in columns 0 to 8; row 1 holds empty filler labels that soak up
	    // extra height and width.
	    GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.NORTHWEST;
	    l.addLayoutComponent(btCollapse, c);
	    add(btCollapse); 
	    
	    c.gridx = 0;
	    c.gridy = 1;
	    c.gridwidth = 5;
	    c.gridheight = 0;
	    c.weightx = 0;
	    c.weighty = 1;
	    c.fill = GridBagConstraints.BOTH;
	    c.anchor = GridBagConstraints.WEST;
	    JLabel lb = new JLabel();
	    l.addLayoutComponent(lb, c);
	    add(lb); 
	    
	    c.gridx = 1;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.CENTER;
	    l.addLayoutComponent(lbVisibility, c);
	    add(lbVisibility);
	    
	    c.gridx = 2;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
	    l.addLayoutComponent(cbReturnType, c);
	    add(cbReturnType);
	    
	    c.gridx = 3;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
	    l.addLayoutComponent(btArrayType, c);
	    add(btArrayType);
	    
	    c.gridx = 4;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.CENTER;
	    l.addLayoutComponent(btMethodName, c);
	    add(btMethodName);
	    
	    // The parameter button spans both rows, so a multi-line parameter list grows downward into
	    // the filler row instead of stretching row 0.
	    c.gridx = 5;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = 2;
	    c.weightx = 0;
	    c.weighty = 1;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.NORTHWEST;
	    l.addLayoutComponent(btParameters, c);
	    add(btParameters);
	    
	    // weightx 1 here takes all spare width, which pushes the lock icon and the delete button
	    // to the right edge.
	    c.gridx = 6;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.gridheight = -1;
	    c.weightx = 1;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
	    l.addLayoutComponent(lbOverwrites, c);
	    add(lbOverwrites);
	    
	    c.gridx = 6;
	    c.gridy = 1;
	    c.gridwidth = 3;
	    c.gridheight = 0;
	    c.weightx = 1;
	    c.weighty = 1;
	    c.fill = GridBagConstraints.BOTH;
	    c.anchor = GridBagConstraints.CENTER;
	    lb = new JLabel();
	    l.addLayoutComponent(lb, c);
	    add(lb); 
	    
	    c.gridx = 7;
	    c.gridy = 0;
	    c.gridwidth = GridBagConstraints.RELATIVE;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
	    // The default insets are saved so only the lock label gets a 5-pixel left gap; they are
	    // restored for the delete button.
	    Insets i = c.insets;
	    c.insets = new Insets(0,5,0,0);
	    l.addLayoutComponent(lbLocked, c);
	    add(lbLocked);
	    
	    c.gridx = 8;
	    c.gridy = 0;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.gridheight = -1;
	    c.weightx = 0;
	    c.weighty = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = GridBagConstraints.EAST;
	    c.insets = i;
	    l.addLayoutComponent(btDelete, c);
	    add(btDelete);
	    
	    // isOverwritten runs first so isOW is already set when checkOverideMode combines it with
	    // overwrites.
	    isOverwritten();
	    checkOverideMode();
	    
	    // Registers for lock changes on this signature's id; methodLockState then enables or
	    // disables editing.
	    context.getClassManager().addMethodLockListener(signature.getId(), this, true);
	}

	/**
	 * Listener lists ignore null and duplicates; adding and removing lock this header, while
	 * firing locks the list itself.
	 */
	public synchronized void addMethodDeleteListener(MethodDeleteListener l) {
		if (l != null)
			if (!deleteListeners.contains(l))
				deleteListeners.add(l);
	}
	
	public synchronized void removeMethodDeleteListener(MethodDeleteListener l) {
		if (l != null)
			deleteListeners.remove(l);
	}
	
	public synchronized void addMethodCollapseListener(MethodCollapseListener l) {
		if (l != null)
			if (!collapseListeners.contains(l))
				collapseListeners.add(l);
	}
	
	public synchronized void removeMethodCollapseListener(MethodCollapseListener l) {
		if (l != null)
			collapseListeners.remove(l);
	}
	
	public synchronized void addReturnTypeChangedListener(ReturnTypeChangedListener l) {
		if (l != null)
			if (!retTypeChgListeners.contains(l))
				retTypeChgListeners.add(l);
	}
	
	public synchronized void removeReturnTypeChangedListener(ReturnTypeChangedListener l) {
		if (l != null)
			retTypeChgListeners.remove(l);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		System.out.println(e);
		
		// Sends the toggle's on state and the method name to every collapse listener.
		if (e.getActionCommand().equals(COLLAPSE)) {
			synchronized (collapseListeners) {
				MethodCollapseEvent evt = new MethodCollapseEvent(this, methodDef.getName(), btCollapse.isOn());
				for (int i = 0; i < collapseListeners.size(); i++)
					collapseListeners.elementAt(i).collapseMethod(evt);
			}
			
		} else if (e.getActionCommand().equals(RETURNTYPE)) {
			// do nothing
		} else if (e.getActionCommand().equals(ARRAYTYPE)) {
			// Toggles array-ness: an array return type becomes its element type and the marker is
			// cleared, otherwise it becomes an array and the marker shows "[ ]". Related class
			// views are told before the return-type listeners.
			String type = signature.getReturnType();
			if (VarDecl.isArrayType(type)) {
				btArrayType.setText("");
				signature.setReturnType(VarDecl.arrayType(type));
			} else {
				btArrayType.setText("[ ]");
				signature.setReturnType(VarDecl.toArrayType(type));
			}
			informInheritedAndSubclasses();
			
			synchronized (retTypeChgListeners) {
				ReturnTypeChangedEvent evt = new ReturnTypeChangedEvent(this, signature.getReturnType());
				for (int i = 0; i < retTypeChgListeners.size(); i++)
					retTypeChgListeners.elementAt(i).returnTypeChanged(evt);
			}
			
		} else if (e.getActionCommand().equals(METHODNAME)) {
			// The name dialog is built once and reused on later clicks.
			if (iidMethodName == null)
				iidMethodName = new IdentifierInputDialog(null, context.getClassManager(), IdentifierInputDialog.METHOD_NAME, rb);
		
			if (methodDef != null)
				iidMethodName.setMethod(owner, methodDef.getName(), signature);
			
			if (iidMethodName.showDialog(true) == IdentifierInputDialog.APPROVED) {
				String mn = iidMethodName.getValue();
				
				// The lock listener is removed before moveSignature and added again after it, each
				// time under signature.getId().
				context.getClassManager().removeMethodLockListener(signature.getId(), this);
				MethodDef newMethodDef = owner.moveSignature(signature, methodDef.getName(), mn);
				
				// If moveSignature returns null, methodDef and the shown name stay as they were.
				if (newMethodDef != null) {
					methodDef = newMethodDef;
					btMethodName.setText(mn);
				}
				
				context.getClassManager().addMethodLockListener(signature.getId(), this);

				// A new name can change what this method overrides or is overridden by, so the
				// inherited return type is taken, the chooser is matched to an overriding
				// signature, and related class views are told.
				takeOverriddenReturnType();
				
				checkReturnType(); // just in case it does overwrite a method
				
				informInheritedAndSubclasses();
			}
		} else if (e.getActionCommand().equals(PARAMETERS)) {
			// Built once, with the class and method name as they stand on first use.
			if (vdd == null)
				vdd = new VariableDefinitionDialog(null, owner.getClassName() + "." + methodDef.getName(), context, rb, VariableDefinitionDialog.PARAMETER_DIALOG);
			
			// The dialog is reloaded with the current parameters each time it opens.
			vdd.setVariables(owner, methodDef, signature, signature.getParams());
			if (vdd.showDialog() == VariableDefinitionDialog.APPROVED) {
				VarDecl[] ps = vdd.getVariables();
				for (int i = 0; i < ps.length; i++)
					System.out.println(ps[i].getVarName() + " - " + ps[i].getVarType());
				// A changed parameter list can change which method is overridden, so the button is
				// rebuilt and override state is rechecked just as after a rename.
				signature.setParams(ps);
				refreshParametersButton();
				
				takeOverriddenReturnType();
				
				checkReturnType(); // just in case it does overwrite a method
				
				informInheritedAndSubclasses();
			}
			
			// refreshReturnValues goes to the return-type listeners whether or not the dialog was
			// approved.
			synchronized (retTypeChgListeners) {
				ReturnTypeChangedEvent evt = new ReturnTypeChangedEvent(this, signature.getReturnType());
				for (int i = 0; i < retTypeChgListeners.size(); i++)
					retTypeChgListeners.elementAt(i).refreshReturnValues(evt);
			}
		} else if (e.getActionCommand().equals(DELETE)) {
			// Delete listeners and related class views are told first; then, when the parent is a
			// MethodBlock, the event's target is removed from its class view and the view is
			// repainted.
			MethodDeleteEvent evt = new MethodDeleteEvent(parent, methodDef.getName(), signature);
			synchronized (deleteListeners) {
				informInheritedAndSubclasses();
				
				for (int i = 0; i < deleteListeners.size(); i++)
					deleteListeners.elementAt(i).deleteMethod(evt);
			}

			if (parent instanceof MethodBlock) {
				System.out.println("Remove Method from IDE.");
				((MethodBlock)parent).cv.mb.remove((JComponent)evt.target);
				((MethodBlock)parent).cv.invalidate();
				((MethodBlock)parent).cv.repaint();
				System.out.println("Remove Method from IDE done.");
			}
		}
	}
	
	/**
	 * If the method now overrides one, it takes that method's return type, and the array marker
	 * follows it.
	 */
	protected void takeOverriddenReturnType() {
		Signature s = checkOverideMode();
		if (s != null) {
			signature.setReturnType(s.getReturnType());
			String rt = signature.getReturnType();
			// The chooser shows only the element type; the marker carries the array part.
			cbReturnType.getEditableComp().setSelectedItem(VarDecl.isArrayType(rt) ? VarDecl.arrayType(rt) : rt);
			if (VarDecl.isArrayType(signature.getReturnType()))
				btArrayType.setText("[ ]");
			else
				btArrayType.setText("");
		}
	}
	
	protected void checkReturnType() {
		// Only the chooser's selection is set from the first overriding signature; if that changes
		// the selection, the resulting item event runs itemStateChanged, which writes the type
		// into the signature and keeps its current array-ness.
		Vector<MethodDef.Signature> sigs = owner.isOverwritten(methodDef.getName(), signature);
		
		if (sigs.size() > 0) {
			String rt = sigs.elementAt(0).getReturnType();
			cbReturnType.getEditableComp().setSelectedItem(VarDecl.isArrayType(rt) ? VarDecl.arrayType(rt) : rt);
		}
	}
	
	/**
	 * Notifies the superclass's view and each subclass's view, skipping classes with no view, then
	 * recomputes isOW for this method.
	 */
	protected void informInheritedAndSubclasses() {
		if (owner.getSuperClass() != null) {
			ClassView cv = ClassView.getClassView(owner.getSuperClass().getClassName());
			if (cv != null)
				cv.notifySubClassChanged(owner);
		}
		
		Enumeration<String> scs = owner.getSubClasses();
		while(scs.hasMoreElements()) {
			ClassView cv = ClassView.getClassView(scs.nextElement());
			if (cv != null)
				cv.notifySuperClassChanged(owner);
		}
		
		isOverwritten();
	}
	
	/**
	 * The array marker is also disabled while the chooser shows "void". Returns the new isOW.
	 */
	protected boolean isOverwritten() {
		isOW = owner.isOverwritten(methodDef.getName(), signature).size() > 0;
		System.out.println("1 MN: " + owner.getClassName() + "::" + methodDef.getName() + " -> isOW=" + isOW + " overwrites=" + overwrites + " isLocked=" + isLocked);
		cbReturnType.setEditable(!isOW && !overwrites && !isLocked);
		btArrayType.setEditable(!isOW && !overwrites && !isLocked && !cbReturnType.getEditableComp().getSelectedItem().equals("void"));
		return isOW;
	}
	
	/**
	 * A non-null result from owner.overridesMethod sets overwrites and shows the inherits icon
	 * with the overridden class name as tooltip; the signature is returned for
	 * takeOverriddenReturnType.
	 */
	protected Signature checkOverideMode() {
		Signature s = owner.overridesMethod(methodDef.getName(), signature);
		overwrites = s != null;
		System.out.println("MN: " + owner.getClassName() + "::" + methodDef.getName() + " -> isOW=" + isOW + " overwrites=" + overwrites + " isLocked=" + isLocked);
		cbReturnType.setEditable(!isOW && !overwrites && !isLocked);
		System.out.println("Bedingung: " + (!isOW && !overwrites && !isLocked && !cbReturnType.getEditableComp().getSelectedItem().equals("void")));
		btArrayType.setEditable(!isOW && !overwrites && !isLocked && !cbReturnType.getEditableComp().getSelectedItem().equals("void"));
		
		if (overwrites) {
			lbOverwrites.setIcon(icOverwrites);
			lbOverwrites.setToolTipText(rb.getString("METHOD_HEADER.OVERWRITES") + " " + s.getOwner().getClassName());
		} else {
			lbOverwrites.setIcon(null);
			lbOverwrites.setToolTipText(null);
		}
		
		return s;
	}
	
	/**
	 * Sets overwrites from the caller instead of asking the owner; s is only read when b is true,
	 * so it may be null otherwise.
	 */
	protected void setOverideMode(boolean b, Signature s) {
		overwrites = b;
		cbReturnType.setEditable(!isOW && !overwrites && !isLocked);
		btArrayType.setEditable(!overwrites && !isLocked && !cbReturnType.getEditableComp().getSelectedItem().equals("void"));
		
		if (overwrites) {
			lbOverwrites.setIcon(icOverwrites);
			lbOverwrites.setToolTipText(rb.getString("METHOD_HEADER.OVERWRITES") + " " + s.getOwner().getClassName());
		} else {
			lbOverwrites.setIcon(null);
			lbOverwrites.setToolTipText(null);
		}
		
		revalidate();
	}
	
	/**
	 * Renders the parameters as coloured HTML, for example int a and an array of String b become
	 * "(int a," then a line break, then "String [ ] b)". With a null signature only "()" appears.
	 */
	protected void refreshParametersButton() {
		sb.setLength(0);
		ColorTable ct = ColorTable.getStdColorTable();
		sb.setLength(0);
		sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
			sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">(</font>");
			if (signature != null) {
				VarDecl[] ps = signature.getParams();
				for (int i = 0; i < ps.length; i++) {
					// Each comma ends with a line break, so every parameter after the first starts
					// a new line in the multiline button.
					if (i > 0) {sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">,</font><br/>");}
					sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getClassColor()));sb.append("\">");
					if (ps[i].isArrayType()) {
						sb.append(ps[i].getArrayType());
						sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">&nbsp;[&nbsp;]");
					} else
						sb.append(ps[i].getVarType());
					sb.append("</font>&nbsp;<font color=\"");sb.append(ColorTable.colorToHTML(ct.getObjectColor()));sb.append("\">");sb.append(ps[i].getVarName());sb.append("</font>");
				}
			}
			sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">)</font>");
		sb.append("</font></b>");
		btParameters.setText(sb.toString());
		
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {						
			if (!dontModify) {
				
				if (e.getItem().equals("void")) {
					btArrayType.setText("");
					btArrayType.setEditable(false);
					signature.setReturnType("void");
				} else {
					btArrayType.setEditable(true);
					if (VarDecl.isArrayType(signature.getReturnType()))
						signature.setReturnType(VarDecl.toArrayType(e.getItem().toString()));
					else
						signature.setReturnType(e.getItem().toString());
				}

				synchronized (retTypeChgListeners) {
					ReturnTypeChangedEvent evt = new ReturnTypeChangedEvent(this, signature.getReturnType());
					for (int i = 0; i < retTypeChgListeners.size(); i++)
						retTypeChgListeners.elementAt(i).returnTypeChanged(evt);
				}
			}
					
		}
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if (getBackground() != null) {
			g.setColor(getBackground());
			g.fillRect(g.getClipBounds().x, g.getClipBounds().y, g.getClipBounds().width, g.getClipBounds().height);
		}
		super.paintComponent(g);
	}

	@Override
	public void methodLockState(MethodLockEvent evt) {
		boolean b = !evt.isLocked();
		isLocked = !b;
		cbReturnType.setEditable(!isOW && !overwrites && !isLocked);
		btArrayType.setEditable(!isOW && !overwrites && !isLocked && !cbReturnType.getEditableComp().getSelectedItem().equals("void"));
		btMethodName.setEditable(b);
		btParameters.setEditable(b);
		btDelete.setEditable(b);
		
		lbLocked.setIcon(isLocked ? icLocked : null);
	}

	@Override
	public void classUsedMethod(String sigId, boolean b) {
		// nothing to do
	}

	@Override
	public String getOwnerClass() {
		return owner.getClassName();
	}
	
	/**
	 * Clicks the toggle from code, so the COLLAPSE branch of actionPerformed runs just as for a
	 * user click.
	 */
	public void collapse() {
		btCollapse.getEditableComp().doClick();
	}

	@Override
	public void superClassChanged(SuperAndSubClassChangedEvent evt) {
		System.out.println("-------------> SUPER CLASS Changed.");
		checkOverideMode();
	}

	@Override
	public void subClassChanged(SuperAndSubClassChangedEvent evt) {
		isOverwritten();
	}
		
}
