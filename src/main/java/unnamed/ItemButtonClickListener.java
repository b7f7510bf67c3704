/*
 * Sends a button click to the form's host, handing over the command that the button was built for.
 */
package unnamed;

import android.view.View;

final class ItemButtonClickListener implements View.OnClickListener {
    private AddButtonRunnable task;

    ItemButtonClickListener(AddButtonRunnable runnable) {
        super();
        this.task = runnable;
    }

    @Override
    public final void onClick(View view) {
        this.task.panel.getHost().applyStyle(this.task.itemInfo);
    }
}
