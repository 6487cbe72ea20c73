package evnovel.hooplu.editor.elements.MSTable;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer of the lock column of a variable table: shows the icon for true (the declaration
 * is in use, so its row cannot be changed) and nothing for false. The flag comes from the
 * program, not from the user, so its editor never starts and keeps the value.
 */
@SuppressWarnings("serial")
public class FlagEditorRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	Icon icon;
	DefaultTableCellRenderer renderer;
	Object value;
	
	public FlagEditorRenderer(Icon icon) {
		this.icon = icon;
		renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Null text, but the renderer still takes the table's colours for selection and focus.
		renderer.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
		// Only Boolean.TRUE shows the icon; null and every other value show none.
		renderer.setIcon(Boolean.TRUE.equals(value)? icon: null);
		return renderer;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		// The editor looks exactly like the renderer.
		return getTableCellRendererComponent(table, value, true, true, row, column);
	}
	
	@Override
	public boolean isCellEditable(EventObject e) {
		// False for every event, mouse or key, so JTable never starts this editor.
		return false;
	}
	
	@Override
	public Object getCellEditorValue() {
		return value;
	}
}
