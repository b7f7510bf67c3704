/*
 * Passes a row click to the row's handler only when both its style and its handler are set;
 * otherwise the click is ignored.
 */
package unnamed;

import android.view.View;

final class RowClickListener implements View.OnClickListener {
    private MessagePanel row;

    RowClickListener(MessagePanel panel) {
        super();
        this.row = panel;
    }

    @Override
    public final void onClick(View view) {
        if ((this.row.style != null) && (this.row.handler != null)) {
            this.row.handler.handle(this.row);
        }
    }
}
