package evnovel.hooplu.edt.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import evnovel.hooplu.edt.Environment;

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

		choose(b, "MC.INSERT_MC_BEVOR");
		assertEquals(3, code.getLineCount());
		assertSame(a, code.getComponent(0));
		assertSame(b, code.getComponent(2));

		// The inserted line reports to the container as well.
		MethodCall inserted = (MethodCall) code.getComponent(1);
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
}
