package evnovel.hooplu.editor.elements;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Closing row of a class view: the brace "}" that ends the class, at the left, on the background
 * colour set on this row.
 */
@SuppressWarnings("serial")
public class ClassFoot extends JComponent {

	JLabel lbBlockEnd;

	public ClassFoot() {
		lbBlockEnd = new JLabel("}");
		lbBlockEnd.setForeground(ColorTable.getStdColorTable().getSignColor());

		GridBagLayout l = new GridBagLayout();
		setLayout(l);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// One cell spanning the whole row with all the weight; fill NONE and anchor WEST keep the
		// brace at its natural size on the left.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// The constraints are set on the layout directly; add() without constraints leaves them in
		// place.
		l.addLayoutComponent(lbBlockEnd, c);
		add(lbBlockEnd);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// JComponent does not paint its background, so the clip rect is filled by hand.
		if (getBackground() != null) {
			g.setColor(getBackground());
			g.fillRect(g.getClipBounds().x, g.getClipBounds().y, g.getClipBounds().width, g.getClipBounds().height);
		}
		super.paintComponent(g);
	}
}
