/*
 * Holds an integer as text. On gaining focus it remembers the parsed value, and on losing focus it
 * restores that value if the text no longer parses.
 */
package evnovel.hooplu.edt.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class IntegerField extends JTextField implements FocusListener {
  
  int currVal;
  
  public IntegerField() {
    super("0");
    addFocusListener(this);
  }
  
  public IntegerField(int n) {
    super(""+n);
    addFocusListener(this);
  }
  
  public IntegerField(int n, int columns) {
    super(""+n, columns);
    addFocusListener(this);
  }
  
  /*
   * FocusListener
   */
  public void focusGained(FocusEvent e) {
    currVal = Integer.parseInt(getText());
  }
  
  public void focusLost(FocusEvent e) {
    try {
      Integer.parseInt(getText());
    }
    catch (NumberFormatException ex) {
      setText(""+currVal);
    }
  }
  
  public int getValue() {
    return Integer.parseInt(getText());
  }
}
