/*
 * Offers an integer either as typed text or as a name picked from a combo box, with a "<>" button
 * flipping a CardLayout between the two. The input flag tracks the visible card, and every mode
 * change goes through btSwitch.doClick so that actionPerformed keeps flag and card in step. Edits
 * in the IntegerField are relayed to integer listeners and combo selections to object-selection
 * listeners.
 */
package evnovel.hooplu.editor.elements;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class IntegerInputField extends JComponent implements ActionListener, ItemListener,
IntegerValueChangedListener{

	static final String SELECTION_PANEL = "SELECTION_PANEL";
	static final String INPUT_PANEL = "INPUT_PANEL";
	
	IntegerField tfInput;
	JComboBox cbObjectSelection;
	JButton btSwitch;
	
	boolean input;
	
	Container inputPanel;
	Container selectionPanel;
	Container owner = null;
	Container ctrPanel;
	CardLayout l;
	
	Vector<IntegerValueChangedListener> ivcListeners = new Vector<IntegerValueChangedListener>();
	Vector<ObjectSelctionChangedListener> oscListeners = new Vector<ObjectSelctionChangedListener>();
	
	public IntegerInputField(){
		super();
		
		tfInput = new IntegerField();
		cbObjectSelection = new JComboBox();
		btSwitch = new JButton("<>");
		
		tfInput.addIntegerValueChangedListener(this);
		cbObjectSelection.addItemListener(this);
		btSwitch.setActionCommand(SWITCH);
		btSwitch.addActionListener(this);
		// Stays disabled until setObjects or addObject supplies an entry, so only literal mode is
		// reachable at first.
		btSwitch.setEnabled(false);
		
		inputPanel = new Container();
		inputPanel.setLayout(new BorderLayout());
		inputPanel.add(tfInput, BorderLayout.CENTER);
		
		selectionPanel = new Container();
		selectionPanel.setLayout(new BorderLayout());
		selectionPanel.add(cbObjectSelection, BorderLayout.CENTER);
		
		ctrPanel = new Container();
		l = new CardLayout();
		ctrPanel.setLayout(l);
		ctrPanel.add(inputPanel, INPUT_PANEL);
		ctrPanel.add(selectionPanel, SELECTION_PANEL);
		
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.add(ctrPanel);
		this.add(Box.createHorizontalStrut(5));
		this.add(btSwitch);
		this.add(Box.createHorizontalGlue());
		
		input = true;
	}
	
	/**
	 * The listener lists are guarded by this object's lock, the same lock the notify methods hold
	 * while iterating.
	 */
	public synchronized void addIntegerValueChanegedListener(IntegerValueChangedListener l){
		if(l != null)
			ivcListeners.add(l);
	}
	
	public synchronized void removeIntegerValueChanegedListener(IntegerValueChangedListener l){
		if(l != null)
			ivcListeners.remove(l);
	}
	
	public synchronized void addObjectSelectionChanegedListener(ObjectSelctionChangedListener l){
		if(l != null)
			oscListeners.add(l);
	}
	
	public synchronized void romoveObjectSelectionChanegedListener(ObjectSelctionChangedListener l){
		if(l != null)
			oscListeners.remove(l);
	}
	
	public void setOwner(Container o){
		owner = o;
	}
	
	static final String SWITCH = "SWITCH";
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals(SWITCH)){
			input = !input;
			if(input){
				l.show(ctrPanel, INPUT_PANEL);
			}
			else{
				l.show(ctrPanel, SELECTION_PANEL);
			}
			// The swapped card can change this component's preferred size, so the nearest known
			// container is revalidated: the owner from setOwner, else the parent, else this
			// component.
			if(owner != null){
				owner.validate();
				owner.repaint();
			}
			else if(this.getParent() != null){
				this.getParent().validate();
				this.getParent().repaint();
			}
			else{
				this.validate();
				this.repaint();
			}
		}
	}
	
	public void setObjects(String[] objs){
		cbObjectSelection.removeAllItems();
		for(int i = 0; i < objs.length; i++){
			cbObjectSelection.addItem(objs[i]);
		}
		if(objs.length > 0){
			btSwitch.setEnabled(true);
		}
		else{
			// The switch back to literal mode has to come before the button is disabled, because a
			// disabled Swing button ignores doClick.
			if(!input)
				btSwitch.doClick();
			btSwitch.setEnabled(false);
		}
	}
	
	public void removeAll(){
		cbObjectSelection.removeAllItems();
		if(!input)
			btSwitch.doClick();
		btSwitch.setEnabled(false);
	}
	
	public void addObject(String obj){
		cbObjectSelection.addItem(obj);
		btSwitch.setEnabled(true);
	}
	
	public void setValue(int v){
		tfInput.setText(""+v);
		if(!input)
			btSwitch.doClick();
	}
	
	public boolean intOrObj(){
		return input;
	}
	
	/**
	 * Returns 0 in object mode, just as getSelectedObject returns null in literal mode, so callers
	 * test intOrObj (true for literal) first.
	 */
	public int getValue(){
		int r = 0;
		if(input){
			r = Integer.parseInt(tfInput.getText());
		}
		return r;
	}
	
	public String getSelectedObject(){
		String r = null;
		if(!input){
			r = (String)cbObjectSelection.getSelectedItem();
		}
		return r;
	}
	
	/**
	 * A null name is ignored; with no objects loaded the button is disabled, doClick does nothing
	 * and the field stays in literal mode.
	 */
	public void setValue(String obj){
		if(obj != null){
			this.cbObjectSelection.setSelectedItem(obj);
			if(input)
				btSwitch.doClick();
		}
	}
	
	synchronized void notifyIVCListeners(IntegerValueChangeEvent evt){
		for(int i = 0; i < ivcListeners.size(); i++){
			ivcListeners.elementAt(i).integerValueChanged(evt);
		}
	}
	
	synchronized void notifyOSCListeners(ObjectSelectionChangedEvent evt){
		for(int i = 0; i < oscListeners.size(); i++){
			oscListeners.elementAt(i).objectSelectionChanged(evt);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Reads the combo's current selection rather than the event's item; a null selection, as
		// after removeAllItems, sends nothing, and the event source is the combo box.
		Object item = cbObjectSelection.getSelectedItem();
		if(item != null){
			notifyOSCListeners(new ObjectSelectionChangedEvent(cbObjectSelection, item.toString()));
		}
	}

	/**
	 * Relays the IntegerField's event unchanged, so its source is the inner field.
	 */
	@Override
	public void integerValueChanged(IntegerValueChangeEvent evt) {
		notifyIVCListeners(evt);
	}
}
