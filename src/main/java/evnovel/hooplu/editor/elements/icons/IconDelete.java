package evnovel.hooplu.editor.elements.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Icon of the delete buttons on class, method and condition rows and in the variable table, 16x16.
 * Placeholder for missing art: a blank, fully transparent image of that size.
 */
public class IconDelete {

	public static final Image Delete16x16Image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
