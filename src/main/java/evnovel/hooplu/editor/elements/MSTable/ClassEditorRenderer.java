package evnovel.hooplu.editor.elements.MSTable;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and combo box editor of the class column of a variable table. It shows the class
 * name and offers the classes of the class manager, sorted, without "Array" (arrays are chosen
 * in the array column). The editor is fully engaged while its list is open, so Enter then
 * picks the entry instead of closing the dialog.
 */
@SuppressWarnings("serial")
public class ClassEditorRenderer extends AbstractCellEditor implements TwoStageTableCellEditor, TableCellRenderer, ActionListener {
	ClassManager cm;
	DefaultTableCellRenderer renderer;
	JComboBox<String> cbClasses;
	/** The cell value when editing started, kept if no class is chosen */
	ClassDef value;
	
	public ClassEditorRenderer(ClassManager cm) {
		this.cm = cm;
		renderer = new DefaultTableCellRenderer();
		cbClasses = new JComboBox<String>();
		// Tells Swing the combo box is a table cell editor, so moving through the list with the
		// arrow keys does not pick an entry at once.
		cbClasses.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		refresh();
		// Added after refresh, so filling the list the first time fires no actionPerformed and
		// stops no edit.
		cbClasses.addActionListener(this);
	}
	
	/**
	 * Reads the class names from the class manager again, as classes may have been added,
	 * renamed or removed.
	 */
	public void refresh() {
		Vector<String> names = new Vector<String>();
		Enumeration<String> e = cm.getClassNames();
		while (e.hasMoreElements()) {
			String n = e.nextElement();
			if (!n.equals("Array"))
				names.add(n);
		}
		// Natural String order, which is case-sensitive: "Zahl" comes before "apple".
		names.sort(null);
		cbClasses.removeAllItems();
		for (int i=0; i<names.size(); i++) {
			cbClasses.addItem(names.elementAt(i));
		}
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null cell shows as empty text.
		String name = (value == null)? "": ((ClassDef)value).getClassName();
		return renderer.getTableCellRendererComponent(table, name, isSelected, hasFocus, row, column);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = (ClassDef)value;
		// A name that is not in the list, such as Array, is not selected; null clears the
		// selection.
		cbClasses.setSelectedItem((value == null)? null: this.value.getClassName());
		return cbClasses;
	}
	
	/**
	 * The chosen class, or the old value if none is chosen.
	 */
	@Override
	public Object getCellEditorValue() {
		String name = (String)cbClasses.getSelectedItem();
		ClassDef cd = (name == null)? null: cm.getClassDef(name);
		// If the manager has no class of that name, the cell keeps its old value.
		return (cd == null)? value: cd;
	}
	
	@Override
	public boolean isFullyEngaged() {
		// True only while the list is open; then MSTable leaves Enter to the combo box.
		return cbClasses.isPopupVisible();
	}
	
	/**
	 * A class chosen in the list ends the edit.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		stopCellEditing();
	}
}
