package evnovel.hooplu.editor.elements.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Icon that marks a method overriding a method of a superclass, 16x16.
 * Placeholder for missing art: a blank, fully transparent image of that size.
 */
public class IconInherits {

	public static final Image Inherits16x16Image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
}
