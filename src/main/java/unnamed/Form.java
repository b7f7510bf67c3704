package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ea.android.eadroid.core.AppManager;

import java.util.Vector;

/**
 * A screen (order 2) that shows its items one below the other in an Android view, with a row of
 * buttons for its commands below them. Items and commands may be added from any thread: the views
 * change on the UI thread. A command button goes to the form's command listener (setHost).
 */
public class Form extends BaseScreen {
    /**
     * The row of command buttons, filled by AddButtonRunnable.
     */
    final LinearLayout buttonLayout;

    private final LinearLayout root;
    private final LinearLayout itemLayout;
    private final Vector items = new Vector();
    private final SystemServices host;
    private EventListener itemStateListener;

    public Form(String title, byte flags) {
        super(title);
        setOrder(2);
        host = AppManager.getInstance().getHost();
        Activity activity = host.getActivity();

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(android.graphics.Color.BLACK);

        ScrollView scroll = new ScrollView(activity);
        itemLayout = new LinearLayout(activity);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        // Items wrap their content, so a tall list can grow past the screen and scroll.
        scroll.addView(itemLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view all the height the button row leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttonLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds the item at the end and returns its index.
     */
    public int append(ClickEvent item) {
        synchronized (items) {
            // The owner is set before the item is shown, so the form is known to the item from the
            // start.
            item.owner = this;
            items.addElement(item);
            showItems();
            // Read inside the lock, so the index is that of this item even when other threads
            // append.
            return items.size() - 1;
        }
    }

    /**
     * Adds a text item at the end and returns its index.
     */
    public int append(String text) {
        return append(new MessagePanel(null, text, (byte) 0));
    }

    public int getItemCount() {
        return items.size();
    }

    public void removeLastItem() {
        synchronized (items) {
            // Throws ArrayIndexOutOfBoundsException if the form has no items.
            items.removeElementAt(items.size() - 1);
            showItems();
        }
    }

    /**
     * Adds the command and, on the UI thread, its button.
     */
    @Override
    public void addCommand(Command command) {
        // A command that was already added gets no second button.
        if (!getItems().contains(command)) {
            super.addCommand(command);
            // Button views may only be touched on the UI thread, so the button is added there.
            host.getHandler().post(new AddButtonRunnable(this, host, command));
        }
    }

    public void setItemStateListener(EventListener listener) {
        this.itemStateListener = listener;
    }

    final void notifyStateChanged(ClickEvent item) {
        // With no listener set, state changes are dropped.
        if (itemStateListener != null) {
            itemStateListener.onEvent(item);
        }
    }

    @Override
    public View createView() {
        return root;
    }

    // Lays the item views out again on the UI thread, in the order of the items.
    private void showItems() {
        // The snapshot is taken under the caller's lock. Posted runnables run in order, so the
        // last one shows the latest list.
        final Object[] shown = items.toArray();
        host.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The views are rebuilt from scratch, so removed items disappear.
                itemLayout.removeAllViews();
                for (int i = 0; i < shown.length; i++) {
                    View view = ((ClickEvent) shown[i]).getView();
                    // A view may have only one parent, so it is detached from any earlier one
                    // before being added.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    itemLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }
}
