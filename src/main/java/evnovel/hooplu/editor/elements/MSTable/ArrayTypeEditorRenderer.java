/*
 * Shows an ArrayType cell as a centred check box and edits it. One check box paints every cell,
 * and another is the live editor. When the editor fires its action, editing stops, and the table
 * stores the ArrayType built from the editor's tick.
 */
package evnovel.hooplu.editor.elements.MSTable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and editor of the array column of a variable table: a check box that is ticked for
 * an array. A click toggles it and ends the edit with a new ArrayType.
 */
@SuppressWarnings("serial")
public class ArrayTypeEditorRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener {
	/**
	 * Kept apart from the editor box, because painting other cells while a cell is being edited
	 * would otherwise overwrite the tick being edited.
	 */
	JCheckBox cbRenderer;
	JCheckBox cbEditor;
	
	public ArrayTypeEditorRenderer() {
		cbRenderer = new JCheckBox();
		cbRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		cbRenderer.setBorderPainted(false);
		cbEditor = new JCheckBox();
		cbEditor.setHorizontalAlignment(SwingConstants.CENTER);
		cbEditor.addActionListener(this);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null value shows as unticked.
		cbRenderer.setSelected(value != null && ((ArrayType)value).isArray());
		cbRenderer.setBackground(isSelected? table.getSelectionBackground(): table.getBackground());
		cbRenderer.setForeground(isSelected? table.getSelectionForeground(): table.getForeground());
		// Cells that the table does not let the user edit are drawn greyed out.
		cbRenderer.setEnabled(table.isCellEditable(row, column));
		return cbRenderer;
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		cbEditor.setSelected(value != null && ((ArrayType)value).isArray());
		cbEditor.setBackground(table.getSelectionBackground());
		return cbEditor;
	}
	
	@Override
	public Object getCellEditorValue() {
		return new ArrayType(cbEditor.isSelected());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Stopping here makes the table read getCellEditorValue at once, so one click commits the
		// new value.
		stopCellEditing();
	}
}
