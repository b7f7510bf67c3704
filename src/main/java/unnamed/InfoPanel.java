package unnamed;

import android.view.View;

/**
 * An alert (order 5): the device shows its view in a dialog with its title and closes it after the
 * timeout in milliseconds; a timeout of -2 keeps it open.
 */
public class InfoPanel extends BaseScreen {
    private final View content;
    private final DialogType type;
    private final int timeout;

    public InfoPanel(String title, View content, DialogType type, int timeout) {
        super(title);
        setOrder(5);
        this.content = content;
        this.type = type;
        this.timeout = timeout;
    }

    public View getContentView() {
        return content;
    }

    /**
     * The dialog type given to the constructor.
     */
    public DialogType getPayload() {
        return type;
    }

    /**
     * Despite the name, this is the timeout in milliseconds; -2 keeps the dialog open.
     */
    public int getCount() {
        return timeout;
    }
}
