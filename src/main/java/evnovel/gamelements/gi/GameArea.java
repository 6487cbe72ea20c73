/*
 * Keeps an ordered list of game elements and paints them in insertion order with antialiasing on.
 * Each element gets the same cell size, which comes from the width, height, cols and rows fields.
 */
package evnovel.gamelements.gi;

import evnovel.gamelements.GameElement;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Vector;

import javax.swing.JComponent;

public class GameArea extends JComponent{
	Vector<GameElement> elems;
	GameElement rpge;
	Rectangle rpr;
	float step;
	
	int width = 400, height = 400;
	int cols = 8;
	int rows = 8;
	
	public GameArea(){
		super();
		elems = new Vector<GameElement>();
		rpge = null;
		rpr = null;
		step = 0;
	}

	/**
	 * Null is ignored. add links the element to this area, and remove unlinks it by passing null.
	 */
	public void add(GameElement ge){
		if(ge != null){
			elems.add(ge);	
			ge.setGameArea(this);
		}
	}
	
	public void remove(GameElement ge){
		if(ge != null){
			elems.remove(ge);
			ge.setGameArea(null);
		}
	}
	
	public void paint(Graphics g){
		super.paint(g);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// The cell size is the smaller of the per-column and per-row sizes, so a square cell fits
		// both ways; with 400 by 400 and 8 by 8 it is 50.
		int r = Math.min(width/cols, height/rows);
		for(int i=0;i<elems.size();i++){				
			elems.elementAt(i).paint((Graphics2D)g, r);
		}
	}
}
