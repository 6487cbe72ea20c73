/*
 * Lets the user give an integer either as typed literal text or as a chosen Integer object, with a
 * "<>" button flipping a CardLayout between the two. The input flag records which card is visible,
 * and actionPerformed, setValue and getValue each set or read it together with the card. Values
 * pass in and out as strings: a literal-pool key in literal mode, an object name otherwise.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.LiteralPool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class IntSelectionField extends JComponent implements ActionListener {
	static final String OBJECT_SELECTION = "OBJECT_SELECTION";
	static final String LITERAL_INPUT = "LITERAL_INPUT";
	static final String SWITCH = "SWITCH";

	ObjectSelectionField osfObjects;
	IntegerField ifInput;
	JButton btSwitch;
	JPanel pSelection;
	CardLayout l;

	Context context;
	LiteralPool lp;

	boolean input;

	Counter line;

	public IntSelectionField(Context context, LiteralPool lp) {
		super();
		this.context = context;
		this.lp = lp;
		line = new Counter();
		
		osfObjects = new ObjectSelectionField(context, lp);
		osfObjects.addAdditionalSubclasses(true);
		ifInput = new IntegerField();

		if (this.getParent() != null)
			osfObjects.setOwner(this.getParent());
		else
			osfObjects.setOwner(this);

		pSelection = new JPanel();
		l = new CardLayout();
		pSelection.setLayout(l);
		pSelection.add(osfObjects, OBJECT_SELECTION);
		pSelection.add(ifInput, LITERAL_INPUT);

		btSwitch = new JButton("<>");

		this.setLayout(new BorderLayout());
		add(pSelection, BorderLayout.CENTER);
		add(btSwitch, BorderLayout.EAST);

		btSwitch.setActionCommand(SWITCH);
		btSwitch.addActionListener(this);

		// The object list is filled and its first entry selected before the field opens in literal
		// mode, so switching to object mode shows a selection when the list has one.
		refreshItems();
		this.osfObjects.selectFirstEntry();
		this.input = true;
		l.show(pSelection, LITERAL_INPUT);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(SWITCH)) {
			input = !input;
			l.show(pSelection, input ? LITERAL_INPUT : OBJECT_SELECTION);
		}
	}

	public void refreshItems() {
		osfObjects.setItems("Integer");
	}

	public void setValue(String val) {
		// A string the pool knows as a literal is shown as its literal text; any other string is
		// taken as an object name and selected in object mode.
		if (lp.isLiteral(val)) {
			ifInput.setText(lp.getLiteral(val));
			this.input = true;
		} else {
			this.osfObjects.setSelectedObject(val);
			this.input = false;
		}
		l.show(pSelection, this.input ? LITERAL_INPUT : OBJECT_SELECTION);
	}

	public String getValue() {
		String val = null;
		if (input) {
			try {
				// The result is the key the pool returns for the typed number, not the number
				// itself; if the pool throws ExecutionException the trace is printed and null is
				// returned.
				val = lp.addLiteral("" + ifInput.getValue(), line);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			val = osfObjects.getSelectedObject();
		}
		return val;
	}
}
