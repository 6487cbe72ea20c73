/*
 * Editor for a string argument that either takes literal text shown between quote labels or picks
 * a named string object from a combo box. The SWITCH button swaps the text field and the combo box
 * at child index 1 and flips input, which getValue uses to choose between re-quoted text and the
 * selected name. setString and setSelectedObject load a value and click the switch when needed, so
 * the matching mode is shown.
 */
package evnovel.hooplu.edt.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StringInputField extends JComponent implements ActionListener{

	JTextField tfInput;
	JComboBox cbObjectSelection;
	JLabel lbStartStr;
	JLabel lbEndStr;
	JButton btSwitch;
	
	/**
	 * True while the text field is shown, false while the combo box is.
	 */
	boolean input;

	public StringInputField(){
		tfInput=new JTextField();
		cbObjectSelection=new JComboBox();
		lbStartStr=new JLabel("\"");
		lbEndStr=new JLabel("\"");
		btSwitch=new JButton("<>");
		btSwitch.setActionCommand("SWITCH");
		btSwitch.addActionListener(this);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(lbStartStr);
		add(tfInput);
		add(lbEndStr);
		add(Box.createHorizontalStrut(5));
		add(btSwitch);
		add(Box.createHorizontalGlue());
		input=true;
	}
	
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals("SWITCH")){
			if(input){
				// Index 1 is right after the opening quote label; the old child is removed first,
				// so the new one lands in that slot.
				remove(tfInput);
				lbStartStr.setVisible(false);
				lbEndStr.setVisible(false);
				add(cbObjectSelection,1);
			}else{
				remove(cbObjectSelection);
				add(tfInput,1);
				lbStartStr.setVisible(true);
				lbEndStr.setVisible(true);
			}
			validate();
			repaint();
			input=!input;
		}
	}
	
	public void setObjects(String[] objs){
		cbObjectSelection.removeAllItems();
		for(int i=0; i<objs.length; i++){
			cbObjectSelection.addItem(objs[i]);
		}
	}
	
	public void setString(String v){
		// Only fully quoted values are taken, e.g. "ab" with its quotes puts ab in the field; any
		// other value is ignored.
		if(v!=null&&v.startsWith("\"")&&v.endsWith("\"")){
			tfInput.setText(v.substring(1,v.length()-1));
			if(!input){
				btSwitch.doClick();
			}
		}
	}
	
	public String getValue(){
		String r;
		if(input){
			// The text is wrapped in quotes again, so a value loaded through setString comes back
			// as it was given.
			r="\""+tfInput.getText()+"\"";
		}else{
			r=(String)cbObjectSelection.getSelectedItem();
		}
		return r;
	}
	
	public void setSelectedObject(String obj){
		// A null name leaves both the selection and the mode unchanged.
		if(obj!=null){
			cbObjectSelection.setSelectedItem(obj);
			if(input){
				btSwitch.doClick();
			}
		}
	}
}
