package evnovel.hooplu.editor;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The application icon (32x32) of the editor, the VM window and the editor's dialogs.
 * Placeholder for missing art: a blank, fully transparent image of that size.
 */
public class HoopluIcon {

	/**
	 * A new ARGB image has every pixel at alpha 0, so the icon shows nothing.
	 */
	public static final Image OOP_Icon_32x32PNG = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
}
