/*
 * Input widget for a Boolean operand whose card layout switches, through the <> button, between a
 * TRUE/FALSE combo box and an object chooser limited to Boolean items. setValue picks the card by
 * whether the literal pool recognises the string. getValue then returns either the result of
 * registering the chosen literal in the pool or the chooser's selected string.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BoolSelectionField extends JComponent 
							implements ActionListener{
	static final String OBJECT_SELECTION = "OBJECT_SELECTION";
	static final String LITERAL_INPUT = "LITERAL_INPUT";
	static final String SWITCH = "SWITCH";
	
	ObjectSelectionField osfObjects;
	JComboBox<String> cbLiterals;
	JButton btSwitch;
	JPanel pSelection;
	CardLayout l;
	Context context;
	LiteralPool lp;
	boolean input;
	Counter line;
	
	public BoolSelectionField(Context context, LiteralPool lp){
		this.context = context; 
		this.lp = lp;
		line = new Counter();		
		
		osfObjects = new ObjectSelectionField(context, lp);
		osfObjects.addAdditionalSubclasses(true);

		cbLiterals = new JComboBox<String>(new String[]{"TRUE","FALSE"});
				
		// Inside the constructor the field has not yet been added to a container, so getParent is
		// null and the chooser's owner becomes this field.
		if(getParent() != null)
			osfObjects.setOwner(getParent());
		else
			osfObjects.setOwner(this);
		
		pSelection = new JPanel();
		l = new CardLayout();
		pSelection.setLayout(l);
		pSelection.add(osfObjects,OBJECT_SELECTION);
		pSelection.add(cbLiterals,LITERAL_INPUT);		
		
		btSwitch = new JButton("<>");
		
		setLayout(new BorderLayout());
		add(pSelection,BorderLayout.CENTER);
		add(btSwitch,BorderLayout.EAST);		
		
		btSwitch.setActionCommand(SWITCH);
		btSwitch.addActionListener(this);
		
		// add selection objects
		refreshItems();
		// Starts on the literal card with the combo box's first item selected, so getValue on a
		// fresh field registers TRUE in the pool.
		input = true;
		l.show(pSelection,LITERAL_INPUT);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals(SWITCH)){
			// input true means the literal card is shown; here, in the constructor and in setValue
			// the flag and the visible card are set together.
			input = !input;
			l.show(pSelection,input ? LITERAL_INPUT : OBJECT_SELECTION);
		}			
	}
	
	public void refreshItems(){
		osfObjects.setItems("Boolean");
	}
	public void setValue(String val){
		// A string the pool knows as a literal selects that literal's text in the combo box;
		// anything else is handed to the chooser as an object.
		if(lp.isLiteral(val)){
			cbLiterals.setSelectedItem(lp.getLiteral(val));
			input = true;
		}else{
			osfObjects.setSelectedObject(val);
			input = false;
		}
		l.show(pSelection, input ? LITERAL_INPUT : OBJECT_SELECTION);	
	}
	public String getValue(){
		String val = null;
		if(input){
			try {
				// Returns whatever addLiteral gives back; on ExecutionException the trace is
				// printed and null is returned.
				val = lp.addLiteral(cbLiterals.getSelectedItem().toString(), line);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}else
			val = osfObjects.getSelectedObject();		
		return val;
	}
}
