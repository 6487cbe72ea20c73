package evnovel.hooplu.editor.elements;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JTextField;

/**
 * Text field that holds an integer, falls back to its last good value on invalid input, and
 * notifies listeners when the value changes.
 */
public class IntegerField extends JTextField implements FocusListener {
	
	int currVal;
	Vector<IntegerValueChangedListener> ls;
	
	public IntegerField(){
		super("0");
		addFocusListener(this);
		ls = new Vector<IntegerValueChangedListener>();
	}
	
	public IntegerField(int n){
		super(""+n);
		addFocusListener(this);
		ls = new Vector<IntegerValueChangedListener>();
	}
	
	public IntegerField(int n, int columns){
		super(""+n, columns);
		addFocusListener(this);
		ls = new Vector<IntegerValueChangedListener>();
	}
	
	public synchronized void addIntegerValueChangedListener(IntegerValueChangedListener l){
		if(l != null)
			ls.add(l);
	}
	
	public synchronized void removeIntegerValueChangedListener(IntegerValueChangedListener l){
		if(l != null)
			ls.remove(l);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// The value is sampled when focus is gained, and again by focusLost once an edit is left.
		// Text that is not an integer makes parseInt throw here.
		int v = currVal;
		currVal = Integer.parseInt(getText());
		if(v != currVal){
			// This locks the listener vector, which is the same monitor the Vector's own methods
			// use, so the list cannot change during the loop.
			synchronized(ls){
				IntegerValueChangeEvent evt = new IntegerValueChangeEvent(this, currVal);
				for(int i = 0; i < ls.size(); i++){
					ls.elementAt(i).integerValueChanged(evt);
				}
			}
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		// restore the last known value if the text is not a valid integer
		try{
			Integer.parseInt(getText());
		}
		catch(NumberFormatException e1){
			setText(""+currVal);
		}
		// the edit is taken over and reported as the field is left
		focusGained(e);
	}
	
	/**
	 * Throws NumberFormatException if the text is not currently a valid integer.
	 */
	public int getValue(){
		return Integer.parseInt(getText());
	}
}
