/*
 * An empty JComponent subclass that adds no state or behaviour.
 */
package evnovel.hooplu.editor.elements;

import javax.swing.JComponent;

public class MethodComponent extends JComponent {
}
