package evnovel.hooplu.editor.elements.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Icon that marks a locked class, method or variable, 16x16.
 * Placeholder for missing art: a blank, fully transparent image of that size.
 */
public class IconLocked {

	public static final Image Locked16x16Image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
