package evnovel.hooplu.editor.elements.MSTable;

import java.awt.event.ActionEvent;

/**
 * ボタンが配置されたテーブルのイベントをこのインターフェースのメソッド経由で送信する.<br>
 */
public interface TableButtonListener {
	/**
	 * ボタンイベント
	 * @param e ActionEvent
	 * @param row 行インデックス
	 * @param col クリックされたボタンが配置されたカラムインデックス
	 */
	public void actionPerformed(ActionEvent e, int row, int col);
}
