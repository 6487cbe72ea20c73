package evnovel.gamelements;

import evnovel.gamelements.gi.GameArea;

import java.awt.Graphics2D;

/**
 * A piece on a {@link GameArea} board: the area tells it where it is held and has it draw itself,
 * scaled to the board's cell size.
 */
public abstract class GameElement {

	/** The area that holds this element, or null while it is on none. */
	protected GameArea gameArea;

	/**
	 * Called by the area when the element is added (with the area) or removed (with null).
	 */
	public void setGameArea(GameArea gameArea) {
		// Nothing but this method sets the field; subclasses find the last area passed in, null
		// after removal.
		this.gameArea = gameArea;
	}

	/**
	 * Draws the element.
	 *
	 * @param g
	 *            the area's graphics
	 * @param cellSize
	 *            edge length of one board cell in pixels
	 */
	public abstract void paint(Graphics2D g, int cellSize);
}
