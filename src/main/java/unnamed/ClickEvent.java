package unnamed;

import android.view.View;

/**
 * An item of a form: it shows its own Android view, may carry a default command that goes to its
 * handler when the item is clicked, and tells the form's item state listener when its state
 * changes.
 */
public abstract class ClickEvent {
    private String label;

    /**
     * Receives the item when its default command fires.
     */
    EventHandler handler;

    /**
     * The default command; clicks are ignored until it is set.
     */
    Command item;

    /**
     * The form the item was appended to, or null.
     */
    Form owner;

    public ClickEvent(String label) {
        this.label = label;
    }

    public abstract View getView();

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    public void setCommand(Command command) {
        this.item = command;
    }

    /**
     * A click on the item's view.
     */
    final void handleClick() {
        // Only the handler is checked. With no handler the click does nothing.
        if (handler != null) {
            handler.handle(this);
        }
    }

    /**
     * A key on the item's view.
     */
    final void onKeyInput() {
        // A key on the view counts as a change of value, so the form's state listener hears of it.
        onSelectionChanged();
    }

    /**
     * The user changed the item's value.
     */
    final void onSelectionChanged() {
        // An item not appended to a form has no one to tell, so the change is dropped.
        if (owner != null) {
            owner.notifyStateChanged(this);
        }
    }
}
