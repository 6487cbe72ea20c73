package evnovel.hooplu.editor.elements.MSTable;

/**
 * Cell value of the name column of a variable table. The id is a key made once per
 * identifier, so it stays the same while the name is changed; the name is null until the
 * identifier editor gives an auto-generated identifier its first name.
 */
public class Identifier {
	/** Counter for the keys of all identifiers made so far */
	static int counter = 0;
	
	String id;
	String name;
	
	private Identifier(String name) {
		// The counter is never reset, so keys do not repeat while the program runs: the first is
		// "ID0", the next "ID1".
		this.id = "ID" + counter++;
		this.name = name;
	}
	
	/**
	 * A new identifier without a name yet; IdentifierEditorRenderer names it when its row
	 * appears in the table.
	 */
	public static Identifier createIdentifier() {
		return new Identifier(null);
	}
	
	public static Identifier createIdentifier(String name) {
		return new Identifier(name);
	}
	
	/**
	 * The key of this identifier, e.g. "ID7"; it does not change with the name.
	 */
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		// An unnamed identifier shows as empty text instead of "null".
		return (name == null)? "": name;
	}
}
