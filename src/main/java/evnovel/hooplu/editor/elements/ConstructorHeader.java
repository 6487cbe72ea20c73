package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.elements.icons.IconDelete;
import evnovel.hooplu.editor.elements.icons.IconInherits;
import evnovel.hooplu.editor.elements.icons.IconLocked;
import evnovel.hooplu.editor.elements.icons.IconTreeCollapse;
import evnovel.hooplu.editor.elements.icons.IconTreeOpen;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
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
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Header row of one constructor in the class editor: collapse toggle, visibility, the class name,
 * parameters, override and lock icons, and delete. Parameters and delete are editable only while
 * the constructor is not locked; delete also needs a second constructor in the class.
 */
@SuppressWarnings("serial")
public class ConstructorHeader extends JComponent
			  implements ActionListener,
			  			 MethodLockListener,
			  			 SuperAndSubclassChangedListener {
	static final String COLLAPSE     = "COLLAPSE";
	static final String PARAMETERS   = "PARAMETERS";
	static final String DELETE       = "DELETE";

	/**
	 * Icons are shared by all headers and loaded by the first constructor that finds them null.
	 */
	static ImageIcon icOpen = null;
	static ImageIcon icCollapse = null;
	static ImageIcon icDelete = null;
	static ImageIcon icLocked = null;
	static ImageIcon icOverwrites = null;

	Context context;
	ClassDef owner;
	Signature signature;

	ConstructorBlock parent;

	HiddenIconButton btCollapse;
	JLabel lbVisibility;
	JLabel lbName;
	HiddenMultilineButton btParameters;
	JLabel lbOverwrites;
	JLabel lbLocked;
	HiddenIconButton btDelete;

	boolean isLocked;
	boolean overwrites;

	ResourceBundle rb;

	VariableDefinitionDialog vdd = null;

	Vector<MethodDeleteListener> deleteListeners;
	Vector<MethodCollapseListener> collapseListeners;

	StringBuffer sb;

	/**
	 * The signature must not be null: the lock listener registration at the end of the constructor
	 * dereferences it.
	 */
	public ConstructorHeader(ConstructorBlock parent,
							 Context context,
							 ClassDef owner,
							 Signature signature,
							 ResourceBundle rb) {
		this.parent = parent;
		this.context = context;
		this.owner = owner;
		this.signature = signature;
		this.rb = rb;

		sb = new StringBuffer();

		deleteListeners = new Vector<MethodDeleteListener>();
		collapseListeners = new Vector<MethodCollapseListener>();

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
		lbName        = new JLabel(owner.getClassName());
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
		btParameters.getEditableComp().setActionCommand(PARAMETERS);
		btDelete.getEditableComp().setActionCommand(DELETE);

		btCollapse.getEditableComp().addActionListener(this);
		btParameters.getEditableComp().addActionListener(this);
		btDelete.getEditableComp().addActionListener(this);

		ColorTable ct = ColorTable.getStdColorTable();
		lbVisibility.setForeground(ct.getKeywordColor());
		lbName.setForeground(ct.getMethodColor());
		btParameters.setFontColor(ct.getSignColor());

		// Replaced at once by refreshParametersButton.
		btParameters.setText("(...)");
		refreshParametersButton();

		GridBagLayout l = new GridBagLayout();
		setLayout(l);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		// A negative grid height on this and other row 0 cells is the RELATIVE value, so each is
		// next to last in its column.
		c.gridheight = -1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(btCollapse, c);
		add(btCollapse);

		// Empty label filling row 1 under the first three columns, taking the vertical weight so
		// row 0 keeps its natural height.
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 3;
		// A grid height of 0 is REMAINDER, so this label is the last cell in its columns.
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
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbName, c);
		add(lbName);

		// The parameter button spans both rows because its multiline HTML text can be taller than
		// the rest of the header.
		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 2;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(btParameters, c);
		add(btParameters);

		// Only this column has horizontal weight, pushing the lock and delete icons to the right
		// edge.
		c.gridx = 4;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = -1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		l.addLayoutComponent(lbOverwrites, c);
		add(lbOverwrites);

		c.gridx = 4;
		c.gridy = 1;
		c.gridwidth = 3;
		// Spans columns 4 to 6 under the override, lock and delete icons, as the last cell in
		// them.
		c.gridheight = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		lb = new JLabel();
		l.addLayoutComponent(lb, c);
		add(lb);

		c.gridx = 5;
		c.gridy = 0;
		// RELATIVE makes the lock icon the next to last cell in the row; the delete button is
		// REMAINDER, the last.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridheight = -1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		// Only the lock icon gets the 5 pixel left gap; the default insets are restored for the
		// delete button.
		Insets i = c.insets;
		c.insets = new Insets(0,5,0,0);
		l.addLayoutComponent(lbLocked, c);
		add(lbLocked);

		c.gridx = 6;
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

		// Needs lbOverwrites, so it comes after the labels are made.
		checkOverideMode();

		// methodLockState uses btParameters, btDelete, lbLocked and owner, so the listener is
		// registered only once they all exist.
		context.getClassManager().addMethodLockListener(signature.getId(), this, true);
	}

	/**
	 * Listener lists hold no nulls and no duplicates; firing loops lock the same list as these
	 * methods.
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

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(COLLAPSE)) {
			synchronized (collapseListeners) {
				// One event, carrying the toggle state after the click, goes to every listener.
				MethodCollapseEvent evt = new MethodCollapseEvent(this, owner.getClassName(), btCollapse.isOn());
				for (int i = 0; i < collapseListeners.size(); i++)
					collapseListeners.elementAt(i).collapseMethod(evt);
			}

		} else if (e.getActionCommand().equals(PARAMETERS)) {
			// The dialog is built once and reused; this signature is excepted from the duplicate
			// check so that its own parameters are accepted.
			if (vdd == null)
				vdd = new VariableDefinitionDialog(null, owner.getClassName() + "." + owner.getClassName(), context, rb, VariableDefinitionDialog.PARAMETER_DIALOG);

			vdd.setVariables(owner, owner.getConstructors(), signature, signature.getParams());
			// On any other result the signature keeps its old parameters.
			if (vdd.showDialog() == VariableDefinitionDialog.APPROVED) {
				signature.setParams(vdd.getVariables());
				// Both steps below read the parameters just set, so they must come after
				// setParams.
				refreshParametersButton();
				checkOverideMode();
			}

		} else if (e.getActionCommand().equals(DELETE)) {
			// A constructor is named like its class, which is how ClassView tells it from a method.
			// The event target is the enclosing block.
			MethodDeleteEvent evt = new MethodDeleteEvent(parent, owner.getClassName(), signature);

			// The block leaves the view before the listeners run, so that ClassView's first
			// constructor block is then the one that remains.
			parent.classView.cb.remove(parent);
			parent.classView.revalidate();
			parent.classView.repaint();

			synchronized (deleteListeners) {
				for (int i = 0; i < deleteListeners.size(); i++)
					deleteListeners.elementAt(i).deleteMethod(evt);
			}
		}
	}

	/**
	 * Shows the override icon when a superclass has a constructor with the same parameters.
	 */
	protected void checkOverideMode() {
		// The signature found gives the superclass named in the tooltip; null means no override.
		Signature s = owner.overridesConstructor(signature);
		setOverideMode(s != null, s);
	}

	/**
	 * Shows or hides the override icon; s is only read when b is true.
	 */
	protected void setOverideMode(boolean b, Signature s) {
		overwrites = b;

		if (overwrites) {
			lbOverwrites.setIcon(icOverwrites);
			lbOverwrites.setToolTipText(rb.getString("METHOD_HEADER.OVERWRITES") + " " + s.getOwner().getClassName());
		} else {
			lbOverwrites.setIcon(null);
			lbOverwrites.setToolTipText(null);
		}

		// Adding or removing the 16 pixel icon changes the label's size, so the layout is redone.
		revalidate();
	}

	protected void refreshParametersButton() {
		ColorTable ct = ColorTable.getStdColorTable();
		// The buffer is shared, so it is cleared before each rebuild.
		sb.setLength(0);
		// Parameters (int a, String[] b) show as "(int a," and "String [ ] b)" on two lines; no
		// parameters show as "()".
		sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
			sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">(</font>");
			VarDecl[] ps = signature.getParams();
			for (int i = 0; i < ps.length; i++) {
				// Each parameter after the first begins on a new line, after a comma.
				if (i > 0) {sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">,</font><br/>");}
				sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getClassColor()));sb.append("\">");
				if (ps[i].isArrayType()) {
					sb.append(ps[i].getArrayType());
					sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">&nbsp;[&nbsp;]");
				} else
					sb.append(ps[i].getVarType());
				sb.append("</font>&nbsp;<font color=\"");sb.append(ColorTable.colorToHTML(ct.getObjectColor()));sb.append("\">");sb.append(ps[i].getVarName());sb.append("</font>");
			}
			sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">)</font>");
		sb.append("</font></b>");
		// Shown as HTML because of setHTMLStyle in the constructor.
		btParameters.setText(sb.toString());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The whole clip rect is filled by hand, because JComponent does not paint its background.
		if (getBackground() != null) {
			g.setColor(getBackground());
			g.fillRect(g.getClipBounds().x, g.getClipBounds().y, g.getClipBounds().width, g.getClipBounds().height);
		}
		super.paintComponent(g);
	}

	@Override
	public void methodLockState(MethodLockEvent evt) {
		// b is true when unlocked. Delete is only offered while the class has another constructor,
		// as a class must keep at least one.
		boolean b = !evt.isLocked();
		isLocked = !b;
		btParameters.setEditable(b);
		// The constructor count is read only when a lock event arrives, so the delete button
		// follows it only then.
		btDelete.setEditable(b && owner.getConstructors().getSignatureCount() > 1);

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
	 * Sends a click through the collapse button, so the toggle state and collapse listeners behave
	 * as if the user clicked.
	 */
	public void collapse() {
		// doClick fires the COLLAPSE action at once, in this thread.
		btCollapse.getEditableComp().doClick();
	}

	@Override
	public void superClassChanged(SuperAndSubClassChangedEvent evt) {
		checkOverideMode();
	}

	@Override
	public void subClassChanged(SuperAndSubClassChangedEvent evt) {
		// A subclass does not change this constructor.
	}
}
