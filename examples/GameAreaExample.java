import evnovel.gamelements.GameElement;
import evnovel.gamelements.gi.GameArea;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a {@link GameArea} holding two {@link GameElement}s, a ball and a block, each placed on a
 * board cell.
 */
public class GameAreaExample {

	/** A filled circle in one cell. */
	static class Ball extends GameElement {
		int col, row;

		Ball(int col, int row) {
			this.col = col;
			this.row = row;
		}

		@Override
		public void paint(Graphics2D g, int cellSize) {
			g.setColor(Color.RED);
			// Cell (col, row) is the square from (col * cellSize, row * cellSize); with cellSize
			// 40 the ball at (2, 3) covers x 80 to 119 and y 120 to 159.
			g.fillOval(col * cellSize, row * cellSize, cellSize, cellSize);
		}
	}

	/** A square in one cell. */
	static class Block extends GameElement {
		int col, row;

		Block(int col, int row) {
			this.col = col;
			this.row = row;
		}

		@Override
		public void paint(Graphics2D g, int cellSize) {
			g.setColor(Color.BLUE);
			g.fillRect(col * cellSize, row * cellSize, cellSize, cellSize);
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			GameArea area = new GameArea();
			// The frame takes this size through pack() below; no size is set on the frame itself.
			area.setPreferredSize(new Dimension(400, 400));
			area.add(new Ball(2, 3));
			area.add(new Block(5, 5));

			JFrame f = new JFrame("GameArea");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.add(area);
			f.pack();
			f.setVisible(true);
		});
	}
}
