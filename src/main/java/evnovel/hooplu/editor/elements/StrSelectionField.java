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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * StrSelectionField is an JComponent to select an String object or enter a
 * new String as a literal.
 */
public class StrSelectionField extends JComponent
        implements ActionListener {

    static final String OBJECT_SELECTION = "OBJECT_SELECTION";
    static final String LITERAL_INPUT = "LITERAL_INPUT";

    static final String SWITCH = "SWITCH";

    ObjectSelectionField osfObjects;

    JLabel lbRL;
    JTextField tfInput;
    JLabel lbLL;

    JButton btSwitch;

    JPanel pSelection;

    CardLayout l;

    Context context;
    LiteralPool lp;

    boolean input;

    Counter line;

    /**
     * Constructs a new StrSelectionField, shows the objects of the class
     * "String" and all classes and objects inherited from the "String" class.
     * 
     * @param context The context to resolve objects in.
     * @param lp   The LiteralPool to add new String literals.
     */
    public StrSelectionField(Context context, LiteralPool lp) {
        this.context = context;
        this.lp = lp;

        line = new Counter();

        osfObjects = new ObjectSelectionField(context, lp);
        osfObjects.addAdditionalSubclasses(true);

        tfInput = new JTextField();
        lbLL = new JLabel("\"");
        lbRL = new JLabel("\"");

        // At construction the component has no parent yet, so this check always takes the else
        // branch and the field itself becomes the owner.
        if (getParent() != null) {
            osfObjects.setOwner(getParent());
        } else {
            osfObjects.setOwner(this);
        }

        pSelection = new JPanel();

        l = new CardLayout();
        pSelection.setLayout(l);

        JPanel p = new JPanel(new BorderLayout());

        p.add(lbLL, BorderLayout.WEST);
        p.add(tfInput, BorderLayout.CENTER);
        p.add(lbRL, BorderLayout.EAST);

        pSelection.add(osfObjects, OBJECT_SELECTION);
        pSelection.add(p, LITERAL_INPUT);

        btSwitch = new JButton("<>");

        setLayout(new BorderLayout());

        add(pSelection, BorderLayout.CENTER);
        add(btSwitch, BorderLayout.EAST);

        btSwitch.setActionCommand(SWITCH);
        btSwitch.addActionListener(this);

        // The object list is filled once here; it is not refreshed again unless refreshItems is
        // called.
        refreshItems();

        // A new field starts in literal input mode, so the flag and the shown card must agree with
        // LITERAL_INPUT.
        input = true;
        l.show(pSelection, LITERAL_INPUT);
    }

    /**
     * This method is used by the JButton to switch between string input
     * or object selection field.
     * 
     * @param e The originating event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(SWITCH)) {
            // The flag and the visible card are flipped together; anything that changes one must
            // also show the matching card.
            input = !input;

            l.show(pSelection, input ? LITERAL_INPUT : OBJECT_SELECTION);
        }
    }

    /**
     * Refreshes the String compatible objects in the ObjectSelection component.
     */
    public void refreshItems() {
        // Lists objects of class "String" and of its subclasses, because
        // addAdditionalSubclasses(true) is set in the constructor.
        osfObjects.setItems("String");
    }

    /**
     * This method sets the value to write as a String literal to the LiteralPool
     * or selects a String object in the selectable String objects.
     * 
     * @param val The String literal in the LiteralPool or a String object.
     */
    public void setValue(String val) {
        // The pool stores literals with their surrounding quotes, so substring drops the first and
        // last character to show only the text.
        if (lp.isLiteral(val)) {
            String t = lp.getLiteral(val);
            tfInput.setText(t.substring(1, t.length()-1));
            input = true;
        } else {
            osfObjects.setSelectedObject(val);
            input = false;
        }

        l.show(pSelection, input ? LITERAL_INPUT : OBJECT_SELECTION);
    }

    /**
     * This method returns a string containing the value resulted by the 
     * component. If the component is in string literal input mode, this method
     * generates a ID for the value by adding it in the LiteralPool and returns
     * this literal value ID.
     * <BR>
     * If the component is in Object selection mode, this method returns the name
     * of the object.
     * 
     * @return The String literal ID or the String object name.
     */
    public String getValue() {
        String val = null;

        if (input) {
            try {
                // Every call adds the current text to the pool again, wrapped in quotes, and
                // returns the id from addLiteral. If addLiteral fails, the trace is printed and
                // null is returned.
                val = lp.addLiteral("\"" + tfInput.getText() + "\"", line);
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            // In object selection mode this returns the selected object's name, not a literal id.
            val = osfObjects.getSelectedObject();
        }

        return val;
    }
}
