package evnovel.hooplu.editor.elements.MSTable;

import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

/**
 * The method signature table: a table over a ParameterTableModel with one row per declaration
 * (class, array, name, lock, delete). Enter is not used by the table, so it reaches the
 * dialog's OK button; a running edit is ended first, unless a TwoStageTableCellEditor is
 * fully engaged, which then gets the key. An edit also ends when the table loses the focus.
 */
@SuppressWarnings("serial")
public class MSTable extends JTable {
	
	public MSTable(ParameterTableModel model) {
		super(model);
		// rows high enough for the class combo box and 16x16 icons
		setRowHeight(Math.max(getRowHeight(), new JComboBox<String>().getPreferredSize().height));
		// Columns stay in model order, so the widths below fit their columns.
		getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}
	
	/**
	 * The model rebuilds the columns on every row change, so the widths are set here each time.
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		TableColumnModel cols = getColumnModel();
		// Class, array, name, lock and delete in this order; further columns keep their default
		// width.
		int[] widths = {120, 50, 150, 50, 50};
		for (int i=0; i<cols.getColumnCount() && i<widths.length; i++) {
			cols.getColumn(i).setPreferredWidth(widths[i]);
		}
	}
	
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Only plain Enter; Enter with Shift, Ctrl or another modifier keeps the table's own
		// binding.
		if (ks.getKeyCode() == KeyEvent.VK_ENTER && ks.getModifiers() == 0) {
			if (isEditing()) {
				TableCellEditor editor = getCellEditor();
				if (editor instanceof TwoStageTableCellEditor && ((TwoStageTableCellEditor)editor).isFullyEngaged())
					return super.processKeyBinding(ks, e, condition, pressed);
				// Commits the edit, e.g. a typed name, before the dialog's OK reads the table.
				editor.stopCellEditing();
			}
			// False means the table did not use the key, so it goes on to the dialog's default
			// button.
			return false;
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}
}
