/*
 * Lets the user give a string either as literal text typed between two quote labels or as an
 * object name picked from a combo box, with the "<>" button swapping the two editors in place. The
 * input flag records which editor is showing. setString and setSelectedObject force a mode by
 * clicking that button, and getValue reads the visible editor.
 */
package evnovel.hooplu.editor.elements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class StringInputField extends JComponent
        implements ActionListener {

    JTextField tfInput = new JTextField();
    JComboBox cbObjectSelection = new JComboBox();
    JLabel lbStartStr;
    JLabel lbEndStr;

    JButton btSwitch = new JButton("<>");

    /**
     * True while the text field is shown, false while the combo box is shown; after construction
     * only actionPerformed changes it.
     */
    boolean input;

    public StringInputField() {
        lbStartStr = new JLabel("\"");
        lbEndStr = new JLabel("\"");

        btSwitch.setActionCommand("SWITCH");
        btSwitch.addActionListener(this);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(lbStartStr);
        add(tfInput);
        add(lbEndStr);

        add(Box.createHorizontalStrut(5));

        add(btSwitch);
        add(Box.createHorizontalGlue());

        input = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("SWITCH")) {

            if (input) {
                remove(tfInput);
                lbStartStr.setVisible(false);
                lbEndStr.setVisible(false);

                // Index 1 puts the combo box where the text field was, right after the opening
                // quote label.
                add(cbObjectSelection, 1);
            } else {
                remove(cbObjectSelection);
                add(tfInput, 1);
                lbStartStr.setVisible(true);
                lbEndStr.setVisible(true);
            }

            // Needed after adding or removing children so the row is laid out and drawn again.
            validate();
            repaint();

            input = !input;
        }
    }

    public void setObjects(String[] objs) {
        cbObjectSelection.removeAllItems();
        for (int i = 0; i < objs.length; i++) {
            cbObjectSelection.addItem(objs[i]);
        }
    }

    /**
     * Clears only the combo box entries; the child components of this field stay in place.
     */
    @Override
    public void removeAll() {
        cbObjectSelection.removeAllItems();
    }

    public void addObject(String obj) {
        cbObjectSelection.addItem(obj);
    }

    public void setString(String v) {
        if (v != null) {
            // Values without surrounding quotes are ignored and leave text and mode unchanged; for
            // "abc" given with its quotes, the field shows abc.
            if (v.startsWith("\"") && v.endsWith("\"")) {
                tfInput.setText(v.substring(1, v.length()-1));

                if (!input) {
                    btSwitch.doClick();
                }
            }
        }
    }

    public String getValue() {
        String r;

        if (input) {
            r = "\"" + tfInput.getText() + "\"";
        } else {
            // Returns null when the combo box has no entries.
            r = (String) cbObjectSelection.getSelectedItem();
        }

        return r;
    }

    public void setSelectedObject(String obj) {
        if (obj != null) {
            cbObjectSelection.setSelectedItem(obj);

            if (input) {
                btSwitch.doClick();
            }
        }
    }
}
