package evnovel.hooplu.editor.elements;

import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * Resource bundle that wraps another one and never fails on a missing key. A key the wrapped
 * bundle has gives its text. A key it lacks that contains a space is split at the first space:
 * the text of the part before it, followed by the rest unchanged (e.g.
 * "LOAD_PROGRESSS_DIALOG.TITLE name.oop" gives the dialog title followed by " name.oop"). Any
 * other missing key gives the key itself, so callers always get a string to show.
 */
public class ExtResourceBundle extends ResourceBundle {

	ResourceBundle rb;

	public ExtResourceBundle(ResourceBundle rb) {
		this.rb = rb;
	}

	@Override
	protected Object handleGetObject(String key) {
		// The wrapped bundle's object is returned as it is, so it need not be a String.
		if (rb.containsKey(key)) return rb.getObject(key);
		int i = key.indexOf(' ');
		// i > 0: a key starting with a space is not split and comes back unchanged; the rest keeps
		// its leading space.
		if (i > 0 && rb.containsKey(key.substring(0, i))) return rb.getString(key.substring(0, i)) + key.substring(i);
		return key;
	}

	@Override
	public Enumeration<String> getKeys() {
		// Only the wrapped bundle's keys are listed, never split keys.
		return rb.getKeys();
	}
}
