/*
 * Asks for a method to be deleted, carrying its name in the AWT Event arg field and its full
 * signature alongside.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.MethodDef;

import java.awt.Event;

public class MethodDeleteEvent extends Event {
	MethodDef.Signature s;
	
	public MethodDeleteEvent(Object target, String methodName, MethodDef.Signature s) {
		super(target, 0, methodName);
		this.s = s;
	}
	
	public String getMethodName(){
		return (String)arg;
	}
	
	public MethodDef.Signature getSignature(){
		return s;
	}
}
