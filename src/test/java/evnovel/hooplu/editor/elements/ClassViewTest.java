/*
 * Edits classes and method signatures in a new project of a real Hooplu window, the way a user
 * would, and checks the results in the ClassDef, signatures, locks, view components and the Java
 * or XML output from the ClassManager. Classes are added with the Create class menu item,
 * constructors and methods with the class popup menu, and each change goes through the header's
 * buttons and combo boxes. Before the action that opens a dialog, answer() queues a ModalAnswer
 * for that dialog, and user() hands the queue to ModalAnswer.user together with the action.
 * Helpers reach view fields such as ch, mb, cb and mh directly, and some tests use CodeLineTest's
 * static helpers for code lines.
 */
package evnovel.hooplu.editor.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Editing classes and method signatures in the editor: a new project of a real Hooplu window, its
 * class tabs (ClassView) driven through their headers' buttons, combo boxes and popup menu, with
 * the name and variable dialogs answered for the user.
 */
public class ClassViewTest {

	private final ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
	private Hooplu editor;
	/**
	 * The first JTabbedPane found in the content pane, which holds one ClassView per class.
	 */
	private JTabbedPane tabs;
	private final Vector<ModalAnswer> answers = new Vector<ModalAnswer>();

	@Before
	public void newProject() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The instance initializer runs after the Hooplu constructor, which gets no file, and
			// calls newProject(), so the window opens with the Program class and no load.
			editor = new Hooplu(rb, null) {
				{
					newProject();
				}
			};
			tabs = find(editor.getContentPane(), JTabbedPane.class);
			editor.setSize(1000, 700);
			editor.setVisible(true);
		});
	}

	@After
	public void closeEditor() throws Exception {
		SwingUtilities.invokeAndWait(() -> editor.dispose());
	}

	/* ------------------------------------------------------------------ helpers */

	private static <T> T find(Container c, Class<T> cl) {
		// Depth first: a child is tested before its own children, and the first match is returned;
		// null if none.
		for (Component child : c.getComponents()) {
			if (cl.isInstance(child)) {
				return cl.cast(child);
			}
			if (child instanceof Container) {
				T t = find((Container) child, cl);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Answers the next dialog of exactly this class for the user: once it shows, the steps run on
	 * the event thread; a dialog they leave open is closed.
	 */
	private <W extends Window> void answer(Class<W> type, Consumer<W> steps) {
		// Matches on the exact class, so JDialog.class matches the plain JDialog that JOptionPane
		// creates, but not a subclass such as VariableDefinitionDialog.
		answers.add(new ModalAnswer(w -> w.getClass() == type, w -> steps.accept(type.cast(w))));
	}

	/** Types a name into the name dialog and presses OK. */
	private void answerName(String name) {
		answer(IdentifierInputDialog.class, d -> {
			// OK must be enabled for a valid new name; if it is not, the assertion fails inside
			// the dialog.
			d.tfName.setText(name);
			assertTrue(d.btOk.isEnabled());
			d.btOk.doClick();
		});
	}

	/**
	 * Runs a user's action on the event thread, then checks the dialogs it showed (answers still
	 * waiting for a dialog when the action failed are dropped).
	 */
	private void user(Runnable action) throws Throwable {
		ModalAnswer.user(action, answers);
	}

	/** Clicks the item of the editor's menu bar that has this action command. */
	private void menu(String command) throws Throwable {
		user(() -> {
			// Searches only the menu bar's menus; getItem returns null for separators, which is
			// why null items are skipped.
			for (int i = 0; i < editor.getJMenuBar().getMenuCount(); i++) {
				JMenu m = editor.getJMenuBar().getMenu(i);
				for (int j = 0; j < m.getItemCount(); j++) {
					JMenuItem item = m.getItem(j);
					if (item != null && command.equals(item.getActionCommand())) {
						item.doClick();
						return;
					}
				}
			}
			throw new AssertionError("no menu item " + command);
		});
	}

	private ClassView view(String className) {
		// Linear search by tab title; null when no tab has that name, which tests use to check
		// that a deleted class has no tab.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (tabs.getTitleAt(i).equals(className)) {
				return (ClassView) tabs.getComponentAt(i);
			}
		}
		return null;
	}

	private ClassManager cm() {
		// Reaches the class manager through the Program view, which every project here has.
		return view("Program").getClassDef().getContext().getClassManager();
	}

	/** Klasse > Neue Klasse with the name typed in. */
	private ClassView newClass(String name) throws Throwable {
		answerName(name);
		menu("PROGRAM.MENU.CREATE_CLASS");
		return view(name);
	}

	/**
	 * Opens the class popup menu with the right mouse button on the class header (the trigger
	 * comes with the press, as on Linux) and chooses an entry (0 = Insert constructor, 1 = Insert
	 * method).
	 */
	private void popup(ClassView cv, int item) throws Throwable {
		user(() -> {
			tabs.setSelectedComponent(cv);
			editor.validate();
			// Lays out the newly selected tab, then sends a right-button press with the popup
			// trigger set to the header's visibility label; the popup must be visible before an
			// entry is clicked.
			cv.ch.lbVisibility.dispatchEvent(new MouseEvent(cv.ch.lbVisibility, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			assertTrue(cv.ch.menu.menu.isVisible());
			((JMenuItem) cv.ch.menu.menu.getComponent(item)).doClick();
		});
	}

	/** Class popup > Insert method, with the name and the parameter types given. */
	private MethodBlock newMethod(ClassView cv, String name, String... types) throws Throwable {
		answerName(name);
		answerVariables(types);
		popup(cv, 1);
		// The newly inserted method's block is the last component in the method panel.
		return (MethodBlock) cv.mb.getComponent(cv.mb.getComponentCount() - 1);
	}

	/** Adds a row of each type to the variable table and presses OK. */
	private void answerVariables(String... types) {
		answer(VariableDefinitionDialog.class, d -> {
			for (String type : types) {
				d.btAdd.doClick();
				// A new row is appended at the end; column 0 holds its class.
				setCell(d, d.tbParameterList.getRowCount() - 1, 0, type);
			}
			assertTrue(d.btOk.isEnabled());
			d.btOk.doClick();
		});
	}

	/** Edits a cell of the variable table as the user does: class, array flag or name. */
	private static void setCell(VariableDefinitionDialog d, int row, int column, Object value) {
		// Starts editing the cell. The editor component depends on the column: 0 is a class combo
		// box, 1 an array checkbox that toggles, 2 a name field, and any other column a button (4
		// deletes the row). Editing is stopped only if it is still running, which commits the
		// value.
		assertTrue(d.tbParameterList.editCellAt(row, column));
		Component c = d.tbParameterList.getEditorComponent();
		if (column == 0) {
			((JComboBox<?>) c).setSelectedItem(value);
		} else if (column == 1) {
			((JCheckBox) c).doClick();
		} else if (column == 2) {
			((JTextField) c).setText((String) value);
		} else {
			((JButton) c).doClick();
		}
		if (d.tbParameterList.isEditing()) {
			d.tbParameterList.getCellEditor().stopCellEditing();
		}
	}

	/** Chooses the superclass in the "extends" box, as after pointing at it. */
	private void extend(ClassView cv, String superClass) throws Throwable {
		user(() -> {
			// Refreshes first so that classes created since the box was filled can be chosen;
			// selecting "" removes the superclass.
			cv.ch.cbExtendsClass.refreshClasses();
			cv.ch.cbExtendsClass.getEditableComp().setSelectedItem(superClass);
		});
	}

	/** The one signature listed. */
	private static Signature only(Enumeration<Signature> sigs) {
		// Fails with NoSuchElementException if there is none, and with an assertion if there is
		// more than one.
		Signature s = sigs.nextElement();
		assertFalse(sigs.hasMoreElements());
		return s;
	}

	/* ------------------------------------------------------------------ class header */

	@Test
	public void renameClass() throws Throwable {
		// Hund gets a second constructor taking a String and two overloads of bellen, one without
		// parameters and one taking an Integer.
		ClassView hund = newClass("Hund");
		answerVariables("String");
		popup(hund, 0);
		newMethod(hund, "bellen");
		newMethod(hund, "bellen", "Integer");
		ClassDef cd = hund.getClassDef();

		answerName("Dackel");
		// Renamed through the class name button, answered with "Dackel".
		user(() -> hund.ch.btClassName.getEditableComp().doClick());
		assertSame(cd, cm().getClassDef("Dackel"));
		assertNull(cm().getClassDef("Hund"));
		assertEquals("Dackel", tabs.getTitleAt(tabs.indexOfComponent(hund)));
		assertSame(hund, ClassView.getClassView("Dackel"));

		// A second constructor and method deleted after the rename (in the rebuilt view) are gone.
		user(() -> ((ConstructorBlock) hund.cb.getComponent(1)).header.btDelete.getEditableComp().doClick());
		user(() -> ((MethodBlock) hund.mb.getComponent(1)).mh.btDelete.getEditableComp().doClick());
		assertEquals("Dackel.Dackel:0", only(cd.getConstructors().getSignatures()).getId());
		assertEquals("Dackel.bellen:0", only(cd.getMethod("bellen").getSignatures()).getId());
		String java = cm().toJava(rb, "Dackel");
		// String and Integer appeared only in the deleted constructor and method, so neither may
		// remain in the Java source.
		assertFalse(java, java.contains("String") || java.contains("Integer"));
	}

	@Test
	public void renamedSubclassLeavesItsSuperclassAndOldNameAlone() throws Throwable {
		ClassView tier = newClass("Tier");
		newMethod(tier, "laut");
		ClassView hund = newClass("Hund");
		extend(hund, "Tier");
		answerName("Dackel");
		user(() -> hund.ch.btClassName.getEditableComp().doClick());
		// The superclass keeps its own method ids and knows its subclass by the new name.
		assertEquals("Tier.laut:0", only(tier.getClassDef().getMethod("laut").getSignatures()).getId());
		assertTrue(cm().toJava(rb, "Tier").contains("void laut ()"));
		assertEquals("Dackel", tier.getClassDef().getSubClasses().nextElement());

		// A new class under the old name, used as the superclass, locks only itself.
		newClass("Hund");
		// Moves Dackel's superclass from Tier to the new Hund, which releases Tier.
		extend(hund, "Hund");
		assertFalse(tier.getClassDef().hasSubClasses());
		// The new Hund is locked because it is a superclass, while the renamed view's name and
		// delete buttons stay editable.
		assertTrue(cm().isClassLocked("Hund"));
		assertTrue(hund.ch.btClassName.editable);
		assertTrue(hund.ch.btDelete.editable);
	}

	@Test
	public void chooseChangeAndRemoveSuperclass() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock tierLaut = newMethod(tier, "laut");
		ClassView hund = newClass("Hund");
		MethodBlock laut = newMethod(hund, "laut");
		ConstructorBlock constructor = (ConstructorBlock) hund.cb.getComponent(0);
		Signature s = constructor.signature;

		// Choosing Tier inserts a super call as the constructor's first instruction, marks
		// Hund.laut as overriding and Tier.laut as overridden, and fixes Tier.laut's return type.
		extend(hund, "Tier");
		assertSame(tier.getClassDef(), hund.getClassDef().getSuperClass());
		assertTrue(s.getInstruction(0) instanceof InstrCallConstructor);
		assertNotNull(constructor.clConstructorCall);
		assertTrue(laut.mh.overwrites);
		assertTrue(tierLaut.mh.isOW);
		assertFalse(tierLaut.mh.cbReturnType.editable);
		String java = cm().toJava(rb, "Hund");
		assertTrue(java, java.contains("public class Hund extends Tier"));
		assertTrue(java, java.contains("super();"));

		// Switching to Katze releases Tier's lock and both override marks.
		newClass("Katze");
		extend(hund, "Katze");
		assertTrue(cm().toJava(rb, "Hund").contains("extends Katze"));
		assertFalse(cm().isClassLocked("Tier"));
		assertFalse(laut.mh.overwrites);
		assertFalse(tierLaut.mh.isOW);

		// "" removes the superclass together with the super call and its code line.
		extend(hund, "");
		assertNull(hund.getClassDef().getSuperClass());
		assertEquals(0, s.getInstructionCount());
		assertNull(constructor.clConstructorCall);
		assertFalse(cm().toJava(rb, "Hund").contains("extends"));
		assertFalse(cm().isClassLocked("Katze"));
	}

	@Test
	public void editAttributes() throws Throwable {
		ClassView tier = newClass("Tier");
		// Three rows: String name, an Integer array alter, and a third row deleted through column
		// 4, leaving two attributes with alter typed "[Integer]".
		answer(VariableDefinitionDialog.class, d -> {
			d.btAdd.doClick();
			d.btAdd.doClick();
			d.btAdd.doClick();
			setCell(d, 0, 0, "String");
			setCell(d, 0, 2, "name");
			setCell(d, 1, 0, "Integer");
			setCell(d, 1, 1, null);
			setCell(d, 1, 2, "alter");
			setCell(d, 2, 4, null);
			d.btOk.doClick();
		});
		user(() -> tier.ch.btAttributes.getEditableComp().doClick());
		ClassDef cd = tier.getClassDef();
		assertEquals(2, cd.getAttributeCount());
		assertEquals("String", cd.getAttributeType("name"));
		assertEquals("[Integer]", cd.getAttributeType("alter"));
		assertTrue(tier.ch.btAttributes.text.contains("alter"));

		// Rename one, change the type and array flag of the other.
		answer(VariableDefinitionDialog.class, d -> {
			// The table's row order may differ from the order of entry, so each row is found by
			// its name; the check assumes exactly two rows.
			setCell(d, d.ptm.getValueAt(0, 2).toString().equals("name") ? 0 : 1, 2, "rufname");
			int alter = d.ptm.getValueAt(0, 2).toString().equals("alter") ? 0 : 1;
			setCell(d, alter, 0, "Float");
			// Toggling the array flag again turns the array type back into a plain type, here
			// Float.
			setCell(d, alter, 1, null);
			d.btOk.doClick();
		});
		user(() -> tier.ch.btAttributes.getEditableComp().doClick());
		assertEquals(2, cd.getAttributeCount());
		assertNull(cd.getAttributeType("name"));
		assertEquals("String", cd.getAttributeType("rufname"));
		assertEquals("Float", cd.getAttributeType("alter"));
		String java = cm().toJava(rb, "Tier");
		assertTrue(java, java.contains("String rufname;") && java.contains("Float alter;"));
	}

	@Test
	public void deleteClass() throws Throwable {
		ClassView tier = newClass("Tier");
		newMethod(tier, "laut", "Integer");
		// The delete confirmation is a plain JOptionPane dialog, answered YES.
		answer(JDialog.class, d -> find(d, JOptionPane.class).setValue(JOptionPane.YES_OPTION));
		user(() -> tier.ch.btDelete.getEditableComp().doClick());
		assertNull(cm().getClassDef("Tier"));
		assertNull(view("Tier"));
		assertEquals(1, tabs.getTabCount());
		assertFalse(cm().toJava(rb).contains("Tier"));
	}

	/* ------------------------------------------------------------------ class popup */

	@Test
	public void insertConstructor() throws Throwable {
		ClassView tier = newClass("Tier");
		answerVariables("String");
		popup(tier, 0);
		ClassDef cd = tier.getClassDef();
		// Tier now has its default constructor and one taking a String.
		assertEquals(2, cd.getConstructors().getSignatureCount());
		assertEquals(2, tier.cb.getComponentCount());
		assertTrue(cm().toJava(rb, "Tier").contains("public Tier (String p0)"));

		// The same parameter types again are refused.
		answer(VariableDefinitionDialog.class, d -> {
			d.btAdd.doClick();
			setCell(d, 0, 0, "String");
			assertFalse(d.btOk.isEnabled());
			assertEquals(rb.getString("VARIABLE_DEFINITION_DIALOG.SIGNATURE_EXISTS_MESSAGE"), d.lbSgExits.getText());
		});
		popup(tier, 0);
		assertEquals(2, cd.getConstructors().getSignatureCount());
	}

	/** Of two constructors the unlocked one can be deleted, the locked one cannot. */
	@Test
	public void insertedConstructorOfProgramCanBeDeletedProgramConstructorCannot() throws Throwable {
		// Program's own constructor is locked; the added one taking an Integer is not.
		ClassView program = view("Program");
		answerVariables("Integer");
		popup(program, 0);
		ConstructorBlock locked = (ConstructorBlock) program.cb.getComponent(0);
		ConstructorBlock added = (ConstructorBlock) program.cb.getComponent(1);
		assertFalse(locked.header.btDelete.editable);
		assertTrue(added.header.btDelete.editable);

		user(() -> added.header.btDelete.getEditableComp().doClick());
		ClassDef cd = program.getClassDef();
		assertEquals("Program.Program:0", only(cd.getConstructors().getSignatures()).getId());
		assertEquals(1, program.cb.getComponentCount());
		assertFalse(locked.header.btDelete.editable);
		// The no-argument constructor cannot be removed through the ClassDef either.
		assertFalse(cd.removeConstructor(VarDecl.EMPTY_VARDECL_LIST));
	}

	@Test
	public void insertMethod() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock laut = newMethod(tier, "laut", "Integer", "String");
		// A new method returns void and starts with its body collapsed.
		Signature s = laut.signature;
		assertSame(s, only(tier.getClassDef().getMethod("laut").getSignatures()));
		assertEquals("void", s.getReturnType());
		assertEquals(2, s.getParams().length);
		assertFalse(laut.methodBody.isVisible());
		assertTrue(cm().toJava(rb, "Tier").contains("public void laut (Integer p0,String p1)"));

		// In a subclass the method takes over the return type of the method it overrides.
		user(() -> laut.mh.cbReturnType.getEditableComp().setSelectedItem("Float"));
		ClassView hund = newClass("Hund");
		extend(hund, "Tier");
		MethodBlock hundLaut = newMethod(hund, "laut", "Integer", "String");
		assertEquals("Float", hundLaut.signature.getReturnType());
		assertTrue(hundLaut.mh.overwrites);
		assertFalse(hundLaut.mh.cbReturnType.editable);
	}

	/* ------------------------------------------------------------------ method header */

	@Test
	public void renameMethod() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock m = newMethod(tier, "bellen", "Integer");
		// The rename also renews the id, giving Tier.rufen:0.
		answerName("rufen");
		user(() -> m.mh.btMethodName.getEditableComp().doClick());
		ClassDef cd = tier.getClassDef();
		assertNull(cd.getMethod("bellen"));
		assertSame(m.signature, only(cd.getMethod("rufen").getSignatures()));
		assertEquals("Tier.rufen:0", m.signature.getId());
		String java = cm().toJava(rb, "Tier");
		assertTrue(java, java.contains("void rufen (Integer p0)"));
		assertFalse(java, java.contains("bellen"));

		// Rebuilt (as after a class rename), the view shows the renamed method.
		user(() -> tier.refresh());
		assertEquals(1, tier.mb.getComponentCount());
		assertSame(m.signature, ((MethodBlock) tier.mb.getComponent(0)).signature);

		// A name whose method has the same parameter types is refused.
		newMethod(tier, "laut", "Integer");
		// rufen takes an Integer and laut(Integer) already exists, so the name laut disables OK
		// and the method keeps its name.
		answer(IdentifierInputDialog.class, d -> {
			d.tfName.setText("laut");
			assertFalse(d.btOk.isEnabled());
		});
		user(() -> m.mh.btMethodName.getEditableComp().doClick());
		assertEquals("rufen", m.mh.methodDef.getName());
	}

	@Test
	public void editParameters() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock m = newMethod(tier, "laut", "Integer");
		// Names row 0 and adds a String array parameter in row 1; unnamed parameters get p plus
		// their index, such as p1.
		answer(VariableDefinitionDialog.class, d -> {
			setCell(d, 0, 2, "lautstaerke");
			d.btAdd.doClick();
			setCell(d, 1, 0, "String");
			setCell(d, 1, 1, null);
			d.btOk.doClick();
		});
		user(() -> m.mh.btParameters.getEditableComp().doClick());
		VarDecl[] ps = m.signature.getParams();
		assertEquals(2, ps.length);
		assertEquals("lautstaerke", ps[0].getVarName());
		assertEquals("[String]", ps[1].getVarType());
		assertTrue(m.mh.btParameters.text.contains("lautstaerke"));
		assertTrue(cm().toJava(rb, "Tier").contains("void laut (Integer lautstaerke,String[] p1)"));
	}

	/** The duplicate check follows a type changed in any row of the parameter table. */
	@Test
	public void parameterTypesOfAnotherOverloadAreRefused() throws Throwable {
		ClassView tier = newClass("Tier");
		newMethod(tier, "laut", "Integer", "Integer", "Integer");
		MethodBlock m = newMethod(tier, "laut", "Integer", "Integer", "String");
		// laut(Integer, Integer, Integer) already exists, so setting the third type to Integer
		// disables OK and Float enables it again. Cancel keeps String.
		answer(VariableDefinitionDialog.class, d -> {
			assertTrue(d.btOk.isEnabled());
			setCell(d, 2, 0, "Integer");
			assertFalse(d.btOk.isEnabled());
			setCell(d, 2, 0, "Float");
			assertTrue(d.btOk.isEnabled());
			d.btCancel.doClick();
		});
		user(() -> m.mh.btParameters.getEditableComp().doClick());
		assertEquals("String", m.signature.getParams()[2].getVarType());
	}

	@Test
	public void returnTypeAndArrayFlag() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock m = newMethod(tier, "alter");
		Signature s = m.signature;

		// A non-void return type appends a Return instruction as the last instruction, puts the
		// return line in the body and enables the array button.
		user(() -> m.mh.cbReturnType.getEditableComp().setSelectedItem("Integer"));
		assertEquals("Integer", s.getReturnType());
		assertTrue(s.getInstruction(s.getInstructionCount() - 1) instanceof InstrReturn);
		assertSame(m.methodBody, m.clRet.getParent());
		assertTrue(m.mh.btArrayType.editable);

		user(() -> m.mh.btArrayType.getEditableComp().doClick());
		assertEquals("[Integer]", s.getReturnType());
		assertTrue(cm().toJava(rb, "Tier").contains("public Integer[] alter ()"));

		// Going back to void removes the Return instruction and the return line, and disables the
		// array button.
		user(() -> m.mh.cbReturnType.getEditableComp().setSelectedItem("void"));
		assertEquals("void", s.getReturnType());
		assertEquals(0, s.getInstructionCount());
		assertNull(m.clRet.getParent());
		assertFalse(m.mh.btArrayType.editable);
	}

	@Test
	public void deleteMethod() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock m = newMethod(tier, "laut");
		user(() -> m.mh.btDelete.getEditableComp().doClick());
		assertNull(tier.getClassDef().getMethod("laut"));
		assertEquals(0, tier.mb.getComponentCount());
		assertFalse(cm().toJava(rb, "Tier").contains("laut"));
	}

	@Test
	public void collapseAndExpand() throws Throwable {
		// Program's main and constructor start collapsed; the collapse button toggles the body's
		// visibility.
		MethodBlock main = (MethodBlock) view("Program").mb.getComponent(0);
		ConstructorBlock program = (ConstructorBlock) view("Program").cb.getComponent(0);
		assertFalse(main.methodBody.isVisible());
		user(() -> main.mh.btCollapse.getEditableComp().doClick());
		assertTrue(main.methodBody.isVisible());
		user(() -> main.mh.btCollapse.getEditableComp().doClick());
		assertFalse(main.methodBody.isVisible());

		assertFalse(program.constructorBody.isVisible());
		user(() -> program.header.btCollapse.getEditableComp().doClick());
		assertTrue(program.constructorBody.isVisible());
	}

	@Test
	public void editLocalVariables() throws Throwable {
		newClass("Tier");
		// Declares the locals tier of class Tier and n of type Integer in Program's main.
		MethodBlock main = (MethodBlock) view("Program").mb.getComponent(0);
		answer(VariableDefinitionDialog.class, d -> {
			d.btAdd.doClick();
			setCell(d, 0, 0, "Tier");
			setCell(d, 0, 2, "tier");
			d.btAdd.doClick();
			setCell(d, 1, 0, "Integer");
			setCell(d, 1, 2, "n");
			d.btOk.doClick();
		});
		user(() -> main.vb.btVariables.getEditableComp().doClick());
		Signature s = main.signature;
		assertEquals(2, s.getVariableCount());
		assertEquals("Tier", s.getVariableDelaration("tier").getVarType());
		assertTrue(main.vb.btVariables.text.contains("tier"));
		// A class that a variable is declared with is in use.
		assertTrue(cm().isClassLocked("Tier"));

		answer(VariableDefinitionDialog.class, d -> {
			// Deletes the row named n through column 4, wherever the table lists it.
			setCell(d, d.ptm.getValueAt(0, 2).toString().equals("n") ? 0 : 1, 4, null);
			d.btOk.doClick();
		});
		user(() -> main.vb.btVariables.getEditableComp().doClick());
		assertEquals(1, s.getVariableCount());
		assertNull(s.getVariableDelaration("n"));
		assertTrue(cm().toJava(rb, "Program").contains("Tier tier;"));
	}

	/**
	 * A local variable declared after the return type was chosen is offered on the return line,
	 * and editing the variables again keeps the chosen return value.
	 */
	@Test
	public void returnLineOffersLaterLocalsAndKeepsItsChoice() throws Throwable {
		MethodBlock m = newMethod(view("Program"), "summe");
		Signature s = m.signature;
		user(() -> m.mh.cbReturnType.getEditableComp().setSelectedItem("Integer"));
		addLocal(m, "Integer", "ergebnis");
		// Chooses the local as the returned object on the return line.
		user(() -> m.clRet.cbReturnObj.setSelectedObject("ergebnis"));
		InstrReturn ret = (InstrReturn) s.getInstruction(s.getInstructionCount() - 1);
		assertEquals("ergebnis", ret.getReturnObj());

		// Editing the variables again must keep the chosen return object.
		addLocal(m, "Integer", "x");
		assertEquals("ergebnis", ret.getReturnObj());
		assertTrue(cm().toJava(rb, "Program").contains("return ergebnis;"));
	}

	/** Adds one local variable through the body's variable line. */
	private void addLocal(MethodBlock m, String type, String name) throws Throwable {
		answer(VariableDefinitionDialog.class, d -> {
			d.btAdd.doClick();
			setCell(d, d.tbParameterList.getRowCount() - 1, 0, type);
			setCell(d, d.tbParameterList.getRowCount() - 1, 2, name);
			d.btOk.doClick();
		});
		user(() -> m.vb.btVariables.getEditableComp().doClick());
	}

	/* ------------------------------------------------------------------ locks */

	@Test
	public void programConstructorAndMainStayLocked() throws Throwable {
		ClassView program = view("Program");
		MethodBlock main = (MethodBlock) program.mb.getComponent(0);
		ConstructorBlock constructor = (ConstructorBlock) program.cb.getComponent(0);
		assertFalse(program.ch.btClassName.editable);
		assertFalse(program.ch.btDelete.editable);
		assertFalse(main.mh.btMethodName.editable);
		assertFalse(main.mh.btParameters.editable);
		assertFalse(main.mh.btDelete.editable);
		assertFalse(main.mh.cbReturnType.editable);
		assertFalse(constructor.header.btParameters.editable);
		assertFalse(constructor.header.btDelete.editable);
		ClassDef cd = program.getClassDef();
		assertFalse(cd.setClassName("Main"));
		assertFalse(cd.removeMethod("main", VarDecl.EMPTY_VARDECL_LIST));
		assertFalse(cd.removeConstructor(VarDecl.EMPTY_VARDECL_LIST));
	}

	@Test
	public void whatIsUsedCannotBeDeletedOrRenamed() throws Throwable {
		ClassView tier = newClass("Tier");
		MethodBlock laut = newMethod(tier, "laut");
		// A method call line in main locks the method it calls ...
		user(() -> cm().lockMethod("Program", laut.signature.getId(), ClassManager.LOCK));
		assertFalse(laut.mh.btMethodName.editable);
		assertFalse(laut.mh.btParameters.editable);
		assertFalse(laut.mh.btDelete.editable);
		assertFalse(tier.getClassDef().removeMethod("laut", VarDecl.EMPTY_VARDECL_LIST));
		user(() -> cm().lockMethod("Program", laut.signature.getId(), ClassManager.UNLOCK));
		assertTrue(laut.mh.btDelete.editable);

		// ... and a variable of the class locks the class.
		answerVariables("Tier");
		// A local variable of type Tier in main locks the class against renaming and deletion.
		user(() -> ((MethodBlock) view("Program").mb.getComponent(0)).vb.btVariables.getEditableComp().doClick());
		assertFalse(tier.ch.btClassName.editable);
		assertFalse(tier.ch.btDelete.editable);
		assertFalse(cm().removeClassDef("Tier"));
		assertFalse(tier.getClassDef().setClassName("Hund"));
	}

	/* ------------------------------------------------------------------ superclass, rename, delete */

	@Test
	public void superArgumentsStayWhenTheSuperclassChangesItsMethods() throws Throwable {
		ClassView tier = newClass("Tier");
		answerVariables("Integer");
		popup(tier, 0);
		ClassView hund = newClass("Hund");
		extend(hund, "Tier");
		ConstructorBlock c = (ConstructorBlock) hund.cb.getComponent(0);
		// Sets the super call's argument to 4 through CodeLineTest's helper. Adding and then
		// deleting a method of Tier must not change the chosen constructor Tier.Tier:1.
		CodeLineTest.parameters("Integer", "4", true, c.clConstructorCall.btParameters);
		MethodBlock fressen = newMethod(tier, "fressen");
		user(() -> fressen.mh.btDelete.getEditableComp().doClick());
		assertEquals("Tier.Tier:1", ((InstrCallConstructor) c.signature.getInstruction(0)).getConstructor().getId());
		assertTrue(cm().toJava(rb, "Hund").contains("super(4);"));
	}

	@Test
	public void renamedClassKeepsItsLocksAndCanDeleteAConstructorAndBeSaved() throws Throwable {
		ClassView tier = newClass("Tier");
		answerVariables("Integer");
		popup(tier, 0);
		newMethod(tier, "laut");
		ClassView katze = newClass("Katze");
		extend(katze, "Tier");
		newMethod(katze, "miau");
		ConstructorBlock c = (ConstructorBlock) katze.cb.getComponent(0);
		CodeLineTest.parameters("Integer", "3", true, c.clConstructorCall.btParameters);
		// Inserts a method call line after the super call and makes it call this.miau, which locks
		// miau.
		CodeLineTest.popup(c.clConstructorCall, "MC.BEHIND#MC.INSERT_MC");
		CodeLineMethodCall call = (CodeLineMethodCall) c.constructorBody.getComponent(3);
		CodeLineTest.select(call.cbObjects, "this");
		user(() -> call.cbMethods.getEditableComp().setSelectedItem("miau"));

		answerName("Kater");
		// After the rename to Kater, miau is still locked and shows the lock icon.
		user(() -> katze.ch.btClassName.getEditableComp().doClick());
		MethodHeader miau = ((MethodBlock) katze.mb.getComponent(0)).mh;
		assertFalse(miau.btDelete.editable);
		assertNotNull(miau.lbLocked.getIcon());

		// Adds a constructor taking an Integer, then deletes the first one, which held the call to
		// miau; miau becomes deletable and only Kater.Kater:1 is left.
		answerVariables("Integer");
		popup(katze, 0);
		user(() -> ((ConstructorBlock) katze.cb.getComponent(0)).header.btDelete.getEditableComp().doClick());
		assertEquals("Kater.Kater:1", only(katze.getClassDef().getConstructors().getSignatures()).getId());
		assertTrue(((MethodBlock) katze.mb.getComponent(0)).mh.btDelete.editable);
		// saved and opened again, the file names only the new class
		StringWriter xml = new StringWriter();
		// Serialises the project, checks that the old name is gone, and parses the XML into a new
		// ClassManager to check the constructor that is left.
		TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(cm().toXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument())), new StreamResult(xml));
		assertFalse(xml.toString(), xml.toString().contains("Katze"));
		ClassManager opened = new ClassManager(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement());
		String java = opened.toJava(rb, "Kater");
		assertTrue(java, java.contains("public Kater (Integer p0)") && java.contains("super();"));
	}

	@Test
	public void deletedMethodReleasesTheClassesOfItsParametersAndLocals() throws Throwable {
		ClassView blume = newClass("Blume");
		MethodBlock foo = newMethod(view("Program"), "foo", "Blume");
		// A parameter and a local of type Blume both lock it; deleting foo must release both
		// locks.
		addLocal(foo, "Blume", "b2");
		assertFalse(blume.ch.btDelete.editable);
		user(() -> foo.mh.btDelete.getEditableComp().doClick());
		assertTrue(blume.ch.btDelete.editable);
		assertTrue(cm().removeClassDef("Blume"));
	}

	@Test
	public void parameterEditThatMakesAnOverrideTakesItsReturnType() throws Throwable {
		ClassView tier = newClass("Tier");
		newMethod(tier, "laut");
		ClassView hund = newClass("Hund");
		extend(hund, "Tier");
		// laut(String) does not override Tier.laut() at first. Removing its parameter makes it an
		// override, so its return type changes from Boolean to void.
		MethodBlock laut = newMethod(hund, "laut", "String");
		user(() -> laut.mh.cbReturnType.getEditableComp().setSelectedItem("Boolean"));
		answer(VariableDefinitionDialog.class, d -> {
			setCell(d, 0, 4, null);
			d.btOk.doClick();
		});
		user(() -> laut.mh.btParameters.getEditableComp().doClick());
		assertTrue(laut.mh.overwrites);
		assertEquals("void", laut.signature.getReturnType());
		assertTrue(cm().toJava(rb, "Hund").contains("void laut ()"));
	}
}
