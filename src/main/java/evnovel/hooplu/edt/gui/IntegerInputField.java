/*
 * Takes an argument either as a typed integer or as a choice of object name. The "<>" button swaps
 * which of the two components sits at index 0 and flips input. The setters click that same button,
 * so the view and the flag change together. Each getter returns 0 or null for the mode that is not
 * shown.
 */
package evnovel.hooplu.edt.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class IntegerInputField extends JComponent implements ActionListener {

  IntegerField tfInput;
  JComboBox cbObjectSelection;
  JButton btSwitch;
  
  /**
   * True while the integer field is shown, false while the object list is shown.
   */
  boolean input;
  
  
  public IntegerInputField() {
    tfInput = new IntegerField();
    cbObjectSelection = new JComboBox();
    btSwitch = new JButton("<>");
    btSwitch.setActionCommand("SWITCH");
    btSwitch.addActionListener(this);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(tfInput);
    add(Box.createHorizontalStrut(5));
    add(btSwitch);
    add(Box.createHorizontalGlue());
    input = true;
  }
  
  /*
   * ActionListener
   */
  public void actionPerformed(ActionEvent e) {

    if (e.getActionCommand().equals("SWITCH")) {
      if (input) {
        remove(tfInput);
        add(cbObjectSelection, 0);
      }
      else {
        remove(cbObjectSelection);
        add(tfInput, 0);
      }
      // Revalidates and repaints because a child component was replaced.
      validate();
      repaint();
      input = !input;
    }
  }
  
  public void setObjects(String[] objs) {
    cbObjectSelection.removeAllItems();
    for (int i=0; i<objs.length; i++)
      cbObjectSelection.addItem(objs[i]);
  }
  
  public void setValue(int v) {
    tfInput.setText(""+v);
    // When the object list is shown, a click switches back to show the new number.
    if (!input)
      btSwitch.doClick();
  }
  
  public boolean intOrObj() {
    return input;
  }
  
  /**
   * Returns 0 when the object list is shown instead of the number.
   */
  public int getValue() {
    int r = 0;
    if (input) {
      r = Integer.parseInt(tfInput.getText());
    }
    return r;
  }
  
  public String getSelectedObject() {
    String r = null;
    if (!input) {
      r = (String)cbObjectSelection.getSelectedItem();
    }
    
    return r;
  }
  
  /**
   * A null object leaves the current mode and selection unchanged.
   */
  public void setValue(String obj) {
    if (obj != null) {
      cbObjectSelection.setSelectedItem(obj);
      if (input)
        btSwitch.doClick();
    }
  }
}
