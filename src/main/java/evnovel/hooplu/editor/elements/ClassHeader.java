/*
 * A Swing component that draws a class declaration header ("public class Name extends Super {")
 * followed by a coloured HTML list of the class's attributes, and lets the user edit each part
 * through hidden, clickable controls. Renaming, attribute edits and deletion come in as action
 * events, and superclass choices come in as item events from the selection field. A superclass
 * change always runs the same steps: drop the old superclass's method locks and signature
 * listener, store the new superclass, register again, then notify the registered listeners. Class
 * lock events and per-signature method lock counts feed into lock(), which turns the editors on or
 * off. One shared MouseAdapter opens the class popup menu from every child component.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.elements.icons.IconDelete;
import evnovel.hooplu.editor.elements.icons.IconLocked;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassLockEvent;
import evnovel.hooplu.interpreter.ClassLockListener;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.MethodLockEvent;
import evnovel.hooplu.interpreter.MethodLockListener;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;


/**
 * One header per displayed ClassDef; it listens to its own controls and to the class manager's
 * class and method lock events, and shares the owner's view (parent) as the signature change
 * listener for the superclass.
 */
public class ClassHeader extends JComponent implements ActionListener, ClassLockListener, MethodLockListener, ItemListener {
	
	/*-- enum --*/
	static final String CLASSNAME   = "CLASSNAME";
	/**
	 * Action commands set on the hidden controls so actionPerformed can tell the event sources
	 * apart by string comparison.
	 */
	static final String EXTENDS 	= "EXTENDS";
	static final String ATTRIBUTES  = "ATTRIBUTES";
	static final String DELETE      = "DELETE";
	
  /**
   * Shared by all headers and loaded lazily by the first constructor call, so every instance uses
   * the same two images.
   */
  static ImageIcon icDelete, icLocked;
		 
	/*-- members --*/
	ClassView          parent;
	Context 				   context;
	ClassDef					 owner;
	/**
	 * Created on the first rename request and reused for later ones.
	 */
	IdentifierInputDialog iidClassName = null;

	JLabel 							 lbVisibility;
	HiddenButton 				 btClassName;
	JLabel             	 lbExtends;
	HiddenSuperClassSelectionField cbExtendsClass;
	HiddenMultilineButton btAttributes;
  JLabel             	 lbLocked;
  HiddenIconButton     btDelete;
	/**
	 * Mirrors classLocked after every lock() call and decides whether the lock icon is shown.
	 */
	boolean 					   isLocked;

	ResourceBundle 		   rb;
	VariableDefinitionDialog vdd = null;
	Vector<ClassDeleteListener> deleteListeners;
	/**
	 * Reused buffer for the HTML texts of the attribute button; each builder clears it before
	 * appending.
	 */
	StringBuffer         sb;
	Vector<SuperAndSubclassChangedListener> listeners;

  // for popup menu
	ClassPopupMenu menu;
	MouseAdapter ma;

	/**
	 * Hidden elements whose editors are closed whenever the popup menu opens or closes.
	 */
	Vector<HiddenElement> hes;

	/**
	 * The lock counter table must be created before this header is registered as a method lock
	 * listener, because methodLockState and classUsedMethod read it.
	 */
	public ClassHeader(ClassView parent, Context context, ClassDef owner, ResourceBundle rb) {
		this.parent   = parent;
		this.context  = context;
		this.owner    = owner;
		this.rb   	  = rb;

    // for methods
    thisUsedMethods = new Hashtable<String, Counter>();

		// popup menu
		menu = ClassPopupMenu.create(parent, rb);
		// The popup trigger is checked on both press and release because Swing platforms differ in
		// which of the two events reports isPopupTrigger().
		ma = new MouseAdapter(){
				public void mouseReleased(MouseEvent evt) {
					if (evt.isPopupTrigger()) showMenu(evt);
				}
				public void mousePressed(MouseEvent evt) {
					if (evt.isPopupTrigger()) showMenu(evt);
				}
			};
		addMouseListener(ma);

		// register HiddenElements
		hes = new Vector<HiddenElement>();

		// setup
		listeners = new Vector<SuperAndSubclassChangedListener>();
		sb = new StringBuffer();

    deleteListeners = new Vector<ClassDeleteListener>();
    // The null checks load each icon only once across all instances.
    if (icDelete == null) icDelete = new ImageIcon(IconDelete.Delete16x16Image);
    if (icLocked == null) icLocked = new ImageIcon(IconLocked.Locked16x16Image);

    lbVisibility = new JLabel("public class ");
    btClassName = new HiddenButton();
    lbExtends = new JLabel("extends");
    cbExtendsClass = new HiddenSuperClassSelectionField(context.getClassManager(), owner);
    btAttributes = new HiddenMultilineButton();
    lbLocked = new JLabel();
    // The same delete icon is passed for every button state, so the button looks the same in every
    // state.
    btDelete     = new HiddenIconButton(icDelete, icDelete, icDelete, icDelete);

    registerHiddenElement(btClassName);
   	registerHiddenElement(cbExtendsClass);
    registerHiddenElement(btAttributes);
    registerHiddenElement(btDelete);

		// make popup menu sensible
		makePopupSensible(lbVisibility);
		// Each hidden element added here also adds its own popup menu listener to the shared menu,
		// so with four hidden elements the editors are hidden four times per menu event.
		makePopupSensible(btClassName);
		makePopupSensible(lbExtends);
		makePopupSensible(cbExtendsClass);
		makePopupSensible(btAttributes);
		makePopupSensible(lbLocked);
		makePopupSensible(btDelete);

		  // style
    btAttributes.setHTMLStyle();
    // Static text shown by the multiline button; its own text is replaced by refreshAtributeButton
    // below.
    btAttributes.setStaticButtonText(rb.getString("ATTRIBUTE_BLOCK.DEFINE"));

		// register listeners
		btClassName.getEditableComp().setActionCommand(CLASSNAME);
		// The superclass field reports through the item listener added below, not through the
		// action listener that the other three controls use.
		cbExtendsClass.getEditableComp().setActionCommand(EXTENDS);
		btAttributes.getEditableComp().setActionCommand(ATTRIBUTES);
		btDelete.getEditableComp().setActionCommand(DELETE);

		btClassName.getEditableComp().addActionListener(this);
		cbExtendsClass.getEditableComp().addItemListener(this);
		btAttributes.getEditableComp().addActionListener(this);
		btDelete.getEditableComp().addActionListener(this);

		ColorTable ct = ColorTable.getStdColorTable();

		lbVisibility.setForeground(ct.getKeywordColor());
		btClassName.setFontColor(ct.getClassColor());
		lbExtends.setForeground(ct.getSignColor());
		cbExtendsClass.setFontColor(ct.getClassColor());
		btAttributes.setFontColor(ct.getSignColor());

		btClassName.setText((owner != null) ? owner.getClassName() : "");
		// Placeholder that is overwritten at once by refreshAtributeButton.
		btAttributes.setText("(...)");

    // refresh button attributes
    refreshAtributeButton();

    // arrangement
		GridBagLayout l = new GridBagLayout();
		// Row 0 holds the header cells in columns 0 to 5, row 1 holds the opening brace, and in
		// row 2 an empty label in column 0 indents the attribute button, which spans columns 1 to
		// 4.
		setLayout(l);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx       = 0;
		c.gridy       = 0;
		c.gridwidth   = 1;
		c.gridheight  = 1;
		c.weightx     = 0.0;
		c.weighty     = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbVisibility, c);
		add(lbVisibility);

		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth  = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(btClassName, c);
		add(btClassName);

		// Keeps the default insets so they can be restored after the padded "extends" label.
		Insets i = c.insets;
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth  = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(0,5,0,5);
		l.addLayoutComponent(lbExtends, c);
		add(lbExtends);

		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth  = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = i;
		l.addLayoutComponent(cbExtendsClass, c);
		add(cbExtendsClass);

		c.gridx = 4;
		c.gridy = 0;
		// weightx 1.0 lets this cell take all extra width, and with the EAST anchor it pushes the
		// lock icon and delete button to the right edge.
		c.gridwidth  = GridBagConstraints.RELATIVE;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
    i = c.insets;
    c.insets = new Insets(0, 5, 0, 0);
		l.addLayoutComponent(lbLocked, c);
		add(lbLocked);

		c.gridx = 5;
		c.gridy = 0;
		c.gridwidth  = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
    c.insets = i;
		l.addLayoutComponent(btDelete, c);
		add(btDelete);

		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth  = 5;
		c.gridheight = GridBagConstraints.RELATIVE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		JLabel lbBlockStart = new JLabel("{");
		makePopupSensible(lbBlockStart);
		// style
		lbBlockStart.setForeground(ct.getSignColor());
		l.addLayoutComponent(lbBlockStart, c);
		add(lbBlockStart);

		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth  = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 0.0;
		// weighty 1.0 on the bottom row takes the extra height, which keeps the header rows at the
		// top.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		JLabel lb = new JLabel();
		makePopupSensible(lb);
		l.addLayoutComponent(lb, c);
		add(lb);

		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth  = 4;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(btAttributes, c);
		add(btAttributes);

		// register super class of the class owned the methods
		registerSuperclassMethods(true);
		
		// select the current super class
		cbExtendsClass.selectClass(owner.getSuperClass());
  	// The "extends" label is shown only when the selected item's text is non-empty; with no
  	// superclass the selection text has length 0 and the label is hidden.
  	lbExtends.setVisible(cbExtendsClass.getEditableComp().getSelectedItem().toString().length() > 0);

		// reflect the current lock state of this class
	  if (context.getClassManager().isClassLocked(owner.getClassName())) {
    	// Applies a lock that already exists when the header is built, because no lock event will
    	// arrive for it.
    	classLockState(true);
    }

    // The owner view receives signature changes of the superclass, and this registration is undone
    // and repeated on every superclass change.
    if (owner.getSuperClass() != null) {
			context.getClassManager().addSignatureChangeListener(owner.getSuperClass().getClassName(), parent);
		}
    // Keyed by the current class name, so a rename has to move this registration to the new name.
    context.getClassManager().addClassLockListener(owner.getClassName(), this); // --> after added superclass listener
	}
	
  /**
   * Null and duplicate listeners are ignored; removal of an unregistered listener does nothing.
   */
  synchronized public void addClassDeleteListener(ClassDeleteListener l) {
    if (l != null && !deleteListeners.contains(l)) {
      deleteListeners.add(l);
    }
  }

  synchronized public void removeClassDeleteListener(ClassDeleteListener l) {
    if (l != null) {
      deleteListeners.remove(l);
    }
  }

	synchronized public void addSuperClassChangedListener(SuperAndSubclassChangedListener l) {
  	if (l != null && !listeners.contains(l)) {
    	listeners.add(l);
  	}
	}

	synchronized public void removeSuperClassChangedListener(SuperAndSubclassChangedListener l) {
  	if (l != null) {
    	listeners.remove(l);
  	}
	}

	/**
	 * Listeners are called synchronously in registration order on the calling thread, all with one
	 * shared event object.
	 */
	synchronized protected void notifySuperClassChanged(ClassDef superClass) {
  	SuperAndSubClassChangedEvent evt = new SuperAndSubClassChangedEvent(this, superClass);
  	for (int i = 0; i < listeners.size(); i++) {
    	listeners.elementAt(i).superClassChanged(evt);
  	}
	}

	/**
	 * Same delivery as superclass notification, but calls subClassChanged with the given subclass.
	 */
	synchronized protected void notifySubClassChanged(ClassDef subClass) {
  	SuperAndSubClassChangedEvent evt = new SuperAndSubClassChangedEvent(this, subClass);
  	for (int i = 0; i < listeners.size(); i++) {
    	listeners.elementAt(i).subClassChanged(evt);
  	}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(CLASSNAME)) {
			// class name changed
			if (iidClassName == null) {
			  // The dialog has no owner frame and checks names against the class manager.
			  iidClassName = new IdentifierInputDialog(null, context.getClassManager(), IdentifierInputDialog.CLASS_NAME, rb);
		  }
		  if (owner != null) iidClassName.setClass(owner);
		  // The lock listener is removed under the old name before the rename and added again
		  // under the new name, because the class manager keys listeners by class name.
		  if (iidClassName.showDialog() == IdentifierInputDialog.APPROVED) {
        // relese lock
			  context.getClassManager().removeClassLockListener(owner.getClassName(), this);
        // set user define class name
		    String cn = iidClassName.getValue();
        // Moves the view map entry from the old name to the new one; this must run before
        // setClassName, while getClassName still returns the old key.
        ClassView.classViewMap.put(cn, ClassView.classViewMap.remove(owner.getClassName()));
        owner.setClassName(cn);
		    btClassName.setText(cn);
        // registe again with new class name
			  context.getClassManager().addClassLockListener(owner.getClassName(), this);
			
        // set this attribute
        if (context.isObject("this")) {
          // The "this" attribute is replaced only when the context already has one, and its type
          // becomes the new class name.
          context.removeAttribute("this");
		      context.addAttribute(new VarDecl("this", cn));
        }
        // Lets the owning view redraw with the new name.
        parent.refresh();
	    }
		} else if (e.getActionCommand().equals(EXTENDS)) {
			/*------------------------------*/
			/* follow super class's methods */
			/*------------------------------*/
      System.out.println("AC:EXTENDS");
			// release lock for super class's methods
      registerSuperclassMethods(false);
			// release for super class
      if (owner.getSuperClass() != null) {
				// Old locks and listener are removed while owner still points to the old
				// superclass; doing it after setSuperClass would unregister from the wrong class.
				context.getClassManager().removeSignatureChangeListener(owner.getSuperClass().getClassName(), parent);
			}
      // new super class
		  String superClass = cbExtendsClass.getEditableComp().getSelectedItem().toString();
      // Looks up the selected name; the result may be null, for example when no superclass is
      // chosen.
      ClassDef scd = context.getClassManager().getClassDef(superClass);
		  owner.setSuperClass(scd);
	  	lbExtends.setVisible(superClass.length() > 0);
			// regist for super class's methods
      registerSuperclassMethods(true);
			// regist for super class
      if (owner.getSuperClass() != null) {
				context.getClassManager().addSignatureChangeListener(owner.getSuperClass().getClassName(), parent);
			}
			// notify to subclasses at last
			notifySuperClassChanged(scd);
		} else if (e.getActionCommand().equals(ATTRIBUTES)) {
			/*-------------------*/
			/* edit attributes */
			/*-------------------*/
			if (vdd == null) {
    	  // Created once with the class name current at that time and reused by later edits.
    	  vdd = new VariableDefinitionDialog(null, owner.getClassName(), context, rb, VariableDefinitionDialog.ATTRIBUTE_DIALOG);
  	  }
  	  // Copies the current attributes into an array sized by getAttributeCount, filled in
  	  // enumeration order.
  	  VarDecl[] vars = new VarDecl[owner.getAttributeCount()];
  	  Enumeration<VarDecl> as = owner.getAttributes();
  	  int j = 0;
  	  while (as.hasMoreElements()) {
    	  vars[j++] = as.nextElement();
  	  }
  	  vdd.setVariables(vars);
  	  if (vdd.showDialog() == VariableDefinitionDialog.APPROVED) {
  	    // Compares the old and new attribute sets by name. For example, old {a:int, b:String} and
  	    // new {a:double, c:int} gives a replaced by the double version, c added and b removed.
  	    Hashtable<String, VarDecl> oldVars = new Hashtable<String, VarDecl>();
		    for (int i = 0; i < vars.length; i++) {
          oldVars.put(vars[i].getVarName(), vars[i]);
        }
  	    Hashtable<String, VarDecl> newVars = new Hashtable<String, VarDecl>();
			  VarDecl[] vs = vdd.getVariables();
		    for (int i = 0; i < vs.length; i++) {
          newVars.put(vs[i].getVarName(), vs[i]);
        }
		    Enumeration<String> varNames = newVars.keys();
        while (varNames.hasMoreElements()) {
          String v = varNames.nextElement();
			    if (oldVars.containsKey(v)) { //existing variables 
            VarDecl vd = oldVars.get(v);
            // A changed type is applied by removing the attribute and adding the new declaration;
            // with the same type the existing declaration is kept unchanged.
            if (!vd.getVarType().equals(newVars.get(v).getVarType())) { // !variable's type or array type
			        owner.removeAttribute(v);
			        owner.addAttribute(newVars.get(v));
            }
			      // Removing each matched name leaves only deleted attributes in oldVars for the
			      // loop below.
			      oldVars.remove(v);
          } else { //created variables 
			      owner.addAttribute(newVars.get(v));
          }
        } 
        // removed this attributes
		    varNames = oldVars.keys();
        // Every name still in oldVars was dropped in the dialog, so it is removed from the class.
        while (varNames.hasMoreElements()) {
				  owner.removeAttribute(varNames.nextElement());
        }
      	// Rebuilds the button text only after the dialog was approved; a cancel leaves the class
      	// and the text unchanged.
      	refreshAtributeButton();
      }
		  /*-------------------*/
		  /* delete this class */
		  /*-------------------*/
		} else if (e.getActionCommand().equals(DELETE)) {
    	// Uses the owner view as the event source; locking the vector keeps listeners from being
    	// added or removed while the event is delivered.
    	synchronized (deleteListeners) {
      	ClassDeleteEvent evt = new ClassDeleteEvent(parent, owner.getClassName(), owner);
      	for (int i = 0; i < deleteListeners.size(); i++) {
        	deleteListeners.elementAt(i).deleteClass(evt);
      	}
    	}
		}
	}

	protected void registerSuperclassMethods(boolean b) {
		ClassDef cd = owner.getSuperClass();
		if (cd != null) {
      // Only the direct superclass's methods are visited; without a superclass nothing is
      // registered or released.
      System.out.println("superclass="+cd.getClassName() + " b="+b);
			ClassManager cm = context.getClassManager();
			Enumeration<MethodDef> ms = cd.getMethods();
			while (ms.hasMoreElements()) {
				Enumeration<MethodDef.Signature> sigs = ms.nextElement().getSignatures();
				while (sigs.hasMoreElements()) {
					MethodDef.Signature s = sigs.nextElement();
      		System.out.println("signature="+s.getId());
					// Registers or releases this header for each signature id of each superclass
					// method, so true and false calls must be made in pairs on the same
					// superclass.
					if (b) { // set lock --> this class method can't change signature
						cm.addMethodLockListener(s.getId(), this, true); // --> reflect to lock signature
					} else { // release lock 
						cm.removeMethodLockListener(s.getId(), this);
					}
				}
			}	
		}
	}

  // button
	public void setAttributeButtonEnabled(boolean b) {
  	// When enabled the attribute list is shown; when disabled the button shows only the
  	// external-definition comment.
  	btAttributes.setEditable(b);
  	if (b) {
			refreshAtributeButton();
  	} else {
			linkAttributeButton();
  	}
	}

	/**
	 * Builds a single coloured comment line from the ATTRIBUTE_BLOCK.EXTERN resource and sets it
	 * as the button text.
	 */
	protected void linkAttributeButton() {
		sb.setLength(0);
		ColorTable ct = ColorTable.getStdColorTable();
		sb.setLength(0);
  	sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
  	sb.append("<font color=\"");
  	sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
  	sb.append("\">//&nbsp;");
  	sb.append(rb.getString("ATTRIBUTE_BLOCK.EXTERN"));
  	sb.append("</font>");
  	btAttributes.setText(sb.toString());
	}

	/**
	 * Builds HTML of the form "// begin", then one "Type name;" line per attribute, then "// end".
	 * For example, an int attribute count renders as the class-coloured "int", a space, and the
	 * object-coloured "count;".
	 */
	protected void refreshAtributeButton() {
  	sb.setLength(0);
		ColorTable ct = ColorTable.getStdColorTable();
		sb.setLength(0);
  	sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
  	sb.append("<font color=\"");
  	sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
  	sb.append("\">//&nbsp;");
  	sb.append(rb.getString("ATTRIBUTE_BLOCK.BEGIN"));
  	sb.append("</font><br/>");
  	Enumeration<VarDecl> attrs = owner.getAttributes();
  	while (attrs.hasMoreElements()) {
    	sb.append("<font color=\"");
    	sb.append(ColorTable.colorToHTML(ct.getClassColor()));
    	sb.append("\">");
    	VarDecl a = attrs.nextElement();
    	// Array attributes show their element type followed by a sign-coloured "[ ]" before the
    	// name.
    	if (a.isArrayType()) {
      	sb.append(a.getArrayType());
      	sb.append("<font color=\"");
      	sb.append(ColorTable.colorToHTML(ct.getSignColor()));
      	sb.append("\">&nbsp;[&nbsp;]");
    	} else {
      	sb.append(a.getVarType());
    	}
    	sb.append("</font>&nbsp;<font color=\"");
    	sb.append(ColorTable.colorToHTML(ct.getObjectColor()));
    	sb.append("\">");
    	sb.append(a.getVarName());
    	sb.append("</font><font color=\"");
    	sb.append(ColorTable.colorToHTML(ct.getSignColor()));
  		sb.append("\">;</font><br/>");
  	}
  	// The closing comment line uses the ATTRIBUTE_BLOCK.END resource and closes the outer font and
  	// bold tags opened at the start.
  	sb.append("</br><font color=\"");
  	sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
  	sb.append("\">//&nbsp;");
  	sb.append(rb.getString("ATTRIBUTE_BLOCK.END"));
  	sb.append("</font></font></b>");
  	btAttributes.setText(sb.toString());
	}

  public void refreshSuperClassState() { }

	protected void paintComponent(Graphics g) {
  	// Fills only the clip area with the background colour before the default painting, so that
  	// area is opaque.
  	if (getBackground() != null) {
    	g.setColor(getBackground());
    	g.fillRect(g.getClipBounds().x, g.getClipBounds().y, g.getClipBounds().width, g.getClipBounds().height);
		}
		super.paintComponent(g);
	}

	/*----------------------------------*/
	/* Implemet ClassLockListener       */
	/*----------------------------------*/
	public void classLockState(ClassLockEvent evt) {
    // Class manager callback; only the locked flag of the event is used.
    classLockState(evt.isLocked());
  }
	/*----------------------------------*/
	/* Implemet ClassLockState          */
	/*----------------------------------*/
  boolean classLocked = false;
  /**
   * thisUsedMethods counts locks per method signature id, while classLocked holds the last class
   * lock state.
   */
  boolean thisUsed = false;
  Hashtable<String, Counter> thisUsedMethods;

	/**
	 * Stores the class lock state and applies it at once to the editors.
	 */
	public void classLockState(boolean b) {
    classLocked = b;
    lock();
  }

  public void lock() {
    // The editors are editable only while the class is unlocked; the superclass field also needs
    // the context's "super" attribute to be unlocked.
    boolean b = !classLocked;
    isLocked = !b;
  	btClassName.setEditable(b);
  	cbExtendsClass.setEditable(b && !context.isAttributeLocked("super"));
  	btDelete.setEditable(b);
    // A null icon leaves the lock label empty when unlocked.
    lbLocked.setIcon(isLocked ? icLocked : null);
  }
	
	/*-----------------------*/
	/* Implement PopupMenuEx */
	/*-----------------------*/
	protected void makePopupSensible(JComponent c) {
		// Hidden elements take the mouse adapter through their own method, and their editors are
		// closed when the menu opens or closes; plain components get the adapter directly.
		if (c instanceof HiddenElement) {
			((HiddenElement)c).makePopupSensible(ma);
			menu.addPopupMenuListener(new PopupMenuListener() {
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) { 
			      for (int i = 0; i < hes.size(); i++) {
            	hes.elementAt(i).hideEditableComponent();
          	}
					}
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { 
						for (int i = 0; i < hes.size(); i++) {
              hes.elementAt(i).hideEditableComponent();
            }
					}
					public void popupMenuCanceled(PopupMenuEvent e) { }
				});
		} else {
			// Plain labels only need the popup trigger handling.
			c.addMouseListener(ma);
		}
	}
	/**
	 * Null elements are ignored.
	 */
	protected void registerHiddenElement(HiddenElement he) {
		if (he != null) hes.add(he);
	}
	
  void showMenu(MouseEvent evt) {
  	// Coordinates are relative to the component that got the mouse event, so the menu opens at the
  	// pointer.
  	menu.show((Component)evt.getSource(), evt.getX(), evt.getY());
  	// The menu's timer is started each time the menu is shown.
  	menu.startTimer();
	}
	
  public void addPopupMenuListener(PopupMenuListener l) {
    menu.addPopupMenuListener(l);
  }

  public void removePopupMenuListener(PopupMenuListener l) {
    menu.removePopupMenuListener(l);
  }

  /*----------------------------------*/
  /* Implemet MethodLockListener      */
  /*----------------------------------*/
  public void methodLockState(MethodLockEvent evt) {
    // --> lock signature
    System.out.println("LLLLLLLLLLLOCK: sigId="+evt.getMethodSignatureId() + " owner="+owner.getClassName());
    // Keeps one counter per signature id: a lock event adds 1 and an unlock event subtracts 1, so
    // two locks and one unlock leave 1.
    Counter c = thisUsedMethods.get(evt.getMethodSignatureId());
    if (c == null) {
      c = new Counter();
      thisUsedMethods.put(evt.getMethodSignatureId(), c);
    } 
    // When the count reaches 0 the entry is removed, so only signatures that are still locked stay
    // in the table.
    c.increment(evt.isLocked() ? 1 : -1);
    if(c.intValue() == 0) {
      thisUsedMethods.remove(evt.getMethodSignatureId());
    }
    lock();
  }

  public void classUsedMethod(String sigId, boolean b) {
    System.out.println("---> Class="+owner.getClassName()+" sigId="+sigId + " b="+b);
    // Counts use of a signature by this class with Counter.LOCK and Counter.UNLOCK steps.
    Counter c = thisUsedMethods.get(sigId);
    if (b) {
      if (c == null) {
        c = new Counter();
        thisUsedMethods.put(sigId, c);
      } 
      // A missing counter is created on use, just as in methodLockState.
      c.increment(Counter.LOCK);
      thisUsed = b;
      lock();
    } else {
      // An unlock for a signature with no counter is ignored and does not call lock().
      if (c != null) {
        c.increment(Counter.UNLOCK);
        if(c.intValue() == 0) {
          thisUsedMethods.remove(sigId);
        }
        thisUsed = b;
        lock();
      }
    }
  }
	
  /*----------------------------------*/
  /* Implemet MethodLockListener      */
  /*----------------------------------*/
	public String getOwnerClass() { return owner.getClassName(); }

	/*----------------------------------*/
	/*  Implements ItemListener         */
	/*----------------------------------*/
	public void itemStateChanged(ItemEvent e) {
		// Null when the field has no selected item.
		String superClass = cbExtendsClass.getEditableComp().getSelectedItem() != null ? cbExtendsClass.getEditableComp().getSelectedItem().toString() : null;
		System.out.println("AC:EXTENDS "+e.getSource() + " "+ ItemEvent.SELECTED);
		// Acts only on a SELECTED event that the field reports as a real selection and that names
		// a class other than the current superclass; choosing the current superclass again does
		// nothing.
		if (e.getStateChange() == ItemEvent.SELECTED && 
		   (((SuperClassSelectionField)e.getSource()).isRealSelection())  &&
       (owner.getSuperClass() == null || !owner.getSuperClass().getClassName().equals(superClass))) {
      /*------------------------------*/
      /* follow super class's methods */
      /*------------------------------*/
			// release lock for super class's methods
      registerSuperclassMethods(false);
			// release for super class
			if (owner.getSuperClass() != null) {
				// The "super" context attribute follows the superclass: it is removed here and
				// added again below with the new superclass name as its type.
				context.removeAttribute("super");
				context.getClassManager().removeSignatureChangeListener(owner.getSuperClass().getClassName(), parent);
      }
			// new super class
      ClassDef scd = context.getClassManager().getClassDef(superClass);
		  // A name the class manager does not know gives a null superclass, and then no "super"
		  // attribute or signature listener is added.
		  owner.setSuperClass(scd);
	  	lbExtends.setVisible(superClass.length() > 0);
			// regist for super class's methods
      registerSuperclassMethods(true);
			// regist for super class
			if (owner.getSuperClass() != null) {
				// Registers the new superclass's name as the type of "super" before the signature
				// listener is added.
				context.addAttribute(new VarDecl("super", owner.getSuperClass().getClassName()));
				context.getClassManager().addSignatureChangeListener(owner.getSuperClass().getClassName(), parent);
      }
			// notify to subclasses at last
			notifySuperClassChanged(scd);
		} 		
	}
}
