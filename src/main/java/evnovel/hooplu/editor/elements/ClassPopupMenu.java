/*
 * Builds a two-item popup menu whose items send their action command to a given listener, and
 * hides itself after a quiet period. Mouse moves over the menu or its items set the shared
 * resetMenuCounter flag, which the timer thread reads and clears to restart its count. A caller
 * shows the menu with show and then calls startTimer.
 */
package evnovel.hooplu.editor.elements;

import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

/**
 * ClassView を編集している際、ポップアップメニューを表示するためのフレームワークです。
 */
public class ClassPopupMenu {
	/**
	 * クラスのコンストラクターを追加するアクション名定数です。
	 */
	public static final String INSERT_C = "CC.INSERT_CONSTRUCTOR";

	/**
	 * クラスのメソッドを追加するアクション名定数です。
	 */
	public static final String INSERT_M = "CC.INSERT_METHOD";

	/**
	 * メニューです。
	 */
	JPopupMenu menu;

	/**
	 * タイマーの残り時間を 0 に戻すための変数です。
	 */
	boolean resetMenuCounter;

	JMenuItem miInsertC;
	JMenuItem miInsertM;

	/**
	 * ClassPopupMenu を初期化します。
	 */
	public ClassPopupMenu(ActionListener target, ResourceBundle rb) {
		// マウス移動に関するリスナです。
		MouseAdapter ma = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				resetMenuCounter = true;
			}
		};

		// コンストラクター追加とメソッド追加の項目を含むメニューを作成します。
		menu = new JPopupMenu();

		// Each constant is both the resource-bundle key for the item's label and its action
		// command, so the listener can match the command against INSERT_C or INSERT_M.
		String[] mis = new String[] { INSERT_C, INSERT_M };

		for (int i = 0; i < mis.length; i++) {
			JMenuItem item = new JMenuItem(rb.getString(mis[i]));
			item.setActionCommand(mis[i]);
			item.addActionListener(target);
			item.addMouseMotionListener(ma);
			menu.add(item);
		}

		menu.addMouseMotionListener(ma);
	}

	public void addPopupMenuListener(PopupMenuListener l) {
		menu.addPopupMenuListener(l);
	}

	public void removePopupMenuListener(PopupMenuListener l) {
		menu.removePopupMenuListener(l);
	}

	/**
	 * メニューが表示されたら、2 秒後にメニューを非表示にするためのタイマーを動
	 * かします。
	 */
	public void startTimer() {
		Runnable r = new Runnable() {
			public void run() {
				// Ten 200 ms sleeps give about 2 s; after a reset c becomes 1 through the loop
				// increment, so about 1.8 s remain.
				for (int c = 0; c < 10; c++) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (resetMenuCounter) {
						resetMenuCounter = false;
						c = 0;
					}
				}

				// The count runs on the timer thread; the menu is hidden on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						menu.setVisible(false);
					}
				});
			}
		};

		(new Thread(r)).start();
	}

	/**
	 * If the invoker is not showing on screen, the exception is printed and no menu appears.
	 */
	public void show(Component c, int x, int y) {
		try {
			menu.show(c, x, y);
		} catch (IllegalComponentStateException e) {
			e.printStackTrace();
		}
	}

	public static ClassPopupMenu create(ActionListener target, ResourceBundle rb) {
		return new ClassPopupMenu(target, rb);
	}

}
