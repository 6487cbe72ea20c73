package evnovel.hooplu.editor.elements;

import java.awt.Event;

/**
 * An event indicating that the text of a <code>VisibleCodeLine</code> changes.
 * @see evnovel.hooplu.editor.elements.VisibleCodeLine
 */
public class TextChangedEvent extends Event {

    /**
     * Construct a new TextChangedEvent.
     * @param target The source of the event.
     * @param text The new text of the code line.
     */
    public TextChangedEvent(Object target, String text) {
        // The new text is stored in Event.arg, with id 0.
        super(target, 0, text);
    }

    /**
     * Get the new text of the code line.
     * @return The new text of the code line.
     */
    public String getNewText() {
        return (String) arg;
    }
}
