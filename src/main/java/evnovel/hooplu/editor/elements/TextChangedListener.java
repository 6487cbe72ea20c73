package evnovel.hooplu.editor.elements;

/**
 * A listener for TextChangedEvents.
 * @see evnovel.hooplu.editor.elements.TextChangedEvent
 * @see evnovel.hooplu.editor.elements.VisibleCodeLine
 */
public interface TextChangedListener {

    /**
     * This method is called when the text of a VisibleCodeLine changes.
     * @param e The originating event.
     */
    public void textChanged(TextChangedEvent e);
}
