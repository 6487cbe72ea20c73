package bralabex;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Bounded image cache that evicts the entry with the lowest use count; with maxSize below 1, the
 * cache still holds one entry.
 */
public class ImageCache {

	/**
	 * A hit resets an entry's counter to this value. Every lookup decrements all counters, so the
	 * least recently hit entry ends up with the lowest count.
	 */
	static final int START_COUNTER = Integer.MAX_VALUE - 1;

	Hashtable<String, BufferedImage> cache;
	Hashtable<String, Integer> useCounter;
	int maxSize;

	/**
	 * Constructor of cache
	 *
	 * @param maxSize
	 *            the size of cache
	 */
	public ImageCache(int maxSize) {
		this.maxSize = Math.max(1, maxSize);
		cache = new Hashtable<>();
		useCounter = new Hashtable<>();
	}

	/**
	 * Function looks into the cache about the needed file. If the file is found, the
	 * image is returned. If no file is found, the file is loaded and, if the cache is
	 * full, the least used image is dropped.
	 * 
	 * @param fileName
	 *            name of image file
	 * @return image file
	 */
	public BufferedImage getImage(String fileName) {

		// Every call decrements all counters, even on a hit, and records the lowest-counted key as
		// the eviction candidate.
		int min = Integer.MAX_VALUE;
		String cacheSlotIndex = "";
		Enumeration<String> en = useCounter.keys();
		while (en.hasMoreElements()) {
			String imageName = en.nextElement();
			int count = useCounter.get(imageName).intValue();
			count--;
			useCounter.put(imageName, new Integer(count));
			if (count < min) {
				min = count;
				cacheSlotIndex = imageName;
			}
		}

		BufferedImage image = cache.get(fileName);
		if (image != null) {
			useCounter.put(fileName, new Integer((new Integer(START_COUNTER)).intValue()));
		} else {
			// Debugausgabe
			System.out.println("LOAD IMAGE: " + fileName);
			image = StaticToolbox.loadImage(StaticToolbox.getURL(fileName));
			System.out.println("LOAD IMAGE: " + fileName + " done.");
			if (image != null) {
				// Eviction happens only when the new image has loaded successfully and the cache
				// is full. If the cache was empty, cacheSlotIndex is "" and removing it does
				// nothing.
				if (maxSize <= cache.size()) {
					cache.remove(cacheSlotIndex);
					useCounter.remove(cacheSlotIndex);
				}
				// A failed load returns null and nothing is cached, so the next call retries the
				// load.
				cache.put(fileName, image);
				useCounter.put(fileName, new Integer(START_COUNTER));
			}
		}
		return image;
	}

}
