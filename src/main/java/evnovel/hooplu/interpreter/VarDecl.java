/*
 * Holds one variable declaration: a name and a type string, where an array type is written as its
 * element type in square brackets, so "int" becomes "[int]". It is read from and written back to a
 * variable_declaration XML element, with the type in the type attribute and the name as its text.
 * It renders itself as Java source such as "int[] x".
 */
package evnovel.hooplu.interpreter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VarDecl {

	static final String ATTR_TYPE = "type";
	public static final String TAG_VAR_DECL = "variable_declaration";
	public static final String VOID = "void";
	public static String toArrayType(String type) {
		return "[" + type + "]";
	}
	public static boolean isArrayType(String type) {
		if (type.startsWith("[") && type.endsWith("]"))
			return true;
		else
			return false;
	}
	/**
	 * Strips the first and last character without checking them, so "[int]" gives "int" and
	 * "[[int]]" gives "[int]"; toString and toJava call it only after isArrayType holds.
	 */
	public static String arrayType(String type) {
		return type.substring(1, type.length() - 1);
	}
	public static final VarDecl[] EMPTY_VARDECL_LIST = new VarDecl[0];
	String type;
	String name;
	public VarDecl(LiteralPool literalPool, Node  node, References references) {
		// If the node has no type attribute, type stays null.
		if (node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();
			Node n = null;
			n = nnm.getNamedItem(ATTR_TYPE);
			if (n != null)
				type = n.getNodeValue();
		}
		name = node.getTextContent();
	}

	public VarDecl(String name, String type) {
		this.name = name;
		this.type = type;
	}


	public String getVarName() {
		return name;
	}
	public String getVarType() {
		return type;
	}
	public String getArrayType() {
		return type.substring(1, type.length() - 1);
	}
	public boolean isArrayType() {
		if (type.startsWith("[") && type.endsWith("]"))
			return true;
		else
			return false;
	}
	/**
	 * Two declarations are equal when their names match, whatever their types; identical also
	 * compares the types.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof VarDecl && ((VarDecl)obj).getVarName().equals(getVarName()))
			return true;
		else
			return false;
	}
	public boolean identical(VarDecl vd) {
		if (getVarName().equals(vd.getVarName())
			&& getVarType().equals(vd.getVarType()))
			return true;
		else
			return false;
	}

	public Element toXML(Document doc) {
		Element vd = doc.createElement(TAG_VAR_DECL);
		vd.setAttribute(ATTR_TYPE, type);
		vd.setTextContent(name);
		return vd;
	}

	public String toString() {
		String str;
		if (isArrayType())            // "[type]" を "type[]" 
			str = arrayType(type) + "[]";
		else
			str = type;
		str += " " + name;
		return str;
	}

	public void toJava(StringBuffer code) {
		if (isArrayType()) {
			code.append(arrayType(type));
			code.append("[]");
		}
		else
			code.append(type);
		code.append(" ");
		code.append(name);
	}
}
