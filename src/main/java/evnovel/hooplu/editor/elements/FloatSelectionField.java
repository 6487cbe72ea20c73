package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.LiteralPool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets a value be entered either as a literal floating point number or by picking an object of
 * type Float, with a button to switch between the two cards.
 */
@SuppressWarnings("serial")
public class FloatSelectionField extends JComponent implements ActionListener {
	static final String OBJECT_SELECTION = "OBJECT_SELECTION";
	static final String LITERAL_INPUT = "LITERAL_INPUT";
	static final String SWITCH = "SWITCH";

	ObjectSelectionField osfObjects;
	JTextField tfInput;
	JButton btSwitch;
	JPanel pSelection;
	CardLayout l;

	Context context;
	LiteralPool lp;

	boolean input;

	Counter line;

	public FloatSelectionField(Context context, LiteralPool lp) {
		super();
		this.context = context;
		this.lp = lp;
		// Every literal this field registers is added with this one counter.
		line = new Counter();

		osfObjects = new ObjectSelectionField(context, lp);
		osfObjects.addAdditionalSubclasses(true);
		osfObjects.setOwner(this);
		tfInput = new JTextField("0.0");

		pSelection = new JPanel();
		l = new CardLayout();
		pSelection.setLayout(l);
		pSelection.add(osfObjects, OBJECT_SELECTION);
		pSelection.add(tfInput, LITERAL_INPUT);

		btSwitch = new JButton("<>");

		this.setLayout(new BorderLayout());
		add(pSelection, BorderLayout.CENTER);
		add(btSwitch, BorderLayout.EAST);

		btSwitch.setActionCommand(SWITCH);
		btSwitch.addActionListener(this);

		// The list is filled and its first entry selected so that switching to objects shows a
		// selection; the field starts on the literal card with "0.0".
		refreshItems();
		this.osfObjects.selectFirstEntry();
		this.input = true;
		l.show(pSelection, LITERAL_INPUT);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(SWITCH)) {
			// The flag and the shown card always change together; getValue reads the flag.
			input = !input;
			l.show(pSelection, input ? LITERAL_INPUT : OBJECT_SELECTION);
		}
	}

	public void refreshItems() {
		osfObjects.setItems("Float");
	}

	/**
	 * A value the literal pool recognises is shown as a literal; any other string is taken as an
	 * object name.
	 */
	public void setValue(String val) {
		if (lp.isLiteral(val)) {
			// The text field shows the pool's text for the key, not the key itself.
			tfInput.setText(lp.getLiteral(val));
			this.input = true;
		} else {
			this.osfObjects.setSelectedObject(val);
			this.input = false;
		}
		l.show(pSelection, this.input ? LITERAL_INPUT : OBJECT_SELECTION);
	}

	/**
	 * In literal mode the typed number is registered in the literal pool and the pool's key is
	 * returned; otherwise the name of the selected object is returned. Text that is not a number
	 * throws NumberFormatException, as in IntSelectionField.
	 */
	public String getValue() {
		String val = null;
		if (input) {
			try {
				// On an ExecutionException from the pool the trace is printed and null is
				// returned.
				val = lp.addLiteral(toLiteral(tfInput.getText()), line);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			val = osfObjects.getSelectedObject();
		}
		return val;
	}

	/**
	 * The literal pool takes text as a Float only if it has a decimal point and no exponent, and
	 * takes "3" as an Integer, so the number is written out in plain notation with at least one
	 * decimal place: "3" gives "3.0", "1e10" gives "10000000000.0".
	 */
	static String toLiteral(String text) {
		// "NaN" and "Infinity" parse here, but BigDecimal.valueOf rejects them with
		// NumberFormatException.
		double d = Double.parseDouble(text.trim());
		// valueOf goes through Double.toString, so 0.1 gives "0.1" rather than its binary
		// expansion; stripping turns "2.50" into "2.5" and "1.0E10" into 1E+10, written plainly as
		// "10000000000".
		String s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		// Whole numbers, including 0 and -0.0, have no point after stripping; "0" becomes "0.0".
		if (s.indexOf('.') < 0)
			s += ".0";
		return s;
	}
}
