package unnamed;

/**
 * Told when the user changes the state of an item of a form.
 */
public interface EventListener {
    /**
     * The source is the item whose state the user changed.
     */
    void onEvent(ClickEvent source);
}
