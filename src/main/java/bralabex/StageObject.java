package bralabex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * An object on a {@link Stage}: an image (one of its named sprites) and/or a line of text, drawn
 * centred on its position, turned by its rotation and enlarged by its scale factor.
 * <p>
 * The position (x, y) is the centre of the object in stage pixels, with y growing downwards. The
 * rotation is in degrees, clockwise, 0 facing right, so {@link #moveForward(double)} at 0 moves
 * right and at 90 moves down. The scale factor multiplies the image and text size, 1 being the
 * original size. Sprites are numbered from 0 in the order they were added; the image given to the
 * constructor is sprite 0, named after its resource. The outline that {@link #showRect(boolean)}
 * draws is the area that {@link #checkCollision(StageObject)} tests: the current sprite's
 * rectangle or, without an image, the text's box.
 * <p>
 * {@link #run()} is the hook that {@link Stage#start()} runs in a thread of its own.
 */
public class StageObject implements Runnable {

	/** Sprite images, shared by all objects, so an image used by many objects is loaded once. */
	static final ImageCache IMAGES = new ImageCache(64);

	/**
	 * Identity transform, antialiased, fractional metrics: text is measured apart from any
	 * Graphics, so area() and paint() get the same box.
	 */
	static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/** A named image of the object. */
	static class Sprite {
		String name;
		BufferedImage image;

		Sprite(String name, BufferedImage image) {
			this.name = name;
			this.image = image;
		}
	}

	String name;
	/**
	 * Set by the stage on add and remove, and read by changed() and remove() from other threads.
	 */
	volatile Stage stage;
	private double x, y;
	private double rotation;
	private double scaleFactor;
	private boolean visible = true;
	private boolean showRect;
	private ArrayList<Sprite> sprites = new ArrayList<Sprite>();
	/**
	 * Index into sprites; meaningful only while sprites is not empty.
	 */
	private int current;
	private String text;
	private Font font;
	private int alignment;

	/**
	 * An object without an image, for showing text.
	 */
	public StageObject(int x, int y, int scaleFactor) {
		this.x = x;
		this.y = y;
		this.scaleFactor = scaleFactor;
	}

	/**
	 * An object showing the image resName.
	 *
	 * @param name
	 *            the name {@link Stage#getStageObjectByName(String)} finds it by
	 */
	public StageObject(String name, int x, int y, String resName, int scaleFactor) {
		this(x, y, scaleFactor);
		this.name = name;
		// The resource name also serves as the sprite's name.
		addSprite(resName, resName);
	}

	/**
	 * Does nothing; subclasses put the object's behaviour here.
	 */
	public void run() {
	}

	public synchronized double getScaleFactor() {
		return scaleFactor;
	}

	public void scaleUp(double mod) {
		synchronized (this) {
			scaleFactor += mod;
		}
		// Every setter calls changed() after leaving the lock, so the stage is never called into
		// while this object is locked.
		changed();
	}

	/**
	 * The scale factor does not go below 0.
	 */
	public void scaleDown(double mod) {
		synchronized (this) {
			// At 0 the object shrinks to a point: nothing shows and its area is empty, so it
			// collides with nothing.
			scaleFactor = Math.max(0, scaleFactor - mod);
		}
		changed();
	}

	public void setRotation(double angle) {
		synchronized (this) {
			rotation = angle;
		}
		changed();
	}

	/** Turns anticlockwise by mod degrees. */
	public void rotateLeft(double mod) {
		synchronized (this) {
			// The angle is not wrapped into 0..360; cos and sin accept any value.
			rotation -= mod;
		}
		changed();
	}

	/** Turns clockwise by mod degrees. */
	public void rotateRight(double mod) {
		synchronized (this) {
			rotation += mod;
		}
		changed();
	}

	/**
	 * Moves steps pixels in the direction the object faces (backwards for a negative value).
	 */
	public void moveForward(double steps) {
		synchronized (this) {
			// With rotation 90 and steps 10, x changes by 10 * cos 90° (about 0) and y grows by
			// 10, so the object moves down.
			double r = Math.toRadians(rotation);
			x += steps * Math.cos(r);
			y += steps * Math.sin(r);
		}
		changed();
	}

	public void moveToPosition(int x, int y) {
		synchronized (this) {
			this.x = x;
			this.y = y;
		}
		changed();
	}

	public void setX(double nx) {
		synchronized (this) {
			x = nx;
		}
		changed();
	}

	public void setY(double ny) {
		synchronized (this) {
			y = ny;
		}
		changed();
	}

	public synchronized double getX() {
		return x;
	}

	public synchronized double getY() {
		return y;
	}

	/**
	 * Tells whether the areas of the two objects overlap. Hidden objects collide with nothing.
	 */
	public boolean checkCollision(StageObject other) {
		// An object never collides with itself or with null.
		if (other == null || other == this) {
			return false;
		}
		// Each area() call locks only its own object, so two threads testing the same pair never
		// hold both locks at once.
		Shape a = area();
		Shape b = other.area();
		if (a == null || b == null) {
			return false;
		}
		// The exact rotated shapes are intersected, not their bounding boxes.
		Area overlap = new Area(a);
		overlap.intersect(new Area(b));
		return !overlap.isEmpty();
	}

	/**
	 * Takes the object off its stage.
	 */
	public void remove() {
		Stage s = stage;
		if (s != null) {
			s.removeStageObject(this);
		}
	}

	/**
	 * Shows text on the object, in a plain font of fontSize points (before scaling).
	 */
	public void setText(String text, int fontSize) {
		synchronized (this) {
			this.text = text;
			// The font is replaced together with the text, so textBox finds a font whenever there
			// is text.
			font = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
		}
		changed();
	}

	public void removeText() {
		synchronized (this) {
			text = null;
		}
		changed();
	}

	/**
	 * Where the text stands relative to the object's x: -1 begins there, 0 (the default) is centred
	 * on it, 1 ends there.
	 */
	public void setTextAlignment(int alignment) {
		synchronized (this) {
			this.alignment = alignment;
		}
		changed();
	}

	public void show() {
		synchronized (this) {
			visible = true;
		}
		changed();
	}

	public void hide() {
		synchronized (this) {
			visible = false;
		}
		changed();
	}

	/**
	 * Adds a sprite; the object keeps showing its current sprite (the first one added, when it had
	 * none).
	 *
	 * @param name
	 *            the name {@link #setSprite(String)} selects it by
	 * @param resName
	 *            resource name of the image
	 */
	public void addSprite(String name, String resName) {
		BufferedImage image;
		// The cache is shared by objects in all threads, so access to it is serialised on the
		// cache.
		synchronized (IMAGES) {
			image = IMAGES.getImage(resName);
		}
		synchronized (this) {
			sprites.add(new Sprite(name, image));
		}
		changed();
	}

	/**
	 * Shows the first sprite added under this name; an unknown name changes nothing.
	 */
	public void setSprite(String name) {
		synchronized (this) {
			for (int i = 0; i < sprites.size(); i++) {
				if (sprites.get(i).name.equals(name)) {
					current = i;
					break;
				}
			}
		}
		changed();
	}

	/**
	 * Shows sprite number pos (from 0); a number out of range changes nothing.
	 */
	public void setSprite(int pos) {
		synchronized (this) {
			if (pos >= 0 && pos < sprites.size()) {
				current = pos;
			}
		}
		changed();
	}

	/**
	 * Shows the next sprite, after the last one the first again.
	 */
	public void nextSprite() {
		synchronized (this) {
			if (!sprites.isEmpty()) {
				// With 3 sprites, 2 goes to 0.
				current = (current + 1) % sprites.size();
			}
		}
		changed();
	}

	/**
	 * Switches the red outline of the object's collision area on or off.
	 */
	public void showRect(boolean b) {
		synchronized (this) {
			showRect = b;
		}
		changed();
	}

	/** The current image, null when there is none or it could not be loaded. */
	private BufferedImage image() {
		return sprites.isEmpty() ? null : sprites.get(current).image;
	}

	/** The text's box around the origin, null without text. */
	private Rectangle2D textBox() {
		if (text == null) {
			return null;
		}
		double w = font.getStringBounds(text, FRC).getWidth();
		LineMetrics lm = font.getLineMetrics(text, FRC);
		// Ascent plus descent, without leading; the box is centred vertically on the origin.
		double h = lm.getAscent() + lm.getDescent();
		// With a width of 40, the box starts at x 0 for alignment -1, at -20 for 0 and at -40 for
		// 1.
		return new Rectangle2D.Double(-w / 2 * (alignment + 1), -h / 2, w, h);
	}

	/** Maps the object's own coordinates (origin at its centre) to stage coordinates. */
	private AffineTransform transform() {
		// Points are scaled first, then turned about the centre, then moved to (x, y): the reverse
		// of the calls below.
		AffineTransform at = AffineTransform.getTranslateInstance(x, y);
		at.rotate(Math.toRadians(rotation));
		at.scale(scaleFactor, scaleFactor);
		return at;
	}

	/** The collision area on the stage, null when hidden or without image and text. */
	synchronized Shape area() {
		if (!visible) {
			return null;
		}
		BufferedImage image = image();
		// With an image the text is drawn but is not part of the collision area.
		Rectangle2D box = image != null
				? new Rectangle2D.Double(-image.getWidth() / 2.0, -image.getHeight() / 2.0, image.getWidth(), image.getHeight())
				: textBox();
		return box == null ? null : transform().createTransformedShape(box);
	}

	/**
	 * Draws the object (if shown) onto the stage.
	 */
	synchronized void paint(Graphics2D g) {
		if (!visible) {
			return;
		}
		// A copy takes the transform, so g stays in stage coordinates for the next objects and the
		// outline.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.transform(transform());
		BufferedImage image = image();
		if (image != null) {
			g2.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
		}
		Rectangle2D box = textBox();
		if (box != null) {
			g2.setFont(font);
			g2.setColor(Color.BLACK);
			// drawString places the baseline, which lies the ascent below the box top.
			g2.drawString(text, (float) box.getX(), (float) (box.getY() + font.getLineMetrics(text, FRC).getAscent()));
		}
		g2.dispose();
		if (showRect) {
			// area() is already in stage coordinates, so the outline is drawn on the untransformed
			// g; the lock is reentrant.
			Shape area = area();
			if (area != null) {
				g.setColor(Color.RED);
				g.draw(area);
			}
		}
	}

	/** Has the stage show the change. */
	private void changed() {
		// Read once, since remove() may set the field to null between the check and the call.
		Stage s = stage;
		if (s != null) {
			s.repaint();
		}
	}
}
