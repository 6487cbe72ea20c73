package bralabex;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Static helpers for finding and loading the images of a stage: resources are looked up by name on
 * the class path of the current thread, which includes a project's image archive.
 */
public class StaticToolbox {

	private StaticToolbox() {
	}

	/**
	 * Finds a resource by name, for example "ship.png" or "bilder/ship.png", through the current
	 * thread's context class loader (where the runner puts the project's image archives), or through
	 * this class's own loader when the thread has none.
	 *
	 * @param fileName
	 *            resource name, relative to the root of the class path or archive
	 * @return the resource's URL, or null when no such resource exists
	 */
	public static URL getURL(String fileName) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = StaticToolbox.class.getClassLoader();
		}
		// A missing resource gives null, not an exception; loadImage accepts that null.
		URL url = loader.getResource(fileName);
		if (url == null) {
			System.err.println("Resource not found: " + fileName);
		}
		return url;
	}

	/**
	 * Loads an image.
	 *
	 * @param url
	 *            where the image is, may be null
	 * @return the image, or null when the URL is null or no image can be read from it
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null) {
			return null;
		}
		try {
			// ImageIO.read returns null when no reader knows the format, so null also comes back
			// for a readable file that is no image.
			return ImageIO.read(url);
		} catch (IOException e) {
			System.err.println("Image not loaded: " + url + " (" + e.getMessage() + ")");
			return null;
		}
	}
}
