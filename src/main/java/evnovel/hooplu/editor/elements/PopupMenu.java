package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The context menu
 */
public class PopupMenu implements PopupMenuListener, ActionListener {

	public static final String	INSERT_NEW			= "MC.INSERT_NEW";
	public static final String	INSERT_NEW_ARRAY	= "MC.INSERT_NEW_ARRAY";
	public static final String	INSERT_MC			= "MC.INSERT_MC";
	public static final String	INSERT_CM			= "MC.INSERT_CM";
	public static final String	INSERT_ASSIGN_OBJECTS	= "MC.INSERT_ASSIGN_OBJECTS";
	public static final	String	INSERT_ASSIGN_ARRAYS	= "MC.INSERT_ASSIGN_ARRAYS";
	public static final String	INSERT_IF_ELSE		= "MC.INSERT_IF_ELSE";
	public static final String	INSERT_FOR			= "MC.INSERT_FOR";
	public static final String	INSERT_WHILE		= "MC.INSERT_WHILE";
	public static final String	BEVOR				= "MC.BEVOR";
	public static final String	BEHIND				= "MC.BEHIND";
	public static final String	MOVE_UP				= "MC.MOVE_UP";
	public static final String	MOVE_DOWN			= "MC.MOVE_DOWN";
	public static final String	COPY				= "MC.COPY";
	public static final String	CUT					= "MC.CUT";
	public static final String	PASTE				= "MC.PASTE";
	public static final String	DELETE				= "MC.DELETE";
	
	
	JPopupMenu		menu;
	boolean			resetMenuCounter;
	boolean			isPasteEnabled		= true;
	
	// menu items
	JMenu			mBevor;
	JMenu			mBehind;
	JMenuItem		miMoveUp;
	JMenuItem		miMoveDown;
	JMenuItem		miCopy;
	JMenuItem		miCut;
	JMenuItem		miPaste;
	JMenuItem		miDelete;
	
	ActionListener	target;
	
	// the border
	Border			origBorder;
	Border			markBorder;
	
	/**
	 * Always 1 or more after actionPerformed: empty, cancelled or non-numeric input gives 1, and
	 * values below 1 are raised to 1.
	 */
	int				line	= 1;					// number of instructions to copy or cut
	
	ResourceBundle	rb;
	
	
	/**
	 * Create a context menu
	 * 
	 * @param target the target of the menu. This ActionListener get all menu's actions
	 * @param rb the bundle
	 */
	public PopupMenu (ActionListener target, ResourceBundle rb) {
		
		this.target		= target;
		this.rb			= rb;
		
		markBorder = new TwoLineBorder();
		// Any mouse motion over the menu or its items restarts the countdown in startTimer.
		MouseAdapter	ma	= new MouseAdapter () {
			public void mouseMoved (MouseEvent e) {
				super.mouseMoved (e);
				resetMenuCounter = true;
			}
		};
		
		menu	= new JPopupMenu ();

		String[]	mis		= {INSERT_NEW, INSERT_NEW_ARRAY, INSERT_MC, 
							   INSERT_ASSIGN_OBJECTS, INSERT_ASSIGN_ARRAYS, INSERT_IF_ELSE, 
							   INSERT_FOR, INSERT_WHILE, INSERT_CM};

		String		mTxt	= BEVOR;
		mBevor		= new JMenu (rb.getString(mTxt));
		menu.add(mBevor);
		for (int i = 0; i < mis.length; i++) {
			JMenuItem	item1 = new JMenuItem (rb.getString(mis[i]));
			// The command is "position#kind", e.g. "MC.BEVOR#MC.INSERT_FOR", so the target can
			// split off where to insert and what to insert.
			item1.setActionCommand(mTxt + "#" + mis[i]);
			item1.addActionListener(target);
			item1.addMouseMotionListener(ma);
			mBevor.add(item1);
		}

		mTxt		= BEHIND;
		mBehind	= new JMenu (rb.getString(BEHIND));
		menu.add(mBehind);
		for (int i = 0; i < mis.length; i++) {
			JMenuItem	item2	= new JMenuItem (rb.getString(mis[i]));
			item2.setActionCommand(mTxt + "#" + mis[i]);
			item2.addActionListener(target);
			item2.addMouseMotionListener(ma);
			mBehind.add(item2);
		}

		miCopy = new JMenuItem (rb.getString(COPY));
		miCopy.setActionCommand(COPY);
		miCopy.addActionListener(target);
		// Copy and Cut also reach this class, which asks how many lines to take. Paste and Delete
		// go only to the target.
		miCopy.addActionListener(this);
		miCopy.addMouseMotionListener(ma);
		menu.add(miCopy);

		miCut = new JMenuItem (rb.getString(CUT));
		miCut.setActionCommand(CUT);
		miCut.addActionListener(target);
		miCut.addActionListener(this);
		miCut.addMouseMotionListener(ma);
		menu.add(miCut);

		miPaste = new JMenuItem (rb.getString(PASTE));
		miPaste.setActionCommand(PASTE);
		miPaste.addActionListener(target);
		miPaste.addMouseMotionListener(ma);
		menu.add(miPaste);

		miDelete = new JMenuItem (rb.getString(DELETE));
		miDelete.setActionCommand(DELETE);
		miDelete.addActionListener(target);
		miDelete.addMouseMotionListener(ma);
		menu.add(miDelete);
		
		menu.addMouseMotionListener(ma);
		
		// Lets this class mark the target's border while the menu is visible.
		addPopupMenuListener (this);
	}
	

	/**
	 * Disable and enable menu item
	 * 
	 * @param mi Identifier of menu item
	 * @param enabled enabled
	 */
	public void setEnabledMenuItem (String mi, boolean enabled) {
		if (mi.equals(BEVOR)) {
			mBevor.setEnabled(enabled);
		}
		else if (mi.equals(BEHIND)) {
			mBehind.setEnabled(enabled);
		}
		else if (mi.equals(DELETE)) {
			miDelete.setEnabled(enabled);
		}
		else if (mi.equals(COPY)) {
			miCopy.setEnabled(enabled);
		}
		else if (mi.equals(CUT)) {
			miCut.setEnabled(enabled);
		}
		else if (mi.equals(PASTE)) {
			// Kept apart because show() also turns Paste off when the clipboard is empty.
			isPasteEnabled = enabled;
			miPaste.setEnabled(enabled);
		}
	}
	
	
	public int getSelectedNumberOfInstruntions () {
		return this.line;
	}
	

	/**
	 * Registers a PopupMenuListener at the menu.
	 * @param l the listener
	 */
	public void addPopupMenuListener (PopupMenuListener l) {
		menu.addPopupMenuListener(l);
	}

	
	/**
	 * Removes a PopupMenuListener from the menu.
	 * @param l the listener
	 */
	public void removePopupMenuListener (PopupMenuListener l) {
		menu.removePopupMenuListener(l);
	}
	

	/**
	 * Hides the menu after about 6 seconds (30 sleeps of 200 ms) with no mouse motion; motion
	 * starts the count again. Each call starts a new thread.
	 */
	public void startTimer () {
		Runnable	r	= new Runnable () {
			public void run () {
				for (int c = 0; c < 30; c++) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {e.printStackTrace();}
					if (resetMenuCounter) {
						resetMenuCounter = false;
						c = 0;
					}
				}
				// The count runs on the timer thread; the menu is hidden on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (menu != null)
							menu.setVisible(false);
					}
				});
			}
		};

		Thread t = new Thread(r);
		t.start();
	}
	
	
	public void show (Component c, int x, int y) {
		try {
			// Paste is enabled only if it was allowed and the clipboard holds something.
			miPaste.setEnabled((Hooplu.clipboard.getSize() > 0) && (isPasteEnabled));
			menu.show(c, x, y);
		} catch (IllegalComponentStateException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Create a PopupMenu
	 * 
	 * @param target the target of the menu. This ActionListener get all menu's actions
	 * @param rb the bundle
	 * 
	 * @return the instance
	 */
	public static PopupMenu create (ActionListener target, ResourceBundle rb) {
		return new PopupMenu (target, rb);
	}
	
	
	/**
	 * This methode is invoke by PopupMenuListener is register by the popup menu.
	 * The PopupMenuListener paint a frame around the container for which call the popup menu.
	 */
	public void popupMenuWillBecomeVisible (PopupMenuEvent e) {
		if (target != null)
			if (target instanceof JComponent) {
				// The previous border is saved so it can be restored when the menu closes.
				origBorder = ((JComponent)target).getBorder();
				((JComponent)target).setBorder(BorderFactory.createCompoundBorder(origBorder, markBorder));
			}
	}


	/**
	 * This methode is invoke by PopupMenuListener is register by the popup menu.
	 * This method remove the frame around the container
	 */
	public void popupMenuWillBecomeInvisible (PopupMenuEvent e) {
		if (target != null)
			if (target instanceof JComponent) {
				System.out.println ("--> remove Border (1) " + e.getSource());
				((JComponent)target).setBorder(origBorder);
			}
	}


	/**
	 * This methode is invoke by PopupMenuListener is register by the popup menu.
	 * This method remove the frame around the container
	 */
	public void popupMenuCanceled (PopupMenuEvent e) {
		if (target != null)
			if (target instanceof JComponent) {
				System.out.println ("--> remove Border (2)");
				((JComponent)target).setBorder(origBorder);
			}
	}



	/**
	 * The border for pop up menu
	 */
	class TwoLineBorder	implements Border {
		/**
		 * Draw a line at the top and at the bottom
		 */
		public void paintBorder (Component c, Graphics g, int x, int y, int width, int height) {
			g.setColor (Color.GRAY);
			// Draws with the component's full size and ignores the width and height passed in.
			g.fillRect (x, y, c.getWidth(), 2);
			g.fillRect (x, y + c.getHeight() - 2, c.getWidth(), 2);
		}

		
		/**
		 * Always false
		 */
		public boolean isBorderOpaque () {
			return false;
		}
		
		
		/**
		 * Two pixels at the top and at the bottom
		 */
		public Insets getBorderInsets (Component c) {
			// Matches the two 2-pixel bars drawn in paintBorder.
			return new Insets (2, 0, 2, 0);
		}
	}


	/**
	 * Called after the menu item Copy or Cut is selected. The user is prompted for how
	 * many instructions he wants to copy/cut. If you don't enter
	 * anything, just one instruction is copied/cut.
	 */
	public void actionPerformed(ActionEvent evt) {
		System.out.println ("--> remove Border (1+) " + evt.getSource());
		if (target != null)
			if (target instanceof JComponent) {
				// The target is marked again while the dialog is open, because closing the menu
				// has already restored its border.
				origBorder = ((JComponent)target).getBorder();
				((JComponent)target).setBorder(BorderFactory.createCompoundBorder(origBorder, markBorder));
			}
		Object	reply	= JOptionPane.showInputDialog (Hooplu.mainFrame, 
												rb.getString(evt.getSource().equals(miCopy) ? "LINE_DIALOG.MESSAGE_COPY" : "LINE_DIALOG.MESSAGE_CUT"), 
												rb.getString("LINE_DIALOG.TITLE"),
												JOptionPane.QUESTION_MESSAGE, 
												null, null, "1");
		// Reset first so that a cancelled dialog means one instruction.
		this.line	= 1;
		if (reply != null) {
			try {
				line	= Integer.parseInt(reply.toString());
			} catch (NumberFormatException e) {}
			line	= Math.max(line, 1);
		}
		if (target != null)
			if (target instanceof JComponent) {
				((JComponent)target).setBorder(origBorder);
			}
	}

	
}
