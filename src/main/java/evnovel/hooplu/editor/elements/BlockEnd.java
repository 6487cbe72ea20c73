/*
 * Passive code line showing only a closing brace in the sign colour, left-aligned in the code
 * panel that PassiveCodeLine provides. It passes null to the superclass after currClass.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class BlockEnd extends PassiveCodeLine {

	JLabel lbEnd;
	
	public BlockEnd(InstructionBlock parent, LineIndent li, ClassManager classes, Context context, String currClass, ResourceBundle rb) {
		super(parent, li, classes, context, currClass,null ,rb);
		lbEnd = new JLabel("}");
		lbEnd.setForeground(ColorTable.getStdColorTable().getSignColor());
		
		JPanel code = getCodePanel();

		GridBagLayout l = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		code.setLayout(l);
		
		// A single full-weight cell anchored west keeps the brace at the left however wide the
		// line grows.
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 1.0;	
		l.addLayoutComponent(lbEnd, c);
		code.add(lbEnd);		
	}

}
