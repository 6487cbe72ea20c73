package evnovel.hooplu.editor.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.MethodDef.Signature;
import evnovel.hooplu.interpreter.SubContext;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The name dialog in its three modes, shown and answered as its callers use it: a name is only
 * taken if it is not empty, is an identifier and is not used yet.
 */
public class IdentifierInputDialogTest {

	private final ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
	private final ClassManager cm = new ClassManager();

	private String message(String key) {
		return rb.getString("IDENTIFIER_INPUT_DIALOG." + key);
	}

	/**
	 * Types the name and presses Enter. Returns the message shown if the dialog stays open (the
	 * name is refused), or null if it closed (the name is taken).
	 */
	private static String enter(IdentifierInputDialog d, String name) {
		d.tfName.setText(name);
		// Acts as pressing Enter in the name field.
		d.tfName.postActionEvent();
		if (!d.isShowing()) {
			return null;
		}
		// A refused name leaves OK disabled as well as showing a message.
		assertFalse(d.btOk.isEnabled());
		return d.lbMessage.getText();
	}

	@Test
	public void newClassNeedsAFreeIdentifier() throws Throwable {
		// Program > Create class
		IdentifierInputDialog iid = new IdentifierInputDialog(null, cm, 2, rb);
		// showDialog blocks while the dialog is shown, so the answers are given through
		// ModalAnswer, and check() follows its return.
		ModalAnswer a = new ModalAnswer(iid, () -> {
			assertEquals(message("ERROR_CLASS_EXISTS"), enter(iid, "Integer"));
			assertEquals(message("ERROR_NO_IDENTIFIER"), enter(iid, "2Balls"));
			// "class" is refused as no identifier, though it is made only of letters.
			assertEquals(message("ERROR_NO_IDENTIFIER"), enter(iid, "class"));
			assertEquals(message("ERROR_EMPTY"), enter(iid, ""));
			assertNull(enter(iid, "Ball"));
		});
		int result = iid.showDialog();
		a.check();
		// 1 means the name was taken.
		assertEquals(1, result);
		assertEquals("Ball", iid.getValue());

		// The dialog is kept and shown again with the last name, which is now a class.
		cm.createClassDef(iid.getValue());
		a = new ModalAnswer(iid, () -> {
			// On being shown again, the kept name is checked at once, so OK starts disabled.
			assertFalse(iid.btOk.isEnabled());
			assertEquals(message("ERROR_CLASS_EXISTS"), iid.lbMessage.getText());
			iid.btCancel.doClick();
		});
		result = iid.showDialog();
		a.check();
		assertNotEquals(1, result);
	}

	@Test
	public void renamedClassMayKeepItsName() throws Throwable {
		// ClassHeader: a click on the class name
		ClassDef ball = cm.createClassDef("Ball");
		IdentifierInputDialog iid = new IdentifierInputDialog(null, cm, 2, rb);
		iid.setClass(ball);
		ModalAnswer a = new ModalAnswer(iid, () -> {
			// The class's own name counts as free, so OK is enabled from the start.
			assertTrue(iid.btOk.isEnabled());
			assertEquals(message("ERROR_CLASS_EXISTS"), enter(iid, "String"));
			assertNull(enter(iid, "Ball"));
		});
		int result = iid.showDialog();
		a.check();
		assertEquals(1, result);
	}

	@Test
	public void methodNameMustNotRepeatASignature() throws Throwable {
		ClassDef ball = cm.createClassDef("Ball");
		Signature move = ball.addMethod("move", new VarDecl[] { new VarDecl("d", "Integer") });
		ball.addMethod("jump", new VarDecl[] { new VarDecl("h", "Integer") });
		ball.addMethod("hop", VarDecl.EMPTY_VARDECL_LIST);

		// MethodHeader: a click on the method name renames the signature.
		IdentifierInputDialog iid = new IdentifierInputDialog(null, cm, 1, rb);
		iid.setMethod(ball, "move", move);
		ModalAnswer a = new ModalAnswer(iid, () -> {
			assertTrue(iid.btOk.isEnabled());
			assertEquals(message("ERROR_METHOD_EXISTS"), enter(iid, "jump"));
			// hop has no signature with these parameters, so move(Integer) becomes one of it.
			assertNull(enter(iid, "hop"));
		});
		// This overload is used when the name of an existing signature is changed.
		int result = iid.showDialog(true);
		a.check();
		assertEquals(1, result);
		assertEquals("hop", iid.getValue());

		// ClassView: a new method, whose parameters are checked afterwards.
		IdentifierInputDialog iidNew = new IdentifierInputDialog(null, cm, 1, rb);
		// With an empty value, a name already used by a method, such as jump, is accepted here,
		// because its parameters are checked afterwards.
		iidNew.setValue("");
		a = new ModalAnswer(iidNew, () -> assertNull(enter(iidNew, "jump")));
		result = iidNew.showDialog();
		a.check();
		assertEquals(1, result);
	}

	@Test
	public void variableNameMustBeFreeInItsScope() throws Throwable {
		ClassDef ball = cm.createClassDef("Ball");
		ball.addAttribute("speed", "Integer");
		Signature move = ball.addMethod("move", new VarDecl[] { new VarDecl("d", "Integer") });
		Context m = move.getContext();
		m.addVariable("j", "Integer", move.getId());
		// The loop's own scope, as InstrLoopFor makes it.
		SubContext c = new SubContext(m);
		c.addLocVariable(new VarDecl("i", "Integer"), move.getId());

		// CodeLineLoopFor: the loop variable i is renamed.
		IdentifierInputDialog iid = new IdentifierInputDialog(null, cm, 3, rb);
		iid.setContext(c, "Integer");
		ModalAnswer a = new ModalAnswer(iid, () -> {
			assertTrue(iid.btOk.isEnabled());
			// The method's parameter, the class attribute and the method's local variable all
			// count as used from inside the loop's scope.
			assertEquals(message("ERROR_VARIABLE_EXISTS"), enter(iid, "d"));
			assertEquals(message("ERROR_VARIABLE_EXISTS"), enter(iid, "speed"));
			assertEquals(message("ERROR_VARIABLE_EXISTS"), enter(iid, "j"));
			assertNull(enter(iid, "k"));
		});
		// The dialog opens with the variable's current name.
		int result = iid.showDialog("i");
		a.check();
		assertEquals(1, result);
		assertEquals("k", iid.getValue());
	}
}
