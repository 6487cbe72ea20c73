/*
 * Holds at most one copied method signature and exposes the attributes and classes its context
 * uses, so a paste target can be checked against them. After clear, or before setMethod, both
 * reference getters return null.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Conflict;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MethodClipboard {
	
	MethodDef.Signature clipboard = null;
	
	public void setMethod(MethodDef.Signature sig){
		this.clipboard = sig;
	}
	
	public MethodDef.Signature getSignture(){
		return clipboard;
	}
	
	public void clear(){
		this.clipboard = null;
	}
	
	public Vector<VarDecl> getAttrRefefences(){
		Vector<VarDecl> attrRefs = null;
		if(clipboard != null)
			attrRefs = clipboard.getContext().getUsedAttributes();
		return attrRefs;
	}
	
	public Hashtable<String, ClassDef> getClassReferences(){
		Hashtable<String, ClassDef> clRefs = null;
		if(clipboard != null)
			clRefs = clipboard.getContext().getReferencedClasses();
		return clRefs;
	}
	
	/**
	 * Call only while a signature is held, since both reference collections are enumerated
	 * directly and their getters return null on an empty clipboard. Attribute names are looked up
	 * in the destination context and class names in its ClassManager.
	 */
	public Vector<Conflict> checkReferences(Context c, String destinationClass){
		Vector<Conflict> conflicts = new Vector<Conflict>(); 
		Enumeration<VarDecl> attRefs = getAttrRefefences().elements();
		while(attRefs.hasMoreElements()){
			VarDecl v = attRefs.nextElement();
			String t = c.getAttributeType(v.getVarName());
			if(t != null){
				t.equals(v.getVarType());
			}
		}
		ClassManager clMgr = c.getClassManager();
		Hashtable<String, ClassDef> clRefs = getClassReferences();
		Enumeration<ClassDef> cls = clRefs.elements();
		while(cls.hasMoreElements()){
			ClassDef cl1 = cls.nextElement();
			clMgr.getClassDef(cl1.getClassName());
			if(cl1 != null){
				cl1.getConstructors();
			}
		}
		return conflicts;
	}
}
