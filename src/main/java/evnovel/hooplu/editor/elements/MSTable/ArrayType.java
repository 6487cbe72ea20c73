package evnovel.hooplu.editor.elements.MSTable;

/**
 * Cell value of the array column of a variable table: whether the declaration is an array of
 * the class chosen in the class column. Immutable; the editor hands back a new one.
 */
public class ArrayType {
	boolean array;
	
	/**
	 * A non-array type.
	 */
	public ArrayType() {
		this(false);
	}
	
	public ArrayType(boolean isArray) {
		this.array = isArray;
	}
	
	public boolean isArray() {
		return array;
	}
	
	/**
	 * The array marker "[ ]" for an array, an empty string otherwise.
	 */
	@Override
	public String toString() {
		// Empty for a non-array, so a text display of the cell stays blank.
		return array? "[ ]": "";
	}
}
