package unnamed;

/**
 * An action behind the options menu's exit item.
 */
public interface ExitAction {
    /**
     * Takes and returns nothing, so any state it needs it must hold itself.
     */
    void execute();
}
