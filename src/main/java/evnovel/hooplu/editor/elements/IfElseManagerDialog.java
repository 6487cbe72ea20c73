/*
 * Lets the user edit the condition blocks of an if-else instruction in a modal dialog. showDialog
 * copies the instruction's blocks from index 1 onward into a one-column table and sets the
 * checkbox from whether an else block exists. The add, delete, up and down buttons change only
 * that table. OK writes the table's order back into the instruction, deletes blocks dropped from
 * it, and creates or deletes the else block to match the checkbox. showDialog blocks until OK or
 * Cancel hides the dialog, then returns APPROVED or CANCEL from the shared state field.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.Block;
import evnovel.hooplu.interpreter.instructions.Condition;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class IfElseManagerDialog extends JDialog implements ActionListener{
	/**
	 * Return values of showDialog, kept in state.
	 */
	public static final int APPROVED = 1;
	public static final int CANCEL = 2;
	/**
	 * Keys into the ResourceBundle passed to the constructor; the BUTTON keys also serve as action
	 * commands.
	 */
	static final String IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED_TITLE = "IF_ELSE_MANAGER_DIALOG.NO_LINE_SELECTED_TITLE";
	static final String IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED = "IF_ELSE_MANAGER_DIALOG.NO_LINE_SELECTED";
	static final String IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_TITLE = "IF_ELSE_MANAGER_DIALOG.WRONG_LINE_SELECTED_TITLE";
	static final String IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_FOR_UP = "IF_ELSE_MANAGER_DIALOG.WRONG_LINE_SELECTED_FOR_UP";
	static final String IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_FOR_DOWN = "IF_ELSE_MANAGER_DIALOG.WRONG_LINE_SELECTED_FOR_DOWN";
	static final String IF_ELSE_MANAGER_DIALOG_ELSE_BLOCK = "IF_ELSE_MANAGER_DIALOG.ELSE_BLOCK";
	static final String IF_ELSE_MANAGER_DIALOG_COL_NAME = "IF_ELSE_MANAGER_DIALOG.COL_NAME";
	static final String BUTTON_OK = "BUTTON.OK";
	static final String BUTTON_CANCEL = "BUTTON.CANCEL";
	static final String BUTTON_ADD = "BUTTON.ADD";
	static final String BUTTON_DELETE = "BUTTON.DELETE";
	static final String BUTTON_UP = "BUTTON.UP";
	static final String BUTTON_DOWN = "BUTTON.DOWN";

	Context context;
	ConditionTableModel ctm;
	
	JTable tblConditions;
	JCheckBox cbElseBlock;
	JButton btCreate;
	JButton btDelete;
	JButton btUp;
	JButton btDown;
	JButton btOk;
	JButton btCancel;
	ResourceBundle rb;
	String sigId;
	/**
	 * Instruction being edited, set by each showDialog call, so actionPerformed relies on
	 * showDialog having run first.
	 */
	InstrIfElse instr;
	int counter;
	int state;
	/**
	 * Owner of the error message boxes.
	 */
	JFrame parent;
	
	public IfElseManagerDialog(JFrame parent, Context context, ResourceBundle rb) {
		super(parent, true);	//  modal
		this.parent = parent;
		this.context = context;
		this.rb = rb;
		// Gap in pixels between buttons, and above each row below the table.
		int ind=5;
		ctm = new ConditionTableModel(rb.getString(IF_ELSE_MANAGER_DIALOG_COL_NAME));
		tblConditions = new JTable(ctm);
		cbElseBlock = new JCheckBox(rb.getString(IF_ELSE_MANAGER_DIALOG_ELSE_BLOCK));
		btCreate = new JButton(rb.getString(BUTTON_ADD));
		btDelete = new JButton(rb.getString(BUTTON_DELETE));
		btUp = new JButton(rb.getString(BUTTON_UP));
		btDown = new JButton(rb.getString(BUTTON_DOWN));
		// Action commands are the resource keys, so actionPerformed matches fixed keys rather than
		// the translated labels.
		btCreate.setActionCommand(BUTTON_ADD);
		btDelete.setActionCommand(BUTTON_DELETE);
		btUp.setActionCommand(BUTTON_UP);
		btDown.setActionCommand(BUTTON_DOWN);
		btCreate.addActionListener(this);
		btDelete.addActionListener(this);
		btUp.addActionListener(this);
		btDown.addActionListener(this);
		Box pContr1 = Box.createHorizontalBox();
		pContr1.add(btCreate);
		pContr1.add(Box.createHorizontalStrut(ind));
		pContr1.add(btDelete);
		pContr1.add(Box.createHorizontalStrut(ind));
		pContr1.add(btUp);
		pContr1.add(Box.createHorizontalStrut(ind));
		pContr1.add(btDown);
		btOk = new JButton(rb.getString(BUTTON_OK));
		btCancel = new JButton(rb.getString(BUTTON_CANCEL));
		btOk.setActionCommand(BUTTON_OK);
		btCancel.setActionCommand(BUTTON_CANCEL);
		btOk.addActionListener(this);
		btCancel.addActionListener(this);
		Box pContr2 = Box.createHorizontalBox();
		pContr2.add(btOk);
		pContr2.add(Box.createHorizontalStrut(ind));
		pContr2.add(btCancel);
		JPanel p = new JPanel();
		GridBagLayout l = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		p.setLayout(l);
        p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        // Row 0: the table's scroll pane fills both directions and, with weighty 1, takes all
        // extra height.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        JScrollPane sp = new JScrollPane(tblConditions);
        p.add(sp);
        l.setConstraints(sp, c);
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        // These insets stay set on the reused constraints, so rows 1 to 3 all get the 5-pixel top
        // gap.
        c.insets = new Insets(ind,0,0,0);
        p.add(cbElseBlock);
        l.setConstraints(cbElseBlock, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Row 2 holds the add, delete, up and down buttons, right-aligned.
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.EAST;
        p.add(pContr1);
        l.setConstraints(pContr1, c);
        c.gridx = 0;
        c.gridy = 3;
        // Row 3 holds OK and Cancel, also right-aligned.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.EAST;
        p.add(pContr2);
        l.setConstraints(pContr2, c);		
		this.getContentPane().add(p);
	}
	
	public int showDialog(InstrIfElse instr) {
		counter = 1;
		sigId = instr.getSignatureId();
		this.instr =instr;
		// The model may still hold rows from an earlier call, so it is emptied first.
		ctm.clear();
		int l = instr.getIfBlockCount();
		// Starts at 1: the block at index 0 is never shown and never removed on OK, so the table
		// governs only the blocks after the first.
		for (int i = 1; i < l; i++) {
			Block b = instr.getIfBlock(i);
			ctm.addRow(b);
		}
		cbElseBlock.setSelected(instr.getElseBlock() != null);
 		pack();
 		Dimension d = this.getMinimumSize();
 		// Raises the minimum width to at least 400 pixels and keeps the packed height.
 		d.width = Math.max(d.width, 400);
 		this.setMinimumSize(d);
		if (Hooplu.mainFrame != null) {
			int x = Hooplu.mainFrame.getX();
			int y = Hooplu.mainFrame.getY();
			int w = Hooplu.mainFrame.getWidth();
			int h = Hooplu.mainFrame.getHeight();
			int dw = this.getWidth();
			int dh = this.getHeight();
			// Centres on the main window; e.g. x 100, width 800 and dialog width 400 give 100 +
			// (800 - 400) / 2 = 300.
			this.setLocation(x+(w-dw)/2, y+(h-dh)/2);
		}
		// Returns only after setVisible(false) in actionPerformed, since the dialog is modal.
		// Closing the window is a cancel, also when the dialog was approved before.
		state = CANCEL;
		setVisible(true);
		return state;
	}
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(BUTTON_OK)) {
			int bc = instr.getIfBlockCount();
			Vector<Block> bs = new Vector<Block>();
			// bs starts as the list of every current block after the first.
			for (int i = 1; i < bc; i++) {
				bs.add(instr.getIfBlock(i));
			}
			// Removing index 1 bc-1 times shifts each later block down in turn, leaving only block
			// 0.
			for (int i = 1; i < bc; i++) {
				instr.removeIfBlock(1);
			}
			// Re-adds the table rows in table order and strikes each one from bs; blocks made by
			// Add are not in bs, so removing them does nothing. Example: blocks B0 B1 B2 B3 and
			// table rows B3 N give B0 B3 N, and bs ends as B1 B2.
			for (int i = 0; i < ctm.lines.size(); i++) {
				instr.addIfBlock(ctm.lines.elementAt(i));
				bs.remove(ctm.lines.elementAt(i));
			}
			// Whatever is left in bs was removed from the table, so those blocks are deleted now.
			for (int i = 0; i < bs.size(); i++) {
				bs.elementAt(i).deleteBlock();
			}
			// A checked box keeps an existing else block and creates one only when missing; an
			// unchecked box deletes any existing one.
			if (cbElseBlock.isSelected() && (instr.getElseBlock() == null)) {
				instr.setElseBlock(new Block(instr,context));
			}
			else if (!cbElseBlock.isSelected()) {
				Block b = instr.getElseBlock();
				if (b != null) b.deleteBlock();
				instr.setElseBlock(null);
			}
			System.out.println("~~ # of if Blocks: "+instr.getIfBlockCount());
			state = APPROVED;
			setVisible(false);
		}
		else if(e.getActionCommand().equals(BUTTON_CANCEL)) {
			// Writes none of the table's rows or the checkbox back into instr; the next showDialog
			// reloads the table from the instruction.
			state = CANCEL;
			setVisible(false);
		}
		else if (e.getActionCommand().equals(BUTTON_ADD)) {
			Condition c;
			String obj = null;
			String method = null;
			String[] params = null;
			// Add prefers the first object of type Boolean, which becomes the condition directly.
			Enumeration<String> bools = context.getObjects("Boolean");
			if (!bools.hasMoreElements()) {
				// With no Boolean object, takes the first object of any type and looks for a
				// method on it that returns Boolean; with no objects at all, nothing is added.
				bools = context.getObjects();
				if (!bools.hasMoreElements()) return;
				obj = bools.nextElement();
				String type = context.getType(obj);
				// For an array the condition uses element 0: the literal "0" goes into the literal
				// pool and the returned name becomes the index. The type to search becomes what
				// VarDecl.arrayType returns. If the pool throws, the trace is printed and obj and
				// type stay as they were.
				if (VarDecl.isArrayType(type)) {
					try {
						String val = "0";
						String lt = context.getClassManager().getLiteralPool().addLiteral(val, new Counter());
						obj += "["+lt+"]";
						type = VarDecl.arrayType(type);
					} catch (ExecutionException e1) {
						e1.printStackTrace();
					}
				}
				System.out.println("type="+type);
				ClassDef cd = context.getClassManager().getClassDef(type);
				// Stops at the first method whose first signature returns Boolean; params gets one
				// slot per parameter of that signature.
				for (Enumeration<MethodDef> mds = cd.getMethods();mds.hasMoreElements() && method == null;) {
					MethodDef md = mds.nextElement();
					MethodDef.Signature s = md.getFirstSignature();
					if (s.getReturnType().equals("Boolean")) {
						method = md.getName();
						params = new String[s.getParams().length];
					}
				}
				// params stays null if no Boolean method was found; then no condition is added.
				if (params == null) return;
				// Each argument is the text null.
				for (int i = 0; i < params.length; i++) {
					params[i] = "null";
				}
				c = new Condition(context, sigId, instr, obj, method, params);
			}
			else {
				obj = bools.nextElement();
				c = new Condition(context, instr.getSignatureId(), instr, obj);
			}
			// The new block holds just this condition and is appended as the last row.
			Block b = new Block(instr, context);
			b.addCondition(c);
			ctm.addRow(b);
		}
		else if (e.getActionCommand().equals(BUTTON_DELETE)) {
			// getSelectedRow gives -1 when no row is selected.
			int r = tblConditions.getSelectedRow();
			if (-1 < r) ctm.removeRow(r);
			else JOptionPane.showMessageDialog(parent,
					rb.getString(IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED),
					rb.getString(IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED_TITLE),
					JOptionPane.ERROR_MESSAGE);
		}
		else if (e.getActionCommand().equals(BUTTON_UP)) {
			int r = tblConditions.getSelectedRow();
			switch (r) {
			case -1:
				JOptionPane.showMessageDialog(parent,
						rb.getString(IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED),
						rb.getString(IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED_TITLE),
						JOptionPane.ERROR_MESSAGE);
				break;
			// Row 0 is already first and cannot move up.
			case 0:
				JOptionPane.showMessageDialog(parent,
						rb.getString(IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_FOR_UP),
						rb.getString(IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_TITLE),
						JOptionPane.ERROR_MESSAGE);
				break;
			default:
				// Moves the block one row up by removing it and reinserting it at r-1.
				Block b = (Block)ctm.getValueAt(r, 0);
				ctm.removeRow(r);
				ctm.insertRow(b, r-1);
				break;
			}
		}
		else if (e.getActionCommand().equals(BUTTON_DOWN)) {
			int r = tblConditions.getSelectedRow();
			if (r < 0) {
				JOptionPane.showMessageDialog(parent,
						rb.getString(IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED),
						rb.getString(IF_ELSE_MANAGER_DIALOG_NO_LINE_SELECTED_TITLE),
						JOptionPane.ERROR_MESSAGE);
			}
			else if (ctm.lines.size() <= (r+1)) {
				JOptionPane.showMessageDialog(parent,
						rb.getString(IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_FOR_DOWN),
						rb.getString(IF_ELSE_MANAGER_DIALOG_WRONG_LINE_SELECTED_TITLE),
						JOptionPane.ERROR_MESSAGE);
			}
			else {
				Block b = (Block)ctm.getValueAt(r, 0);
				System.out.println(b.toString());
				ctm.removeRow(r);
				// After removal the list is one shorter, so r+1 can equal its size, and insertRow
				// then appends.
				ctm.insertRow(b, r+1);
			}
		}
	}
	
	/**
	 * Table model over a list of Blocks; the dialog also reads lines directly. Every change fires
	 * fireTableStructureChanged.
	 */
	class ConditionTableModel extends AbstractTableModel {
		Vector<Block> lines = new Vector<Block>();
		String colName;
		public ConditionTableModel(String colName) {
			super();
			this.colName = colName;
		}

		public int getRowCount() {
			return lines.size();
		}
		public int getColumnCount() {
			return 1;
		}
		public String getColumnName(int columnIndex) {
			if (columnIndex == 0) return colName;
			return null;
		}
		/**
		 * Cells hold Block objects, although the reported column class is String.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 0) return String.class;
			return null;
		}
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
		public Object getValueAt(int rowIndex, int columnIndex) {
			if ((0 <= rowIndex) && (rowIndex < lines.size()) && (columnIndex == 0)) return lines.elementAt(rowIndex);
			return null;
		}
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if ((0 <= rowIndex) && (rowIndex <= lines.size()) && (columnIndex == 0)) {
				lines.set(rowIndex,(Block)aValue);
				fireTableStructureChanged();
			}
		}
		public void addRow(Object aValue) {
			lines.add((Block)aValue);
			fireTableStructureChanged();
		}
		public void insertRow(Object aValue, int idx) {
			// idx may equal the size, which appends; an index outside 0..size is ignored.
			if ((0 <= idx) && (idx <= lines.size())) {
				lines.insertElementAt((Block)aValue, idx);
				fireTableStructureChanged();
			}
		}
		public void removeRow(int rowIndex) {
			// Out-of-range rows are ignored.
			if ((0 <= rowIndex) && (rowIndex < lines.size())) {
				lines.remove(rowIndex);
				fireTableStructureChanged();
			}
		}
		public void clear() {
			lines.setSize(0);
			fireTableStructureChanged();
		}
	}
}
