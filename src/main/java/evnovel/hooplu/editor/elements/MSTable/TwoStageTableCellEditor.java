package evnovel.hooplu.editor.elements.MSTable;

import javax.swing.table.TableCellEditor;

/**
 * 二段階の編集状態を持つTableCellEditor.<br>
 */
public interface TwoStageTableCellEditor extends TableCellEditor {
	/**
	 * 編集が完全に行われている状態なら true を返す.<br>
	 */
	public boolean isFullyEngaged();
}
