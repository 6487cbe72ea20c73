package evnovel.hooplu.editor.elements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * Layout for the parameter panels of the parameter editor: two columns, a label followed by its
 * input field in each row. The label column gets a fixed share of the inner width, the field
 * column the rest. Rows are no taller than the tallest component, so a panel with few parameters
 * is not stretched to fill a larger card.
 */
@SuppressWarnings("serial")
public class ParameterLayout extends GridLayout {

	/** Share of the inner width (without the gap) given to the label column. */
	float ratio;

	public ParameterLayout(float ratio) {
		// Rows 0 lets the row count follow the component count; gap 5 between the columns, none
		// between rows.
		super(0, 2, 5, 0);
		this.ratio = ratio;
	}

	/**
	 * Ignored, so the layout always keeps two columns and setRows(0) stays allowed.
	 */
	public void setColumns(int cols) {}

	/**
	 * Component 2k goes to the left column of row k, component 2k+1 to the right one.
	 */
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int cc = parent.getComponentCount();
		if (cc == 0) return;
		// Rounded up: 5 components give 3 rows, the last with a label and no field.
		int rows = (cc + 1) / 2;

		int maxHeight = 0;
		for (int i = 0; i < cc; i++)
			maxHeight = Math.max(maxHeight, parent.getComponent(i).getPreferredSize().height);

		Dimension d = parent.getSize();
		// The gap is taken off once, as it lies between the two columns.
		int w = d.width - (insets.left + insets.right) - getHgap();
		// E.g. 100 pixels, no insets, 3 rows and no gap give 33 each, which is then capped at the
		// tallest component, say 24.
		int h = (d.height - (insets.top + insets.bottom) - (rows - 1) * getVgap()) / rows;
		h = Math.min(h, maxHeight);

		// For example a width of 300 and a ratio of 0.3 gives 90 for the labels and 210 for the
		// fields.
		int w1 = Math.round(w * ratio);
		int w2 = w - w1;

		int y = insets.top;
		for (int r = 0; r < rows; r++) {
			parent.getComponent(2 * r).setBounds(insets.left, y, w1, h);
			if (2 * r + 1 < cc)
				parent.getComponent(2 * r + 1).setBounds(insets.left + w1 + getHgap(), y, w2, h);
			y += h + getVgap();
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	/**
	 * The width is chosen so that the widest label fits into its share and the widest field into
	 * the rest.
	 */
	Dimension layoutSize(Container parent, boolean preferred) {
		Insets insets = parent.getInsets();
		int cc = parent.getComponentCount();
		// No components give 0 rows and a size of only the insets and the gap.
		int rows = (cc + 1) / 2;

		int w1 = 0;
		int w2 = 0;
		int h = 0;
		for (int i = 0; i < cc; i++) {
			Component c = parent.getComponent(i);
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			if (i % 2 == 0)
				w1 = Math.max(w1, d.width);
			else
				w2 = Math.max(w2, d.width);
			h = Math.max(h, d.height);
		}

		// The wider demand sets the width: labels 60 and fields 100 with ratio 0.3 give max(200,
		// 142.9) = 200.
		int w = (int)Math.ceil(Math.max(w1 / ratio, w2 / (1 - ratio)));
		return new Dimension(
			insets.left + insets.right + w + getHgap(),
			insets.top + insets.bottom + rows * h + Math.max(0, rows - 1) * getVgap());
	}
}
