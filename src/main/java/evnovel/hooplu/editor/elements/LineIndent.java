/*
 * Paints the coloured indentation strip beside an editor line as an image stretched to the
 * component's height. Each nesting level adds a 20-pixel band: getNextIndent draws the parent's
 * image and paints the new colour to its right, so from a LineIndent(c1) two calls give widths 40
 * and 60 at the fixed height of 100. All size methods report the image width. markIndent swaps
 * between the normal image and an error image filled with ColorTable's error colour.
 */
package evnovel.hooplu.editor.elements;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class LineIndent extends JComponent {
	
	public static final boolean EMPTY = false;
	public static final boolean NOT_EMPTY = true;
	static int WIDTH = 20;
	static int HEIGHT = 100;
	
	BufferedImage bg;
	BufferedImage bgError;
	BufferedImage bgStd;
	
	boolean border = false;
	
	public LineIndent(){
		super();
		bgStd = null;
		setSize();
		bg = bgStd;
	}
	
	public LineIndent(Color c){
		super();
		bgStd = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		fillIndent(null, c);
		setSize();
		bg = bgStd;
	}
	
	/**
	 * Shares the source's current image rather than copying pixels, so a copy taken while the
	 * source is marked shows its error image.
	 */
	protected LineIndent(LineIndent li){
		super();
		bgStd = li.bg;
		setSize();
		bg = bgStd;
	}
	
	protected LineIndent(LineIndent li, Color c){
		super();
		if(li.bg != null){
			bgStd = new BufferedImage(li.bg.getWidth() + WIDTH, li.bg.getHeight(), BufferedImage.TYPE_INT_RGB);
			fillIndent(li.bg, c);
		}
		else{
			bgStd = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			fillIndent(null, c);
		}
		setSize();
		bg = bgStd;
	}
	
	protected void fillIndent(BufferedImage li, Color c){
		Graphics g = bgStd.getGraphics();
		if(li != null)
			g.drawImage(li, 0, 0, null);
		g.setColor(c);
		g.fillRect((li == null) ? 0 : li.getWidth(), 0, WIDTH, bgStd.getHeight());
	}
	
	public void setBorder(boolean b){
		border = b;
	}
	
	protected void setSize(){
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if(bg != null){
			g.drawImage(bg, 0, 0, bg.getWidth(), this.getSize().height, null);
		}
	}
	
	public LineIndent getCopy(){
		return new LineIndent(this);
	}
	
	public LineIndent getNextIndent(Color c){
		return new LineIndent(this, c);
	}
	
	@Override
	public Dimension getPreferredSize() {
		int w = bg != null ? bg.getWidth() : 0;
		Dimension d = super.getPreferredSize();
		d.width = w;
		return d;
	}
	
	@Override
	public Dimension getMaximumSize(){
		int w = bg != null ? bg.getWidth() : 0;
		Dimension d = super.getMaximumSize();
		d.width = w;
		return d;
	}
	
	@Override
	public Dimension getMinimumSize(){
		int w = bg != null ? bg.getWidth() : 0;
		Dimension d = super.getMinimumSize();
		d.width = w;
		return d;
	}
	
	@Override
	public int getWidth(){
		return bg != null ? bg.getWidth() : 0;
	}
	
	public void markIndent(boolean mark){
		if(mark){
			// The error image is built once on first marking and then reused, so later setBorder
			// calls do not change it; with border set the top 5 pixels of the normal strip stay
			// visible. Without a normal image bg becomes null and nothing is painted.
			if(bgError == null && bgStd != null){
				bgError = new BufferedImage(bgStd.getWidth(), bgStd.getHeight(), bgStd.getType());
				Graphics g = bgError.getGraphics();
				g.setColor(ColorTable.getStdColorTable().getErrorColor());
				if(border){
					g.drawImage(bgStd, 0, 0, null);
					g.fillRect(0, 5, bgError.getWidth(), bgError.getHeight() - 5);
				}
				else{
					g.fillRect(0, 0, bgError.getWidth(), bgError.getHeight());
				}
			}
			bg = bgError;
		}
		else{
			bg = bgStd;
		}
		repaint();
	}
}
