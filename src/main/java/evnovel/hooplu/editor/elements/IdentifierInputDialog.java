package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.MethodDef.Signature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.lang.model.SourceVersion;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog that asks for the name of a method (mode 1), a class (mode 2) or a variable
 * (mode 3). While the user types, the name is checked: it must not be empty, must be a Java
 * identifier that is not a keyword, and must not be in use yet (another class of the project; a
 * method of the class with the same parameters; a variable, parameter or attribute in scope). OK
 * is enabled only for a name that passes.
 */
@SuppressWarnings("serial")
public class IdentifierInputDialog extends JDialog implements ActionListener, DocumentListener {

	public static final int APPROVED = 1;
	public static final int CANCEL = 2;

	public static final int METHOD_NAME = 1;
	public static final int CLASS_NAME = 2;
	public static final int VARIABLE_NAME = 3;

	/** Results of checkName: VALID or an index into messages. */
	static final int VALID = -1;
	static final int EMPTY = 0;
	static final int NO_IDENTIFIER = 1;
	static final int ALREADY_USED = 2;

	static final String ACTION_OK = "ACTION_OK";
	static final String ACTION_CANCEL = "ACTION_CANCEL";
	static final String ACTION_ENTER = "ACTION_ENTER";

	int mode;
	ClassManager cm;
	ResourceBundle rb;

	/** Class being renamed (mode 2); its own name is no clash. */
	ClassDef renamedClass;

	/** Class, current name and signature of the method being renamed (mode 1). */
	ClassDef methodOwner;
	String methodName;
	Signature signature;

	/** Scope, type and current name of the variable (mode 3). */
	Context context;
	String type;
	String currentName;

	String[] messages;

	JLabel lbName;
	JTextField tfName;
	JLabel lbMessage;
	JButton btOk, btCancel;

	int state;

	public IdentifierInputDialog(JFrame owner, ClassManager cm, int mode, ResourceBundle rb) {
		super(owner, true);
		this.cm = cm;
		this.mode = mode;
		this.rb = rb;

		String used;
		// Any mode other than 1 or 2 gets the variable title. checkName then finds no clash for it
		// unless the mode is 3.
		switch (mode) {
		case METHOD_NAME:
			setTitle(rb.getString("IDENTIFIER_INPUT_DIALOG.TITLE_METHOD"));
			used = rb.getString("IDENTIFIER_INPUT_DIALOG.ERROR_METHOD_EXISTS");
			break;
		case CLASS_NAME:
			setTitle(rb.getString("IDENTIFIER_INPUT_DIALOG.TITLE_CLASS"));
			used = rb.getString("IDENTIFIER_INPUT_DIALOG.ERROR_CLASS_EXISTS");
			break;
		default:
			setTitle(rb.getString("IDENTIFIER_INPUT_DIALOG.TITLE_VARIABLE"));
			used = rb.getString("IDENTIFIER_INPUT_DIALOG.ERROR_VARIABLE_EXISTS");
			break;
		}
		// The order is EMPTY, NO_IDENTIFIER, ALREADY_USED, matching the constants 0, 1, 2.
		messages = new String[] {
			rb.getString("IDENTIFIER_INPUT_DIALOG.ERROR_EMPTY"),
			rb.getString("IDENTIFIER_INPUT_DIALOG.ERROR_NO_IDENTIFIER"),
			used
		};

		lbName = new JLabel(rb.getString("IDENTIFIER_INPUT_DIALOG.LABEL_NAME"));
		tfName = new JTextField(20);
		tfName.getDocument().addDocumentListener(this);
		tfName.setActionCommand(ACTION_ENTER);
		tfName.addActionListener(this);

		// The label is made as large as the longest message, so the packed dialog has room for
		// every message.
		lbMessage = new JLabel();
		lbMessage.setForeground(Color.RED);
		Dimension d = new Dimension(0, 0);
		for (int i = 0; i < messages.length; i++) {
			lbMessage.setText(messages[i]);
			d.width = Math.max(d.width, lbMessage.getPreferredSize().width);
			d.height = Math.max(d.height, lbMessage.getPreferredSize().height);
		}
		lbMessage.setPreferredSize(d);
		// The text is cleared after measuring. The preferred size stays at the largest message.
		lbMessage.setText("");

		btOk = new JButton(rb.getString("BUTTON.OK"));
		btCancel = new JButton(rb.getString("BUTTON.CANCEL"));
		btOk.setActionCommand(ACTION_OK);
		btCancel.setActionCommand(ACTION_CANCEL);
		btOk.addActionListener(this);
		btCancel.addActionListener(this);

		JPanel pInput = new JPanel(new BorderLayout(5, 0));
		pInput.add(lbName, BorderLayout.WEST);
		pInput.add(tfName, BorderLayout.CENTER);

		JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		pButtons.add(btOk);
		pButtons.add(btCancel);

		JPanel p = new JPanel(new BorderLayout(0, 10));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		p.add(pInput, BorderLayout.NORTH);
		p.add(lbMessage, BorderLayout.CENTER);
		p.add(pButtons, BorderLayout.SOUTH);
		setContentPane(p);
	}

	public void setValue(String name) {
		tfName.setText(name);
	}

	public String getValue() {
		return tfName.getText();
	}

	/**
	 * Sets the class to be renamed and shows its name in the field.
	 */
	public void setClass(ClassDef cd) {
		renamedClass = cd;
		setValue(cd.getClassName());
	}

	/**
	 * Sets the method signature to be renamed and shows the method's current name in the field.
	 */
	public void setMethod(ClassDef owner, String name, Signature sig) {
		methodOwner = owner;
		methodName = name;
		signature = sig;
		setValue(name);
	}

	/**
	 * Sets the scope the variable name is checked against and the variable's type, which is shown
	 * in front of the field.
	 */
	public void setContext(Context c, String type) {
		context = c;
		this.type = type;
		lbName.setText(type);
	}

	/**
	 * Shows the dialog with the name set before in the field and waits until it is closed.
	 * Returns APPROVED (1) for OK and CANCEL (2) otherwise.
	 */
	public int showDialog() {
		// CANCEL is the default, so closing the window without a button also returns CANCEL.
		state = CANCEL;
		// The check runs before showing, so OK starts disabled for an empty or taken name.
		check();
		// The whole name is selected so that typing replaces it.
		tfName.selectAll();
		pack();
		setLocationRelativeTo(Hooplu.mainFrame);
		// The dialog is modal: setVisible blocks until dispose is called in actionPerformed.
		setVisible(true);
		return state;
	}

	/**
	 * With true the name set before stays in the field, with false the field starts empty.
	 */
	public int showDialog(boolean keepValue) {
		// The empty text fires a document event, so the check shows the empty-name message.
		if (!keepValue)
			setValue("");
		return showDialog();
	}

	/**
	 * Shows the dialog for the variable now called name; keeping that name is no clash.
	 */
	public int showDialog(String name) {
		// currentName stays set for later showDialog calls on this dialog.
		currentName = name;
		setValue(name);
		return showDialog();
	}

	/**
	 * Returns VALID, or EMPTY, NO_IDENTIFIER or ALREADY_USED.
	 */
	int checkName(String name) {
		// An empty name is reported before the identifier test.
		if (name.length() == 0)
			return EMPTY;
		// SourceVersion.isKeyword also counts the literals "true", "false" and "null", so these
		// are rejected too.
		if (!SourceVersion.isIdentifier(name) || SourceVersion.isKeyword(name))
			return NO_IDENTIFIER;

		boolean used = false;
		switch (mode) {
		case CLASS_NAME:
			ClassDef cd = cm.getClassDef(name);
			// The class is compared by reference, so keeping the renamed class's own name passes.
			used = cd != null && cd != renamedClass;
			break;
		case METHOD_NAME:
			// Another name may be taken if the method of that name has no signature with the same
			// parameters; the signature then becomes an overload of it.
			if (methodOwner != null && !name.equals(methodName)) {
				// Keeping the method's own name is no clash. Without an owner nothing is checked.
				MethodDef md = methodOwner.getMethodOfCurrClass(name);
				used = md != null && md.containsSignatureWithSameParameters(signature);
			}
			break;
		case VARIABLE_NAME:
			// Without a context, or when the variable keeps its name, any valid identifier passes.
			used = context != null && !name.equals(currentName) && context.isObject(name);
			break;
		}
		return used ? ALREADY_USED : VALID;
	}

	void check() {
		// Runs on every document change, so the message and OK follow each keystroke.
		int r = checkName(tfName.getText());
		lbMessage.setText(r == VALID ? "" : messages[r]);
		btOk.setEnabled(r == VALID);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(ACTION_ENTER)) {
			// doClick does nothing while OK is disabled.
			btOk.doClick();
		} else if (e.getActionCommand().equals(ACTION_OK)) {
			state = APPROVED;
			// dispose ends the modal setVisible, and showDialog returns state.
			dispose();
		} else if (e.getActionCommand().equals(ACTION_CANCEL)) {
			state = CANCEL;
			dispose();
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		check();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		check();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		check();
	}
}
