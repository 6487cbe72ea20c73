package evnovel.hooplu.editor.elements.MSTable;

import java.util.Vector;

/**
 * The pool of all identifiers of one variable table, shared by the table model and the
 * identifier editor so that names can be checked for uniqueness. It holds the Identifier
 * objects themselves, so a renamed identifier is checked under its new name.
 */
public class IdentifierPolice {
	Vector<Identifier> identifiers;
	
	public IdentifierPolice() {
		identifiers = new Vector<Identifier>();
	}
	
	public void addIdentifier(Identifier id) {
		// Identifier keeps Object's equals, so this compares objects: two identifiers with the
		// same name are both kept.
		if (id != null && !identifiers.contains(id))
			identifiers.add(id);
	}
	
	public void removeIdentifier(Identifier id) {
		// Removing an identifier that is not in the pool changes nothing.
		identifiers.remove(id);
	}
	
	public void clear() {
		identifiers.setSize(0);
	}
	
	/**
	 * True if the name of id is also the name of another identifier in the pool.
	 */
	public boolean isDuplicate(Identifier id) {
		String name = id.getName();
		if (name == null)
			return false;
		for (int i=0; i<identifiers.size(); i++) {
			Identifier other = identifiers.elementAt(i);
			// An identifier never duplicates itself; an unnamed identifier in the pool never
			// matches.
			if (other != id && name.equals(other.getName()))
				return true;
		}
		return false;
	}
}
