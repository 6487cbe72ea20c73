package evnovel.hooplu.editor.elements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * Layout management for components on the class body panel.
 * 
 * The components will be layout in one column from the top to the bottom,
 * each using the full inner width of the parent. When the whole component
 * height is greater than the class body panel size then all components will
 * be shrinked proportionally on the Y axis.
 */

@SuppressWarnings("serial")
public class ClassBodyLayout extends GridLayout{
	
	public ClassBodyLayout(){
		super(0,1);
	}
	
	/**
	 * Ignored, so the layout always stays at one column.
	 */
	public void setColumns(int cols){}
	
	/**
	 * Components are stacked top to bottom at full inner width; if their preferred heights exceed
	 * the space, all are scaled down by the same factor.
	 */
	public void layoutContainer(Container parent){
		Insets insets = parent.getInsets();
		int cc = parent.getComponentCount();
		if(cc == 0) return;

		int maxHeight = 0;
		// calculate maximum height of all components
		for(int i=0;i<cc;i++)
			maxHeight += parent.getComponent(i).getPreferredSize().height;
		
		Dimension d = parent.getSize();
		
		// calculate factor between component height and maximum height
		float f =( (float)(d.height - (insets.top + insets.bottom) - ((cc-1) * getVgap())) / (float)maxHeight);
		
		// Ensure that the factor is not greater than 1
		f = Math.min(f, 1);
		
		int w =  d.width - (insets.left + insets.right);
		int y = insets.top;
		for(int r=0;r<cc;r++){
			Component c = parent.getComponent(r);
			// Rounding each height separately can make the total differ slightly from the space
			// available.
			int h = Math.round(c.getPreferredSize().height * f);
			c.setBounds(insets.left, y, w, h);
			y += h + getVgap();
		}
	}
}
