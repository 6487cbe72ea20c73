/*
 * Builds the parameter dialog for Ball.kick, shows it, and drives it from ModalAnswer steps on the
 * event thread. The steps find the MSTable and buttons by walking the component tree, edit cells
 * through the table's own editors and read the model back. Clicking OK inside the steps closes the
 * dialog, so showDialog returns APPROVED and getVariables can then be checked outside.
 */
package evnovel.hooplu.editor.elements.MSTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.editor.elements.ExtResourceBundle;
import evnovel.hooplu.editor.elements.ModalAnswer;
import evnovel.hooplu.editor.elements.VariableDefinitionDialog;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Component;
import java.awt.Container;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * The variable table as the parameter dialog joins it (VariableDefinitionDialog over MSTable and
 * ParameterTableModel), shown and answered as MethodHeader opens it for a method's parameters.
 */
public class MSTableTest {

	private final ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
	private final ClassManager cm = new ClassManager();
	private final ClassDef ball = cm.createClassDef("Ball");
	/**
	 * kick starts with the single parameter n of type Integer, so n fills row 0 and each added row
	 * becomes row 1.
	 */
	private final Signature kick = ball.addMethod("kick", new VarDecl[] { new VarDecl("n", "Integer") });
	private final MethodDef kickDef = ball.getMethod("kick");

	/**
	 * JUnit makes a new instance for each test, so each dialog starts from its own model holding
	 * only n.
	 */
	private VariableDefinitionDialog parameterDialog() {
		VariableDefinitionDialog vdd = new VariableDefinitionDialog(null, "Ball.kick", kick.getContext(), rb,
				VariableDefinitionDialog.PARAMETER_DIALOG);
		vdd.setVariables(ball, kickDef, kick, kick.getParams());
		return vdd;
	}

	/** The first component of the class in the dialog (and, for a text, with that text). */
	private static <T extends Component> T find(Container c, Class<T> cl, String text) {
		// The search is depth first in component order, so a match inside an earlier panel wins
		// over a later sibling. A text is compared with a JLabel's text and otherwise with a
		// JButton's, so a text is only passed together with one of those two classes.
		for (Component child : c.getComponents()) {
			if (cl.isInstance(child) && (text == null || text.equals(child instanceof JLabel
					? ((JLabel) child).getText() : ((JButton) child).getText()))) {
				return cl.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, cl, text);
				if (t != null) {
					return t;
				}
			}
		}
		// Null when nothing matches, which the duplicate test uses to show that its message label
		// is gone.
		return null;
	}

	@Test
	public void editorsHandTheModelTheValuesItsCastsExpect() throws Throwable {
		VariableDefinitionDialog vdd = parameterDialog();
		ModalAnswer a = new ModalAnswer(vdd, () -> {
			MSTable t = find(vdd, MSTable.class, null);
			find(vdd, JButton.class, rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_ADD")).doClick();
			// One row for n, plus the one just added.
			assertEquals(2, t.getRowCount());

			// Column 0 edits the type with a combo box, column 1 the array flag with a check box
			// and column 2 the name with a text field; each editCellAt first stops the editor
			// still open, which hands its value to the model.
			assertTrue(t.editCellAt(1, 0));
			((JComboBox<?>) t.getEditorComponent()).setSelectedItem("String");
			assertTrue(t.editCellAt(1, 1));
			((JCheckBox) t.getEditorComponent()).doClick();
			assertTrue(t.editCellAt(1, 2));
			((JTextField) t.getEditorComponent()).setText("names");
			// Only the last editor is still open, so it has to be stopped by hand.
			t.getCellEditor().stopCellEditing();
			// The lock flag is the program's: it is never edited and stays a Boolean.
			assertFalse(t.editCellAt(1, 3));
			assertFalse(t.isEditing());

			// The model keeps the ClassDef itself for the type, an ArrayType and an Identifier for
			// flag and name, and a plain Boolean for the lock.
			assertSame(cm.getClassDef("String"), t.getModel().getValueAt(1, 0));
			assertSame(ArrayType.class, t.getModel().getValueAt(1, 1).getClass());
			assertSame(Identifier.class, t.getModel().getValueAt(1, 2).getClass());
			assertEquals(Boolean.FALSE, t.getModel().getValueAt(1, 3));
			find(vdd, JButton.class, rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_OK")).doClick();
		});
		int result = vdd.showDialog();
		a.check();
		assertEquals(VariableDefinitionDialog.APPROVED, result);

		VarDecl[] ps = vdd.getVariables();
		assertEquals(2, ps.length);
		assertEquals("n", ps[0].getVarName());
		assertEquals("names", ps[1].getVarName());
		// The array flag turns the type String into [String].
		assertEquals("[String]", ps[1].getVarType());
	}

	@Test
	public void identifierPoliceFindsADuplicateAndForgetsADeletedName() throws Throwable {
		VariableDefinitionDialog vdd = parameterDialog();
		String duplicate = rb.getString("VARIABLE_DEFINITION_DIALOG.ERROR_MESSAGE_05");
		ModalAnswer a = new ModalAnswer(vdd, () -> {
			MSTable t = find(vdd, MSTable.class, null);
			JButton ok = find(vdd, JButton.class, rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_OK"));
			find(vdd, JButton.class, rb.getString("VARIABLE_DEFINITION_DIALOG.BUTTON_ADD")).doClick();
			assertTrue(ok.isEnabled());

			assertTrue(t.editCellAt(1, 2));
			((JTextField) t.getEditorComponent()).setText("n");
			t.getCellEditor().stopCellEditing();
			// Row 1 named n repeats row 0, so OK turns off and the duplicate message shows.
			assertFalse(ok.isEnabled());
			assertNotNull(find(vdd, JLabel.class, duplicate));

			// The first row's delete button.
			assertTrue(t.editCellAt(0, 4));
			((JButton) t.getEditorComponent()).doClick();
			// Deleting row 0 leaves only the renamed row, so the name is unique again and the
			// message goes.
			assertEquals(1, t.getRowCount());
			assertTrue(ok.isEnabled());
			assertNull(find(vdd, JLabel.class, duplicate));
			ok.doClick();
		});
		int result = vdd.showDialog();
		a.check();
		assertEquals(VariableDefinitionDialog.APPROVED, result);
		assertEquals(1, vdd.getVariables().length);
		assertEquals("n", vdd.getVariables()[0].getVarName());
	}
}
