package unnamed;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener of a text input field: a typed key changes the field's text, so the form's item
 * state listener is told. The key itself is left to the input view.
 */
final class KeyListener implements View.OnKeyListener {
    private final TextInputField field;

    KeyListener(TextInputField field) {
        this.field = field;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the release notifies, so one key press tells the form once rather than twice.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            field.onKeyInput();
        }
        return false;
    }
}
