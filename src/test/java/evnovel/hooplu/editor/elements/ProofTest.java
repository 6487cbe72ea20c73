package evnovel.hooplu.editor.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Faults found while building a whole program in the editor as a user does: a new project of a
 * real Hooplu window, driven through its class tab, with the dialogs answered for the user.
 */
public class ProofTest {

	private final ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
	private Hooplu editor;
	private ClassView program;
	private final Vector<Thread> answers = new Vector<Thread>();
	private final Vector<Throwable> failures = new Vector<Throwable>();

	@Before
	public void newProject() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			editor = new Hooplu(rb, null) {
				{
					newProject();
				}
			};
			editor.setSize(1000, 700);
			editor.setVisible(true);
			program = ClassView.getClassView("Program");
		});
	}

	@After
	public void closeEditor() throws Exception {
		SwingUtilities.invokeAndWait(() -> editor.dispose());
	}

	/** Answers the next shown dialog of exactly this class on the event thread, then closes it. */
	private <W extends Window> void answer(Class<W> type, Consumer<W> steps) {
		Thread t = new Thread(() -> {
			try {
				W w = null;
				for (long end = System.currentTimeMillis() + 10000; w == null && System.currentTimeMillis() < end;) {
					for (Window x : Window.getWindows()) {
						if (x.getClass() == type && x.isShowing()) {
							w = type.cast(x);
						}
					}
					Thread.sleep(10);
				}
				assertNotNull("no " + type.getSimpleName() + " was shown", w);
				W dialog = w;
				SwingUtilities.invokeAndWait(() -> {
					try {
						steps.accept(dialog);
					} finally {
						dialog.dispose();
					}
				});
			} catch (Throwable e) {
				failures.add(e.getCause() != null ? e.getCause() : e);
			}
		});
		answers.add(t);
		t.start();
	}

	/** Adds a row of each type and name (type, name, type, name, ...) and presses OK. */
	private void answerVariables(String... typesAndNames) {
		answer(VariableDefinitionDialog.class, d -> {
			for (int i = 0; i < typesAndNames.length; i += 2) {
				d.btAdd.doClick();
				int row = d.tbParameterList.getRowCount() - 1;
				d.tbParameterList.editCellAt(row, 0);
				((JComboBox<?>) d.tbParameterList.getEditorComponent()).setSelectedItem(typesAndNames[i]);
				d.tbParameterList.editCellAt(row, 2);
				((JTextField) d.tbParameterList.getEditorComponent()).setText(typesAndNames[i + 1]);
				d.tbParameterList.getCellEditor().stopCellEditing();
			}
			d.btOk.doClick();
		});
	}

	/** Runs a user's action on the event thread and waits for the dialogs it showed. */
	private void user(Runnable action) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			for (Thread t : answers) {
				t.join(10000);
			}
			answers.clear();
		}
		if (!failures.isEmpty()) {
			throw failures.remove(0);
		}
	}

	/**
	 * A local variable declared after the return type was chosen is offered on the return line,
	 * and editing the variables again keeps the chosen return value.
	 */
	@Test
	public void returnLineOffersLaterLocalsAndKeepsItsChoice() throws Throwable {
		answer(IdentifierInputDialog.class, d -> {
			d.tfName.setText("summe");
			d.btOk.doClick();
		});
		answerVariables();
		user(() -> {
			program.ch.lbVisibility.dispatchEvent(new MouseEvent(program.ch.lbVisibility, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			((JMenuItem) program.ch.menu.menu.getComponent(1)).doClick();
		});
		MethodBlock m = (MethodBlock) program.mb.getComponent(1);
		Signature s = m.signature;
		user(() -> m.mh.cbReturnType.getEditableComp().setSelectedItem("Integer"));

		answerVariables("Integer", "ergebnis");
		user(() -> m.vb.btVariables.getEditableComp().doClick());
		user(() -> m.clRet.cbReturnObj.setSelectedObject("ergebnis"));
		InstrReturn ret = (InstrReturn) s.getInstruction(s.getInstructionCount() - 1);
		assertEquals("ergebnis", ret.getReturnObj());

		answerVariables("Integer", "x");
		user(() -> m.vb.btVariables.getEditableComp().doClick());
		assertEquals("ergebnis", ret.getReturnObj());
		assertTrue(program.getClassDef().getContext().getClassManager().toJava(rb, "Program").contains("return ergebnis;"));
	}
}
