package bralabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of stage objects: finding images in an image archive, collision, moving along the
 * rotation and switching sprites.
 */
public class StageObjectTest {

	/** A loader over an image archive like the runner's: bilder/a.png is 4x4, bilder/b.png 8x2. */
	static URLClassLoader archive;

	/**
	 * The thread's loader before each test, put back afterwards.
	 */
	private ClassLoader saved;

	@BeforeClass
	public static void makeArchive() throws IOException {
		// Made once for all tests; the zip is deleted when the JVM exits.
		archive = archiveLoader("bilder/a.png", 4, 4, "bilder/b.png", 8, 2);
	}

	/**
	 * Writes a temporary zip holding a PNG per name, of the given width and height (name, w, h,
	 * name, w, h, ...), and returns a class loader over it.
	 */
	static URLClassLoader archiveLoader(Object... entries) throws IOException {
		File zip = File.createTempFile("images", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Three values per entry: name, width, height.
			for (int i = 0; i < entries.length; i += 3) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				// ImageIO.write does not close the stream, so the next entry can follow in the
				// same zip.
				ImageIO.write(new BufferedImage((Integer) entries[i + 1], (Integer) entries[i + 2],
						BufferedImage.TYPE_INT_ARGB), "png", out);
				out.closeEntry();
			}
		}
		// The parent is the tests' own loader, so classes load as usual and the zip only adds
		// resources.
		return new URLClassLoader(new URL[] { zip.toURI().toURL() }, StageObjectTest.class.getClassLoader());
	}

	@Before
	public void useArchive() {
		saved = Thread.currentThread().getContextClassLoader();
		// StaticToolbox finds images through the context class loader, as the first test shows.
		Thread.currentThread().setContextClassLoader(archive);
	}

	@After
	public void restoreLoader() {
		Thread.currentThread().setContextClassLoader(saved);
	}

	@Test
	public void archiveEntriesAreFoundThroughTheContextClassLoader() {
		BufferedImage image = StaticToolbox.loadImage(StaticToolbox.getURL("bilder/b.png"));
		assertEquals(8, image.getWidth());
		assertEquals(2, image.getHeight());
		assertNull(StaticToolbox.getURL("bilder/none.png"));
		assertNull(StaticToolbox.loadImage(null));

		// With the old loader back the same name is not found, so the lookup goes through the
		// context loader alone.
		Thread.currentThread().setContextClassLoader(saved);
		assertNull(StaticToolbox.getURL("bilder/b.png"));
	}

	@Test
	public void collisionIsTheOverlapOfTheTurnedImageAreas() {
		StageObject a = new StageObject("a", 10, 10, "bilder/a.png", 1);
		// Four pixels wide at x 10 and 13, the two areas overlap by one pixel.
		StageObject b = new StageObject("b", 13, 10, "bilder/a.png", 1);
		assertTrue(a.checkCollision(b));
		assertTrue(b.checkCollision(a));

		// At 14 the edges only touch, which is no collision.
		b.moveToPosition(14, 10);
		assertFalse(a.checkCollision(b));
		// Turned 45 degrees, a corner lies 4·√2/2 ≈ 2.83 from the centre instead of 2, so a
		// reaches into b again.
		a.setRotation(45);
		assertTrue(a.checkCollision(b));

		// A hidden object collides with nothing, whichever side asks.
		a.hide();
		assertFalse(a.checkCollision(b));
		assertFalse(b.checkCollision(a));
	}

	@Test
	public void moveForwardFollowsTheRotationClockwiseFromRight() {
		StageObject o = new StageObject(100, 100, 1);
		// 60 degrees: x grows by 10·cos 60 = 5 and y by 10·sin 60 ≈ 8.66; y grows downward on
		// screen.
		o.setRotation(60);
		o.moveForward(10);
		assertEquals(105, o.getX(), 1e-9);
		assertEquals(100 + 10 * Math.sqrt(3) / 2, o.getY(), 1e-9);

		// 60 - 150 = -90 degrees: cos is 0 and sin is -1, so only y shrinks by 4.
		o.rotateLeft(150);
		o.moveForward(4);
		assertEquals(105, o.getX(), 1e-9);
		assertEquals(100 + 10 * Math.sqrt(3) / 2 - 4, o.getY(), 1e-9);
	}

	@Test
	public void spritesSwitchByNameAndIndex() {
		StageObject o = new StageObject("o", 0, 0, "bilder/a.png", 1);
		o.addSprite("wide", "bilder/b.png");
		// addSprite does not switch; the first sprite stays.
		assertEquals(4, width(o));

		o.setSprite("wide");
		assertEquals(8, width(o));
		// An unknown name keeps the current sprite.
		o.setSprite("unknown");
		assertEquals(8, width(o));
		o.setSprite(0);
		assertEquals(4, width(o));
		// Index 2 is out of range with two sprites and keeps sprite 0.
		o.setSprite(2);
		assertEquals(4, width(o));
		// nextSprite wraps: 0 to 1, then 1 back to 0.
		o.nextSprite();
		assertEquals(8, width(o));
		o.nextSprite();
		assertEquals(4, width(o));
	}

	/** Width of the object's collision area, that is of its current sprite when not turned. */
	private static int width(StageObject o) {
		// Rounded, because the area is double geometry.
		return (int) Math.round(o.area().getBounds2D().getWidth());
	}
}
