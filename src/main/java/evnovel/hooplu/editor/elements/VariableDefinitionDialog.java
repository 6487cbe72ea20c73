/*
 * Modal dialog that edits a list of variable declarations in a table, for attributes, parameters
 * or local variables depending on the mode. The constructor wires the table model to its column
 * editors and renderers, and registers the dialog as listener for delete buttons, identifier
 * checks, signature changes and the Add/OK/Cancel buttons. setVariables fills the rows from
 * VarDecl objects and getVariables reads them back from the model. Identifier errors collected in
 * wrongIds feed decError, and signature clashes found in signatureChanged feed sigExists; OK is
 * enabled only while decError is true and sigExists is false. showDialog resets all messages,
 * re-checks, centres the dialog and blocks until OK or Cancel closes it.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.HoopluIcon;
import evnovel.hooplu.editor.elements.MSTable.ArrayType;
import evnovel.hooplu.editor.elements.MSTable.ArrayTypeEditorRenderer;
import evnovel.hooplu.editor.elements.MSTable.ButtonEditorRenderer;
import evnovel.hooplu.editor.elements.MSTable.ClassEditorRenderer;
import evnovel.hooplu.editor.elements.MSTable.FlagEditorRenderer;
import evnovel.hooplu.editor.elements.MSTable.Identifier;
import evnovel.hooplu.editor.elements.MSTable.IdentifierEditorRenderer;
import evnovel.hooplu.editor.elements.MSTable.MSTable;
import evnovel.hooplu.editor.elements.MSTable.ParameterTableModel;
import evnovel.hooplu.editor.elements.MSTable.SignatureChangedEvent;
import evnovel.hooplu.editor.elements.MSTable.SignatureChangedListener;
import evnovel.hooplu.editor.elements.MSTable.TableButtonListener;
import evnovel.hooplu.editor.elements.icons.IconDelete;
import evnovel.hooplu.editor.elements.icons.IconLocked;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class VariableDefinitionDialog extends JDialog implements TableButtonListener, ActionListener, IdentifierStateListener, SignatureChangedListener {
	
	/**
	 * Result codes returned by showDialog.
	 */
	public final static int APPROVED = 1;
	public final static int CANCEL = 2;
	
	final static String ACTION_ADD = "ACTION_ADD";
	final static String ACTION_OK = "ACTION_OK";
	final static String ACTION_CANCEL = "ACTION_CANCEL";
	
	/**
	 * Mode values; they pick the row prefix passed to the table model and which lock lookup of
	 * Context is used for each row.
	 */
	public final static int ATTRIBUTE_DIALOG = 1;
	public final static int PARAMETER_DIALOG = 2;
	public final static int VARIABLE_DIALOG = 3;

	int mode;
	
	Context context;
	ClassManager cm;
	ClassDef currClass;
	MethodDef md;
	
	/**
	 * Signature that does not count as a clash in signatureChanged, even when the current
	 * parameters match it.
	 */
	Signature exceptSig;
	
	JScrollPane spTableView;
	MSTable tbParameterList;
	ParameterTableModel ptm;
	JLabel lbSgExits;
	JLabel lbMessage0;
	JLabel[] lbMessages;
	JLabel lbMessage1, lbMessage2, lbMessage3, lbMessage4, lbMessage5;
	JButton btAdd, btOk, btCancel;
	
	/**
	 * Set by the OK and Cancel actions and returned by showDialog once the modal dialog is closed.
	 */
	int state;
	
	ClassEditorRenderer classEditorRenderer;
	
	String errorMessageIntro;
	/**
	 * One list per error message, holding the identifiers currently in that error; the list index
	 * equals the state code reported by the identifier editor.
	 */
	Vector<String>[] wrongIds;
	String sigExistsMessage;
	String[] errorMesages;
	/**
	 * Messages of the non-empty wrongIds lists in index order, so they fill lbMessages from the
	 * top with no gaps.
	 */
	Vector<String> displayedErrors;

	ResourceBundle rb;
	
	IdentifierEditorRenderer ier;
	
	/**
	 * decError is true while no identifier is recorded in any wrongIds list; sigExists is true
	 * while the current parameters clash with an existing signature.
	 */
	boolean sigExists, decError;
	
	public VariableDefinitionDialog(JFrame owner, String title, Context context, ResourceBundle rb, int mode) {
		super(owner, true);
		
		if (title != null) setTitle(title);
		setIconImage(new ImageIcon(HoopluIcon.OOP_Icon_32x32PNG).getImage());
		// Enter pressed while the dialog itself has focus clicks OK; the input map set up below
		// covers Enter when a child component has focus.
		addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent arg0) {}

			@Override
			public void keyReleased(KeyEvent arg0) {}

			@Override
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					btOk.doClick();
				}
			}
			
		});
		
		sigExistsMessage = rb.getString("VARIABLE_DEFINITION_DIALOG.SIGNATURE_EXISTS_MESSAGE");

		errorMessageIntro = rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_INTRO");
		errorMesages = new String[] {
			rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_01"),
			rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_02"),
			rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_03"),
			rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_04"),
			rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_05"),
			rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_06")
		};
		
		// Sized from the message array so every state index the editor reports has its own list.
		wrongIds = new Vector[errorMesages.length];
		for (int i=0; i<wrongIds.length; i++) {
			wrongIds[i] = new Vector<String>();
		}
		
		displayedErrors = new Vector<String>();
		
		this.context = context;
		this.cm = context.getClassManager();
		this.mode = mode;
		
		String[] colNames = new String[] {
			rb.getString("VARIABLE_DEFINITION_DIALOG.COLUMN_CLASS")
			,rb.getString("VARIABLE_DEFINITION_DIALOG.COLUMN_ARRAY")
			,rb.getString("VARIABLE_DEFINITION_DIALOG.COLUMN_NAME")
			,rb.getString("VARIABLE_DEFINITION_DIALOG.COLUMN_LOCKED")
			,rb.getString("VARIABLE_DEFINITION_DIALOG.COLUMN_DELETE")
		};
		
		String p;
		
		// Any mode other than attribute or parameter, including an unknown value, falls back to
		// "v".
		switch (mode) {
		case ATTRIBUTE_DIALOG:
			p = "a";
			break;
		case PARAMETER_DIALOG:
			p = "p";
			break;
		default:
			p = "v";
			break;
		}
		classEditorRenderer = new ClassEditorRenderer(cm);
		ArrayTypeEditorRenderer atEditorRenderer = new ArrayTypeEditorRenderer();
		FlagEditorRenderer flagEditorRenderer = new FlagEditorRenderer(new ImageIcon(IconLocked.Locked16x16Image));
		Icon ic = new ImageIcon(IconDelete.Delete16x16Image);
		// The same icon serves all four button states; clicks arrive in
		// actionPerformed(ActionEvent, int, int) with the row and column.
		ButtonEditorRenderer deleteButton = new ButtonEditorRenderer(ic, ic, ic, ic);
		deleteButton.addTableButtonListener(this);

		
		
		ier = new IdentifierEditorRenderer(context, mode);
		ier.addIdentifierStateListener(this);

		// The model needs the identifier editor and the editor needs the model, so the editor
		// receives the model afterwards, on the setTableModel line.
		ptm = new ParameterTableModel(colNames, context, p, ier);
		ptm.addSignatureChangedListener(this);
		tbParameterList = new MSTable(ptm);

		ier.setTableModel(ptm);

		// Editors and renderers are chosen by column class: ClassDef for the type, ArrayType,
		// Identifier for the name, Boolean for the lock flag and Integer for the delete button.
		tbParameterList.setDefaultRenderer(ClassDef.class, classEditorRenderer);
		tbParameterList.setDefaultRenderer(ArrayType.class, atEditorRenderer);
		tbParameterList.setDefaultRenderer(Identifier.class, ier);
		tbParameterList.setDefaultRenderer(Boolean.class, flagEditorRenderer);
		tbParameterList.setDefaultRenderer(Integer.class, deleteButton);

		tbParameterList.setDefaultEditor(ClassDef.class, classEditorRenderer);
		tbParameterList.setDefaultEditor(ArrayType.class, atEditorRenderer);
		tbParameterList.setDefaultEditor(Identifier.class, ier);
		tbParameterList.setDefaultEditor(Boolean.class, flagEditorRenderer);
		tbParameterList.setDefaultEditor(Integer.class, deleteButton);
		
		spTableView = new JScrollPane(tbParameterList);

		lbSgExits = new JLabel();
		lbSgExits.setForeground(Color.RED);
		
		lbMessage0 = new JLabel();
		lbMessage0.setForeground(Color.RED);
		
		lbMessages = new JLabel[errorMesages.length];
		for (int i=0; i<lbMessages.length; i++) {
			lbMessages[i] = new JLabel();
			lbMessages[i].setForeground(Color.RED);
		}
		
		btAdd = new JButton(rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_ADD"));
		btOk = new JButton(rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_OK"));
		btCancel = new JButton(rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_CANCEL"));

		btAdd.setActionCommand(ACTION_ADD);
		btOk.setActionCommand(ACTION_OK);
		btCancel.setActionCommand(ACTION_CANCEL);
		
		btAdd.addActionListener(this);
		btOk.addActionListener(this);
		btCancel.addActionListener(this);

		// WHEN_IN_FOCUSED_WINDOW makes Enter trigger OK wherever the focus is inside the dialog.
		InputMap inputMap = btOk.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke enter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0);
		inputMap.put(enter, "ENTER");
		btOk.getActionMap().put("ENTER", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				btOk.doClick();
			}
			
		});

		// Rows from top: table, signature message, error intro, one label per error message, Add
		// button, then OK and Cancel sharing the last row; only the table has weighty 1, so it
		// takes all extra height.
		GridBagLayout l = new GridBagLayout();
		setLayout(l);
		GridBagConstraints c = new GridBagConstraints();
		int line = 0;
		
		c.gridx = 0;
		c.gridy = line++;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(10, 10, 5, 10);
		l.addLayoutComponent(spTableView, c);
		this.add(spTableView);
		
		c.gridx = 0;
		c.gridy = line++;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(5, 10, 5, 10);
		l.addLayoutComponent(lbSgExits, c);
		this.add(lbSgExits);
		
		c.gridx = 0;
		c.gridy = line++;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(5, 10, 5, 10);
		l.addLayoutComponent(lbMessage0, c);
		this.add(lbMessage0);
		
		for (int i=0; i<lbMessages.length; i++) {
			c.gridx = 0;
			c.gridy = line++;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.CENTER;
			c.weightx = 1;
			c.weighty = 0;
			c.insets = new Insets(5, 10, 5, 10);
			l.addLayoutComponent(lbMessages[i], c);
			this.add(lbMessages[i]);
		}
		
		c.gridx = 0;
		c.gridy = line++;
		c.gridwidth = 2;
		c.gridheight = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(5, 10, 5, 10);
		l.addLayoutComponent(btAdd, c);
		this.add(btAdd);
		

		// OK uses the current line without incrementing it so that Cancel, placed in column 1,
		// lands on the same row.
		c.gridx = 0;
		c.gridy = line;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridheight = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		c.weighty = 0;
		c.insets = new Insets(5, 10, 10, 5);
		l.addLayoutComponent(btOk, c);
		this.add(btOk);
		
		c.gridx = 1;
		c.gridy = line++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(5, 5, 10, 10);
		l.addLayoutComponent(btCancel, c);
		this.add(btCancel);
		
		decError = false;
		sigExists = false;
	}
	
	public int showDialog() {
		lbSgExits.setText("");
		lbSgExits.setToolTipText("");
		
		// Clears the error records of a previous showing; the identifier editor reports states
		// again as names are checked.
		for (int i=0; i<wrongIds.length; i++) {
			wrongIds[i].setSize(0);
		}
		
		displayedErrors.setSize(0);
		
		lbMessage0.setText("");
		lbMessage0.setToolTipText("");
		for (int i=0; i<lbMessages.length; i++) {
			lbMessages[i].setText("");
			lbMessages[i].setToolTipText("");
		}
		btOk.setEnabled(true);
		
		// Starts from the no-error state so OK is enabled unless a signature clash is found on the
		// next line.
		decError = true;
		sigExists = false;
		
		
		// Re-checks the current rows for a signature clash; signatureChanged returns at once when
		// md or currClass is null.
		signatureChanged(new SignatureChangedEvent(this));
		
		classEditorRenderer.refresh();
		
		pack();
		btOk.requestFocus();

		// Centres the dialog over the main frame, clamped at 0: a frame at x=50, width 800, with a
		// dialog 1000 wide gives 50 + (800-1000)/2 = -50, so x becomes 0.
		if (Hooplu.mainFrame != null) {
			int x = Hooplu.mainFrame.getX();
			int y = Hooplu.mainFrame.getY();
			int w = Hooplu.mainFrame.getWidth();
			int h = Hooplu.mainFrame.getHeight();
			int dw = getWidth();
			int dh = getHeight();
			
			setLocation(Math.max(0, x + (w-dw)/2), Math.max(0, y + (h-dh)/2));
		}
		
		// Closing the window is a cancel, also when the dialog was approved before.
		state = CANCEL;
		// The dialog is modal, so this call returns only after dispose in actionPerformed or after
		// the window is closed.
		setVisible(true);
		return state;
	}

	/**
	 * The single-argument setVariables clears currClass, md and exceptSig, so it must run before
	 * they are assigned here; the clash check then runs with all three set.
	 */
	public void setVariables(ClassDef currClass, MethodDef md, Signature exceptSig, VarDecl[] vds) {
		setVariables(vds);
		this.currClass = currClass;
		this.md = md;
		this.exceptSig = exceptSig;
		signatureChanged(new SignatureChangedEvent(this));
		
	}
	
	/**
	 * exceptSig stays null here, so any existing matching signature counts as a clash.
	 */
	public void setVariables(ClassDef currClass, MethodDef md, VarDecl[] vds) {
		setVariables(vds);
		this.currClass = currClass;
		this.md = md;
		signatureChanged(new SignatureChangedEvent(this));
		
	}
	
	/**
	 * Builds one table row per declaration and resets the method context; with this overload
	 * alone, signatureChanged skips its check because md is null.
	 */
	public void setVariables(VarDecl[] vds) {
		this.currClass = null;
		this.md = null;
		this.exceptSig = null;
		
		Object[][] data = new Object[vds.length][];
		
		for (int i=0; i<data.length; i++) {
			// Array declarations show their array type; others show their variable type.
			String t = (vds[i].isArrayType())? vds[i].getArrayType(): vds[i].getVarType();
			String t2 = context.getAttributeType(vds[i].getVarName());
			Boolean isLocked = false;
			
			switch (this.mode) {
			case ATTRIBUTE_DIALOG:
				isLocked = context.isAttributeLocked(vds[i].getVarName());
				break;
			case PARAMETER_DIALOG:
				isLocked = context.isParameterLocked(vds[i].getVarName());
				break;
			case VARIABLE_DIALOG:
				isLocked = context.isVariableLocked(vds[i].getVarName());
				break;
			}
			
			System.out.println("LOCKED " + vds[i] + " " + isLocked);
			
			// When isLightweight() holds and Context knows an attribute type for the name, the
			// lock flag becomes whether that type differs from the declared type, overriding the
			// lookup above.
			if (isLightweight() && t2 != null) {
				isLocked = !t2.equals(vds[i].getVarType());
			}
			
			// Column order matches colNames; Integer.MIN_VALUE fills the delete column so that its
			// Integer class selects the button editor.
			data[i] = new Object[] {
				cm.getClassDef(t)
				, new ArrayType(vds[i].isArrayType())
				, Identifier.createIdentifier(vds[i].getVarName())
				, isLocked
				, Integer.MIN_VALUE
			};
			
		}
		
		ptm.setData(data);
	}
	
	public VarDecl[] getVariables() {
		
		return ptm.getParameters();
	}
	
	
	/**
	 * Deletes row r: the identifier is read first, because after removeRow the index r refers to
	 * another row; it is dropped from every error list and the messages and OK state are rebuilt
	 * before the row goes.
	 */
	@Override
	public void actionPerformed(ActionEvent e, int r, int c) {
		
		// Column 2 is the name column.
		Identifier identifier = (Identifier)ptm.getValueAt(r, 2);
		String id = identifier.getId();
		for (int i=0; i<wrongIds.length; i++) {
			if (wrongIds[i].contains(id)) {
				wrongIds[i].remove(id);
			}
		}
		decError = true;
		
		displayedErrors.setSize(0);
		for (int i=0; i<wrongIds.length; i++) {
			decError = decError && wrongIds[i].size() == 0;
			if (wrongIds[i].size() > 0) {
				displayedErrors.add(errorMesages[i]);
			}
		}
		lbMessage0.setText(decError? "": errorMessageIntro);
		for (int i=0; i<lbMessages.length; i++) {
			if (i < displayedErrors.size()) {
				lbMessages[i].setText(displayedErrors.elementAt(i));
				lbMessages[i].setToolTipText(displayedErrors.elementAt(i));
			} else {
				lbMessages[i].setText("");
				lbMessages[i].setToolTipText("");
			}
		}
		btOk.setEnabled(decError && !sigExists);
		
		ptm.removeRow(r);
	}
	
	
	/**
	 * Pairs a Context with a declaration; getVarName returns the empty string whatever v holds.
	 */
	class TableLine {
		Context c;
		VarDecl v;
		public TableLine(Context c, VarDecl v) {
			this.c = c;
			this.v = v;
		}
		
		String getVarName() {
			return "";
		}
	}


	/**
	 * Add appends an empty row through the model; OK and Cancel set state and dispose, which ends
	 * the wait in showDialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if (e.getActionCommand().equals(ACTION_ADD)) {
			ptm.addRow();
			
		} else if (e.getActionCommand().equals(ACTION_OK)) {
			state = APPROVED;
			dispose();
			
		} else if (e.getActionCommand().equals(ACTION_CANCEL)) {
			state = CANCEL;
			dispose();
			
		}
		
	}

	@Override
	public void identifierStateChanged(IdentifierStateEvent evt) {
		String id = evt.getIdentifier();
		int state = evt.getState();
		
		for (int i=0; i<wrongIds.length; i++) {
			if (wrongIds[i].contains(id)) {
				wrongIds[i].remove(id);
			}
		}
		
		// any state but VALID indexes the error list
		if (state != IdentifierEditorRenderer.VALID) {
			wrongIds[state].add(id);
		}
		
		decError = true;
		// Example: if only lists 1 and 4 hold identifiers, lbMessages[0] shows message 1,
		// lbMessages[1] shows message 4, and the rest are cleared.
		displayedErrors.setSize(0);
		for (int i=0; i<wrongIds.length; i++) {
			decError = decError && wrongIds[i].size() == 0;
			if (wrongIds[i].size() > 0) {
				displayedErrors.add(errorMesages[i]);
			}
		}
		lbMessage0.setText(decError? "": errorMessageIntro);
		lbMessage0.setToolTipText(decError? "": errorMessageIntro);
		for (int i=0; i<lbMessages.length; i++) {
			if (i < displayedErrors.size()) {
				lbMessages[i].setText(displayedErrors.elementAt(i));
				lbMessages[i].setToolTipText(displayedErrors.elementAt(i));
			} else {
				lbMessages[i].setText("");
				lbMessages[i].setToolTipText("");
			}
		}
		
		System.out.println("VD.identifierStateChanged: decError=" + decError + " sigExists=" + sigExists);
		
		btOk.setEnabled(decError && !sigExists);
	}

	@Override
	public void signatureChanged(SignatureChangedEvent evt) {
		if (md == null || currClass == null) return;
		VarDecl[] vs = getVariables();
		
		Signature s = md.getSignature(vs);
		sigExists = s != null && md.getOwner().getClassName().equals(currClass.getClassName());
		
		if (exceptSig != null && sigExists) {
			sigExists = sigExists && !exceptSig.sameParameters(s);
		}
		
		lbSgExits.setText(sigExists? sigExistsMessage: "");
		lbSgExits.setToolTipText(sigExists? sigExistsMessage: "");
		// OK needs both conditions, so a clash disables it even when every identifier is valid.
		btOk.setEnabled(decError && !sigExists);
	}
	
}
