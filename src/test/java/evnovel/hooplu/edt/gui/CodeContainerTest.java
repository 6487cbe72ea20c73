/*
 * Drives MethodCall lines of the method-call editor through their popup items and their combo
 * boxes. It checks the order of lines in a CodeContainer and which object a call's result is
 * assigned to.
 */
package evnovel.hooplu.edt.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.edt.ClassAPI;
import evnovel.hooplu.edt.Environment;
import evnovel.hooplu.edt.VarDeclaration;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;

import org.junit.Test;

/**
 * The line events of the method-call editor: a line's popup items change the lines of its
 * CodeContainer.
 */
public class CodeContainerTest {

	static final ResourceBundle RB = ResourceBundle.getBundle("HOOPLU");

	/** Clicks the item with the key's text in the popup the line builds for itself. */
	static void choose(MethodCall line, String key) {
		// Builds a fresh popup for the line on each call and clicks each item whose text equals
		// the bundle's text for the key; when none does, nothing changes.
		for (Component c : PopupMenu.create(line, RB).menu.getComponents())
			if (((JMenuItem) c).getText().equals(RB.getString(key)))
				((JMenuItem) c).doClick();
	}

	@Test
	public void popupInsertsBeforeAndBehindAndDeletes() {
		Environment env = new Environment();
		CodeContainer code = new CodeContainer(env, RB);
		MethodCall a = new MethodCall(env, RB);
		MethodCall b = new MethodCall(env, RB);
		code.addLine(a);
		code.addLine(b);

		// Inserting before b puts the new line between a and b.
		choose(b, "MC.INSERT_MC_BEVOR");
		assertEquals(3, code.getLineCount());
		assertSame(a, code.getComponent(0));
		assertSame(b, code.getComponent(2));

		// The inserted line reports to the container as well.
		MethodCall inserted = (MethodCall) code.getComponent(1);
		// Inserting behind the new line gives a, inserted, new, b.
		choose(inserted, "MC.INSERT_MC_BEHIND");
		assertEquals(4, code.getLineCount());
		assertSame(inserted, code.getComponent(1));
		assertSame(b, code.getComponent(3));

		choose(a, "MC.DELETE");
		assertEquals(3, code.getLineCount());
		assertSame(inserted, code.getComponent(0));
		// A deleted line no longer reports to the container.
		choose(a, "MC.DELETE");
		assertEquals(3, code.getLineCount());
	}

	@Test
	public void methodCallOffersTheObjectsOfTheReturnType() {
		ClassAPI counter = new ClassAPI("Counter");
		counter.addMethod("reset", ClassAPI.VOID, new VarDeclaration[0]);
		counter.addMethod("get", ClassAPI.INT, new VarDeclaration[0]);
		Environment env = new Environment();
		env.addObject("counter", counter);
		env.addObject("n", new ClassAPI(ClassAPI.INT));
		MethodCall line = new MethodCall(env, RB);
		line.cbxObject.setSelectedItem("counter");

		// get returns INT and n is an INT object, so the assignment box shows, yet nothing is
		// assigned until n is picked.
		line.cbxMethod.setSelectedItem("get");
		assertTrue(line.cbxRetAssignment.isVisible());
		assertNull(line.getAssignedObject());
		line.cbxRetAssignment.setSelectedItem("n");
		assertEquals("n", line.getAssignedObject());

		// reset returns VOID, so the box hides and the picked n is dropped.
		line.cbxMethod.setSelectedItem("reset");
		assertFalse(line.cbxRetAssignment.isVisible());
		assertNull(line.getAssignedObject());
	}
}
