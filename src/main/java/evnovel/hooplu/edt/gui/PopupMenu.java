/*
 * Context menu with seven insert, move and delete commands that are sent to the given listener; it
 * hides itself after a spell without mouse movement. Moving the mouse over the menu or any item
 * sets a shared flag. startTimer runs a background thread that polls this flag and closes the menu
 * once about four seconds pass without it being set. Showing and timing are separate calls, so the
 * menu closes by itself only if startTimer is called.
 */
package evnovel.hooplu.edt.gui;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupMenu{

	JPopupMenu menu;
	/**
	 * Set by mouse motion and cleared by the timer thread, which restarts its count whenever it
	 * finds the flag set.
	 */
	boolean resetMenuCounter;

	public PopupMenu(ActionListener target, ResourceBundle rb){

		// One adapter is shared by every item and by the menu itself.
		MouseAdapter ma=new MouseAdapter(){
			public void mouseMoved(MouseEvent e){
				super.mouseMoved(e);
				resetMenuCounter=true;
			}
		};

		menu=new JPopupMenu();

		JMenuItem item=new JMenuItem(rb.getString("MC.INSERT_MC_BEVOR"));
		item.setActionCommand("INSERT_MC_BEVOR");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		item=new JMenuItem(rb.getString("MC.INSERT_MC_BEHIND"));
		item.setActionCommand("INSERT_MC_BEHIND");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		item=new JMenuItem(rb.getString("MC.INSERT_AS_BEVOR"));
		item.setActionCommand("INSERT_AS_BEVOR");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		item=new JMenuItem(rb.getString("MC.INSERT_AS_BEHIND"));
		item.setActionCommand("INSERT_AS_BEHIND");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		item=new JMenuItem(rb.getString("MC.MOVE_UP"));
		item.setActionCommand("MOVE_UP");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		item=new JMenuItem(rb.getString("MC.MOVE_DOWN"));
		item.setActionCommand("MOVE_DOWN");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		item=new JMenuItem(rb.getString("MC.DELETE"));
		item.setActionCommand("DELETE");
		item.addActionListener(target);
		item.addMouseMotionListener(ma);
		menu.add(item);

		menu.addMouseMotionListener(ma);
	}

	public void startTimer(){
		Runnable r=new Runnable(){
			public void run(){
				// Twenty 200 ms sleeps give about four seconds; movement seen after a sleep sets c
				// to 0, which the loop's increment turns into 1, so 19 more quiet sleeps must pass
				// before the menu is hidden.
				for(int c=0; c<20; c++){
					try{
						Thread.sleep(200);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					if(resetMenuCounter){
						resetMenuCounter=false;
						c=0;
					}
				}
				menu.setVisible(false);
			}
		};

		new Thread(r).start();
	}

	public void show(Component c, int x, int y){
		menu.show(c, x, y);
	}

	/**
	 * Factory that returns a new menu bound to target, with labels from rb.
	 */
	public static PopupMenu create(ActionListener target, ResourceBundle rb){
		return new PopupMenu(target, rb);
	}
}
