/*
 * Callback interface through which a listener receives an InheritedClassEvent.
 */
package evnovel.hooplu.interpreter;

public interface InheritedClassChanged {
    public void inheritedClassChanged(InheritedClassEvent evt);
}
