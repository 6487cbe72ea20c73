/*
 * Reports a request to collapse or expand a method, with the name held in the AWT Event arg field
 * and id 0.
 */
package evnovel.hooplu.editor.elements;

import java.awt.Event;

public class MethodCollapseEvent extends Event {
	
	boolean collapse;
	
	public MethodCollapseEvent(Object target, String methodName, boolean collapse) {
		super(target, 0, methodName);
		this.collapse = collapse;
	}
	
	public String getMethodMame(){
		return (String)arg;
	}
	
	public boolean collapseMethod(){
		return collapse;
	}

}
