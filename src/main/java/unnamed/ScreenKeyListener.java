/*
 * Every key event, both down and up, triggers onKeyInput; returning false leaves the event
 * unconsumed so default key handling still runs.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

final class ScreenKeyListener implements View.OnKeyListener {
    private IconTextView screen;

    ScreenKeyListener(IconTextView view) {
        super();
        this.screen = view;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        this.screen.onKeyInput();
        return false;
    }
}
