/*
 * Builds an undecorated frame showing an image loaded from the classpath, with three lines of text
 * drawn onto it, placed at the centre of its screen. The constructor does all the work through
 * windowInit. Nothing here packs or shows the frame.
 */
package evnovel.hooplu.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class StartUpWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	
	public StartUpWindow(){
		super("");
		windowInit();
	}
	
	public void windowInit() {
		setUndecorated(true);
		ImageIcon img = null;
				
		// The image is looked up through the system class loader, so it must be at the classpath
		// root.
		URL url = ClassLoader.getSystemResource("HOOPLU.png");		
				
		// get image dimension
		int w=0, h=0;
		try{
			BufferedImage bi = ImageIO.read(url);
			// The text is drawn into the loaded image itself and so becomes part of the icon's
			// pixels.
			Graphics g =  bi.getGraphics();
			g.setColor(Color.BLACK);
			g.setFont(g.getFont().deriveFont(10f));
			g.drawString("2013-2018 © Jan Muster", 300, 315);
			g.drawString("Version 0.1.20180418", 300, 330);
			g.drawString("Unterstützt durch BralaBex von Paul Beispiel.", 300, 345);
			w = bi.getWidth();
			h = bi.getHeight();		
			img = new ImageIcon(bi);
			getContentPane().add("Center",new JLabel(img));			
		}catch(IOException e){
			e.printStackTrace();
		}
		// Locate start window in the middle
		int x = this.getGraphicsConfiguration().getBounds().x;
		int y = this.getGraphicsConfiguration().getBounds().y;
		int width = this.getGraphicsConfiguration().getBounds().width;
		int height = this.getGraphicsConfiguration().getBounds().height;
		// Centres by the image size rather than the frame size, within the bounds of this frame's
		// graphics configuration.
		setLocation(x + (width - w)/2, y + (height - h)/2);
	}
}
