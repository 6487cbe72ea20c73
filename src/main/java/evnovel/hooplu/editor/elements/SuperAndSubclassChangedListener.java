/*
 * Callbacks for a changed superclass or subclass, each given a SuperAndSubClassChangedEvent.
 */
package evnovel.hooplu.editor.elements;

public interface SuperAndSubclassChangedListener {

    public void superClassChanged(SuperAndSubClassChangedEvent e);
    public void subClassChanged(SuperAndSubClassChangedEvent e);
}
