package unnamed;

/**
 * A command of a screen (label, type and priority). Types follow the usual MIDP meaning: 2 is back,
 * 4 is OK and 8 is an item command. Screens keep their commands sorted by priority.
 */
public class Command {
    private final String label;
    private final int type;
    private final int priority;

    /**
     * All three values are fixed here and no setter changes them later.
     */
    public Command(String label, int type, int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    public final String getLabel() {
        return label;
    }

    public final int getType() {
        return type;
    }

    public final int getPriority() {
        return priority;
    }
}
