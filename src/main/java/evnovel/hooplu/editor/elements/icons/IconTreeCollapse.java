package evnovel.hooplu.editor.elements.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * "Collapse" picture of the toggle on a method header that shows or hides the method body, 16x16.
 * Placeholder for missing art: a blank, fully transparent image of that size.
 */
public class IconTreeCollapse {

	public static final Image TreeCollapse16x16Image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
