package evnovel.hooplu.editor.elements;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;

/**
 * ExtResourceBundle over the program's own bundle, as both programs build it: keys the bundle has
 * give their text, and the keys the callers build that it lacks give a text instead of throwing.
 */
public class ExtResourceBundleTest {

	/**
	 * The plain bundle, kept to compare against, so the expected texts follow the bundle file
	 * rather than being copied into the test.
	 */
	private final ResourceBundle hooplu = ResourceBundle.getBundle("HOOPLU");
	private final ExtResourceBundle rb = new ExtResourceBundle(hooplu);

	@Test
	public void keyOfTheBundleGivesItsTextAndAMissingKeyGivesTheKey() {
		// This one text is spelled out to show that a key the bundle has is read through
		// unchanged.
		assertEquals("Laufzeitfehler", rb.getString("RUNTIME_ERROR.TITLE"));
		// A key that is missing gives the key itself back, where the plain bundle would throw
		// MissingResourceException.
		assertEquals(hooplu.getString("RUNTIME_ERROR.MESSAGE_3"), rb.getString("RUNTIME_ERROR.MESSAGE_3"));
		// The Run path builds RUNTIME_ERROR.MESSAGE_ + (exit code - 100) for any exit code.
		assertEquals("RUNTIME_ERROR.MESSAGE_57", rb.getString("RUNTIME_ERROR.MESSAGE_57"));
	}

	/**
	 * The text after the space is kept as written, so the file name appears after the title.
	 */
	@Test
	public void loaderKeyWithAFileNameGivesTheTitleFollowedByTheName() {
		// Hooplu.readProject asks for "LOAD_PROGRESSS_DIALOG.TITLE " + the file name.
		assertEquals(hooplu.getString("LOAD_PROGRESSS_DIALOG.TITLE") + " pong.oop",
				rb.getString("LOAD_PROGRESSS_DIALOG.TITLE " + "pong.oop"));
	}
}
