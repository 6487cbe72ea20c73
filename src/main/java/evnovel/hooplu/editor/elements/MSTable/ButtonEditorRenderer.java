package evnovel.hooplu.editor.elements.MSTable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and editor of a button column of a table, e.g. the delete column of a variable
 * table. A click ends the edit and then tells the TableButtonListeners the model row and
 * column of the button; the listeners may remove that row. Rows that cannot be edited show
 * the button disabled.
 */
@SuppressWarnings("serial")
public class ButtonEditorRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener {
	JButton btRenderer;
	/**
	 * Two buttons, because the renderer's button is only painted and has its enabled state changed
	 * for each cell, while the editor's button takes the real click.
	 */
	JButton btEditor;
	Vector<TableButtonListener> listeners;
	Object value;
	int row;
	int column;
	
	/**
	 * @param icon the button's icon
	 * @param pressedIcon icon while pressed
	 * @param rolloverIcon icon under the mouse
	 * @param disabledIcon icon of a row that cannot be edited
	 */
	public ButtonEditorRenderer(Icon icon, Icon pressedIcon, Icon rolloverIcon, Icon disabledIcon) {
		listeners = new Vector<TableButtonListener>();
		btRenderer = createButton(icon, pressedIcon, rolloverIcon, disabledIcon);
		btEditor = createButton(icon, pressedIcon, rolloverIcon, disabledIcon);
		btEditor.addActionListener(this);
	}
	
	JButton createButton(Icon icon, Icon pressedIcon, Icon rolloverIcon, Icon disabledIcon) {
		JButton b = new JButton(icon);
		b.setPressedIcon(pressedIcon);
		b.setRolloverIcon(rolloverIcon);
		b.setDisabledIcon(disabledIcon);
		// Not focusable, so a click leaves the keyboard focus in the table.
		b.setFocusable(false);
		return b;
	}
	
	/**
	 * Null and a listener already added are ignored, so each listener is told once per click.
	 */
	public synchronized void addTableButtonListener(TableButtonListener l) {
		if (l != null && !listeners.contains(l))
			listeners.add(l);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		btRenderer.setEnabled(table.isCellEditable(row, column));
		return btRenderer;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		// Model indices, so listeners reach the right row even if the view is sorted or its
		// columns are moved.
		this.row = table.convertRowIndexToModel(row);
		this.column = table.convertColumnIndexToModel(column);
		return btEditor;
	}
	
	@Override
	public Object getCellEditorValue() {
		return value;
	}
	
	/**
	 * The edit ends before the listeners run, so the table stores the cell while the row still
	 * exists and no editor is left on a removed row.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Read before the edit is stopped, so the listeners get the clicked cell whatever later
		// happens to these fields.
		int r = row;
		int c = column;
		fireEditingStopped();
		synchronized (this) {
			// The listeners run under the same lock as addTableButtonListener, so a listener added
			// meanwhile waits until all are told.
			for (int i=0; i<listeners.size(); i++) {
				listeners.elementAt(i).actionPerformed(e, r, c);
			}
		}
	}
}
