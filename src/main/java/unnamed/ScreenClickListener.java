/*
 * Passes a click to the view's handler only when both the handler and the item are set; otherwise
 * the click is ignored.
 */
package unnamed;

import android.view.View;

final class ScreenClickListener implements View.OnClickListener {
    private IconTextView screen;

    ScreenClickListener(IconTextView view) {
        super();
        this.screen = view;
    }

    @Override
    public final void onClick(View view) {
        if ((this.screen.handler != null) && (this.screen.item != null)) {
            this.screen.handler.handle(this.screen);
        }
    }
}
