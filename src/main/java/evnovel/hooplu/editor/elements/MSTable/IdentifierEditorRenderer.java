package evnovel.hooplu.editor.elements.MSTable;

import evnovel.hooplu.editor.elements.IdentifierStateEvent;
import evnovel.hooplu.editor.elements.IdentifierStateListener;
import evnovel.hooplu.editor.elements.VariableDefinitionDialog;
import evnovel.hooplu.interpreter.Context;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and text field editor of the name column of a variable table. It names new rows,
 * checks every name after an edit or a deletion and reports each row's state to its
 * IdentifierStateListeners: -1 for a valid name, otherwise one of the errors below, whose
 * numbers index the error messages of VariableDefinitionDialog. Locked rows are always valid.
 * Invalid names are drawn in red.
 */
@SuppressWarnings("serial")
public class IdentifierEditorRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	/**
	 * -1, so the error codes start at 0 and can index an array of messages.
	 */
	public static final int VALID = -1;
	/** the name is empty */
	public static final int EMPTY = 0;
	/** the name is not an identifier: a letter or '_' first, then letters, digits or '_' */
	public static final int NO_IDENTIFIER = 1;
	/** the name is a reserved word of Java */
	public static final int RESERVED_WORD = 2;
	/** the name is the name of a class */
	public static final int CLASS_NAME = 3;
	/** another row of the table has the same name */
	public static final int DUPLICATE = 4;
	/** the name is taken in the scope: by a local variable for a parameter, by a parameter for a local variable */
	public static final int IN_USE = 5;
	
	/** Java keywords and literals, which the generated Java code cannot use as names */
	static final Set<String> RESERVED_WORDS = new HashSet<String>(Arrays.asList(new String[] {
		"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
		"continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
		"for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
		"new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super",
		"switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while",
		"true", "false", "null", "_"
	}));
	
	Context context;
	int mode;
	IdentifierPolice ip;
	ParameterTableModel model;
	Vector<IdentifierStateListener> listeners;
	/** Keys of the identifiers found invalid, with their error */
	Hashtable<String, Integer> errors;
	
	DefaultTableCellRenderer renderer;
	JTextField tfName;
	/** The identifier being edited */
	Identifier identifier;
	
	/**
	 * @param context the scope of the declarations, for names taken outside the table
	 * @param mode VariableDefinitionDialog.ATTRIBUTE_DIALOG, PARAMETER_DIALOG or VARIABLE_DIALOG
	 */
	public IdentifierEditorRenderer(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		listeners = new Vector<IdentifierStateListener>();
		errors = new Hashtable<String, Integer>();
		renderer = new DefaultTableCellRenderer();
		tfName = new JTextField();
		// A plain black line, so the field fills the cell like the other editors.
		tfName.setBorder(new LineBorder(Color.BLACK));
	}
	
	public synchronized void addIdentifierStateListener(IdentifierStateListener l) {
		if (l != null && !listeners.contains(l))
			listeners.add(l);
	}
	
	/**
	 * The pool the names are checked against for duplicates.
	 */
	public void setIdentifierPolice(IdentifierPolice ip) {
		this.ip = ip;
	}
	
	/**
	 * The model whose rows are checked. From now on every row that shows up with an unnamed
	 * identifier (ParameterTableModel.addRow) gets a generated name that is not used yet.
	 */
	public void setTableModel(ParameterTableModel model) {
		this.model = model;
		// Every model event, whatever its kind, names the unnamed rows; named rows are left as
		// they are.
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				nameNewIdentifiers();
			}
		});
	}
	
	/**
	 * Called after the identifier of row rowIndex has left the pool and before the row is removed
	 * from the model: the row's identifier is reported valid, so no error stays behind for it, and
	 * the other rows are checked again, since one of them may have been a duplicate of it.
	 */
	public void fireDeleteEvent(int rowIndex) {
		// Column 2 holds the Identifier (class, array, name, lock, delete).
		Identifier id = (Identifier)model.getValueAt(rowIndex, 2);
		errors.remove(id.getId());
		fireIdentifierState(id.getId(), VALID);
		// The deleted row is skipped: it is still in the model, but its identifier has left the
		// pool, and a check would report an error after the VALID above.
		checkRows(rowIndex);
	}
	
	/**
	 * Checks a name of the table. Returns -1 if it is valid, otherwise the first error found:
	 * EMPTY, NO_IDENTIFIER, RESERVED_WORD, CLASS_NAME, DUPLICATE (with the pool) or IN_USE (with
	 * the context).
	 */
	public int checkIdentifier(Identifier id) {
		String name = id.getName();
		// The first failing check wins: "class" gives RESERVED_WORD, "2x" NO_IDENTIFIER and " "
		// EMPTY only after trimming.
		if (name == null || name.length() == 0)
			return EMPTY;
		// ASCII letters only, so "zähler" is NO_IDENTIFIER.
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			return NO_IDENTIFIER;
		if (RESERVED_WORDS.contains(name))
			return RESERVED_WORD;
		// A class name can never be a variable name, in any mode.
		if (context.getClassManager().getClassDef(name) != null)
			return CLASS_NAME;
		// Without a pool there is no duplicate check.
		if (ip != null && ip.isDuplicate(id))
			return DUPLICATE;
		// ATTRIBUTE_DIALOG has no IN_USE check.
		if (mode == VariableDefinitionDialog.PARAMETER_DIALOG) {
			// a local variable of the method: an object that is neither parameter nor attribute
			if (context.isObject(name) && context.getParameterType(name) == null && context.getAttributeType(name) == null)
				return IN_USE;
		} else if (mode == VariableDefinitionDialog.VARIABLE_DIALOG) {
			if (context.getParameterType(name) != null)
				return IN_USE;
		}
		return VALID;
	}
	
	/**
	 * Gives every unnamed identifier of the model a generated name and reports its state.
	 */
	void nameNewIdentifiers() {
		if (model == null)
			return;
		for (int r=0; r<model.getRowCount(); r++) {
			Identifier id = (Identifier)model.getValueAt(r, 2);
			if (id != null && id.getName() == null) {
				String name = model.genId();
				// genId skips the names of the context; this also skips the table's names
				while (checkName(name) != VALID) {
					name = model.genId();
				}
				// The name is set before checkRow, so the state reported is that of the new name.
				id.setName(name);
				checkRow(r);
			}
		}
	}
	
	/**
	 * Checks a name that no row has yet, so any row with this name counts as a duplicate.
	 */
	int checkName(String name) {
		// The fresh identifier is not in the pool, so any pooled identifier with this name counts
		// as a duplicate. Each call uses up a key of Identifier's counter.
		return checkIdentifier(Identifier.createIdentifier(name));
	}
	
	/**
	 * Checks every row but the one given (-1 for none) and reports the states.
	 */
	void checkRows(int exceptRow) {
		if (model == null)
			return;
		for (int r=0; r<model.getRowCount(); r++) {
			// -1 matches no row, so every row is checked.
			if (r != exceptRow)
				checkRow(r);
		}
	}
	
	void checkRow(int r) {
		Identifier id = (Identifier)model.getValueAt(r, 2);
		// a locked row cannot be edited, so it never holds up the dialog
		int state = model.isCellEditable(r, 2)? checkIdentifier(id): VALID;
		// The errors table must match the reported states, since the renderer paints a row red
		// from it.
		if (state == VALID)
			errors.remove(id.getId());
		else
			errors.put(id.getId(), Integer.valueOf(state));
		// Reported even if the state is unchanged, so listeners hear about every checked row.
		fireIdentifierState(id.getId(), state);
	}
	
	synchronized void fireIdentifierState(String id, int state) {
		IdentifierStateEvent evt = new IdentifierStateEvent(this, id, state);
		for (int i=0; i<listeners.size(); i++) {
			listeners.elementAt(i).identifierStateChanged(evt);
		}
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Identifier id = (Identifier)value;
		// null lets the renderer take the table's colour again
		renderer.setForeground((id != null && errors.containsKey(id.getId()))? Color.RED: null);
		return renderer.getTableCellRendererComponent(table, (id == null)? "": id.toString(), isSelected, hasFocus, row, column);
	}
	
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The same object stays in the pool, so renaming it in stopCellEditing is at once seen by
		// the duplicate check.
		identifier = (Identifier)value;
		tfName.setText(identifier.toString());
		return tfName;
	}
	
	/**
	 * A mouse starts editing with a double click, like the table's own text editor; a key
	 * typed on the cell starts it at once.
	 */
	@Override
	public boolean isCellEditable(EventObject e) {
		if (e instanceof MouseEvent)
			return ((MouseEvent)e).getClickCount() >= 2;
		return true;
	}
	
	/**
	 * The edited identifier, renamed by stopCellEditing.
	 */
	@Override
	public Object getCellEditorValue() {
		return identifier;
	}
	
	/**
	 * Gives the identifier the typed name, hands it to the table and checks all rows, because
	 * the new name may make or end a duplicate.
	 */
	@Override
	public boolean stopCellEditing() {
		if (identifier != null)
			identifier.setName(tfName.getText().trim());
		// The table stores the identifier first; the rows are then checked with the new name
		// already set on the object.
		fireEditingStopped();
		checkRows(-1);
		// Always true: every name is accepted and only marked if it is invalid, never refused.
		return true;
	}
}
