/*
 * AWT event with id 0 that carries a class name in its arg field, plus a ClassDef.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;

import java.awt.Event;

@SuppressWarnings("serial")
public class ClassDeleteEvent extends Event {
	ClassDef cd;
	public ClassDeleteEvent(Object target, String className, ClassDef cd) {
		super(target, 0, className);
		this.cd = cd;
	}

	public String getClassdName(){
		return (String)arg;
	}
	
	public ClassDef getClassDef(){
		return cd;
	}
}
