/*
 * Carries one ClassDef in the event's arg, and getSuperClass and getSubClass both return that same
 * object, so the listener method called decides its role.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;

import java.awt.Event;

public class SuperAndSubClassChangedEvent extends Event {

    public SuperAndSubClassChangedEvent(Object target, ClassDef cl) {
        super(target, 0, cl);
    }

    public ClassDef getSuperClass() {
        return (ClassDef) arg;
    }

    public ClassDef getSubClass() {
        return (ClassDef) arg;
    }
}
