/*
 * Holds copied instructions in order and checks whether the variables and methods they reference
 * fit a destination class. The two reference getters ask each held instruction to append its
 * references to one vector. checkReferences turns every mismatch into a Conflict. MethodSignature
 * describes one referenced method and can be copied under a rewritten id.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Conflict;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Enumeration;
import java.util.Vector;

public class InstructionClipboard {
	Vector<Instruction> clipboard = new Vector<Instruction>();
	
	public void addIntruction(Instruction instr) {
		clipboard.add(instr);
	}
	public Enumeration<Instruction> getInstruction() {
		return clipboard.elements();
	}
	public void clear() {
		clipboard.setSize(0);
	}
	public int getSize() {
		return clipboard.size();
	}
	/**
	 * Collects variable references, in clipboard order, by letting each instruction append to one
	 * vector.
	 */
	public Vector<VarDecl> getVarRefefences() {
		Vector<VarDecl> varRefs = new Vector<VarDecl>();
		for (Enumeration<Instruction> instrs = clipboard.elements(); instrs.hasMoreElements();) {
			Instruction i = instrs.nextElement();
			i.appendVarRefs(varRefs);
		}
		return varRefs;
	}
	public Vector<MethodSignature> getMethReferences() {
		Vector<MethodSignature> methRefs = new Vector<MethodSignature>();
		for (Enumeration<Instruction> instrs = clipboard.elements(); instrs.hasMoreElements();) {
			Instruction i = instrs.nextElement();
			i.appendMethRefs(methRefs);
		}
		return methRefs;
	}
	/**
	 * Returns one Conflict per failed check; an empty vector means no check failed.
	 */
	public Vector<Conflict> checkReferences(Context context, String destinationClass) {
		Vector<Conflict> conflicts = new Vector<Conflict>();
		for (Enumeration<VarDecl> varRefs = getVarRefefences().elements(); varRefs.hasMoreElements();) {
			VarDecl v = varRefs.nextElement();
			// The name @ must have the destination class as its type; the conflict proposes that
			// class as both name and type.
			if (v.getVarName().equals("@")) {
				if (!v.getVarType().equals(destinationClass)) {
					conflicts.add(new Conflict(Conflict.WRONG_TYPE, v, new VarDecl(destinationClass, destinationClass)));
				}
			}
			else if (v.getVarName().equals("@S")) {
				ClassManager cm = context.getClassManager();
				ClassDef cd = cm.getClassDef(destinationClass);
				if (cd == null) {
					conflicts.add(new Conflict(Conflict.WRONG_TYPE, v, null));
				}
				else {	//	only the direct super class is checked
					cd = cd.getSuperClass();
					if (cd == null) {
						conflicts.add(new Conflict(Conflict.REFERENCE_TO_MISSING_SUPERCLASS, v, null));						
					}
					else if (!cd.isSubClass(destinationClass)) {
						conflicts.add(new Conflict(Conflict.WRONG_TYPE, v, new VarDecl("?", cd.getClassName())));
					}
				}
				// This type check runs as well, so one @S reference can yield two conflicts.
				if (!v.getVarType().equals(destinationClass)) {
					conflicts.add(new Conflict(Conflict.WRONG_TYPE, v, new VarDecl("?", destinationClass)));
				}
			}
			else {
				// Any other name must be declared in context with exactly the recorded type.
				String type = context.getType(v.getVarName());
				if (type == null) {
					conflicts.add(new Conflict(Conflict.UNDECLARED_IDENTIFIER, v, null));
				}
				else if (!type.equals(v.getVarType())) {
					conflicts.add(new Conflict(Conflict.WRONG_TYPE, v, new VarDecl("?", type)));
				}
			}
		}
		ClassManager clMgr = context.getClassManager();
		for (Enumeration<MethodSignature> methRefs = getMethReferences().elements(); methRefs.hasMoreElements();) {
			MethodSignature ms = methRefs.nextElement();
			String sigId = ms.getSigId();
			// The class part ends at the first dot and the method name at the first colon after
			// it; e.g. Foo.bar:x gives class Foo and method bar.
			String clName = sigId.substring(0,sigId.indexOf('.'));
			// A class part starting with @ is replaced by the destination class, so @.bar:x
			// becomes Game.bar:x for destination Game.
			if (clName.startsWith("@")) {
				clName = destinationClass;
				sigId = clName+sigId.substring(sigId.indexOf('.'));
			}
			String methName = sigId.substring(sigId.indexOf('.')+1);
			methName = methName.substring(0, methName.indexOf(':'));
			ClassDef cd = clMgr.getClassDef(clName);
			if (cd == null)
				conflicts.add(new Conflict(Conflict.REFERECE_TO_MISSING_CLASS, ms.modify(sigId), cd));
			else if (methName.equals(clName)) {	//	constructor
				if (cd.getConstructors().getSignature(sigId) == null)
					conflicts.add(new Conflict(Conflict.MISSING_CONSTRUCTOR, ms.modify(sigId), cd));
			}
			else {
				MethodDef md = cd.getMethod(methName);
				// An unknown method name and a method found by name but lacking this signature id
				// give the same conflict kind.
				if (md == null) 
					conflicts.add(new Conflict(Conflict.MISSING_METHOD, ms.modify(sigId), cd));
				else if (md.getSignature(sigId) == null)
					conflicts.add(new Conflict(Conflict.MISSING_METHOD, ms.modify(sigId), cd));
			}
		}
		return conflicts;
	}
	/*
	 * MethodSignature is an inner class, so instances are created
	 * through the shared clipboard
	 */
	public static MethodSignature createMethodSignature(String sigId, String retType) {
		// Needs Hooplu.clipboard to be set before it is called.
		return Hooplu.clipboard.new MethodSignature(sigId, retType);
	}
	/**
	 * Describes a referenced method by signature id, return type and ordered parameter types.
	 */
	public class MethodSignature {
		String sigId;
		String retType;
		Vector<String> params;
		public MethodSignature(String sigId, String retType) {
			this.sigId = sigId;
			this.retType = retType;
			params = new Vector<String>();
		}
		public void addParameterType(String type) {
			params.add(type);
		}
		public String getSigId() {
			return sigId;
		}
		public String toString() {
			String str = "";
			// E.g. id Foo.bar:1, return type Boolean and parameters Integer and String give
			// Boolean Foo.bar(Integer, String); a null return type is left out.
			if (retType != null) str = retType+" ";
			str += sigId.substring(0, sigId.indexOf(":"))+"(";
			String sep = "";
			for (Enumeration<String> ts = params.elements(); ts.hasMoreElements(); ) {
				String t = ts.nextElement();
				str += sep+t;
				sep = ", ";
			}
			str += ")";
			return str;
		}
		/**
		 * Builds a new signature under the given id with the same return type and parameter types.
		 */
		public MethodSignature modify(String sigId) {
			MethodSignature ms = new MethodSignature(sigId, retType);
			for (Enumeration<String> ts = params.elements(); ts.hasMoreElements(); ) {
				String t = ts.nextElement();
				ms.addParameterType(t);
			}
			return ms;
		}
	}
}
