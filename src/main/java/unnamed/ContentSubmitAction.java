/*
 * On confirm, sends the input field's text through DepotMenu's sendGmMessage when it is non-empty.
 * For null or empty text it sets the dialog shown again and shows an error prompt on the canvas.
 * onHide2 does nothing.
 */
package unnamed;

import java.io.IOException;

final class ContentSubmitAction implements LifecycleHooks {
    private final AccountForm dialog;

    private final TextInputField input;

    private final MainCanvas notifier;

    ContentSubmitAction(AccountForm dialog2, TextInputField input, MainCanvas notifier) {
        this.dialog = dialog2;
        this.input = input;
        this.notifier = notifier;
    }

    @Override
    public final void onShow3() throws IOException {
        if (this.input.getText() != null && !this.input.getText().equals("")) {
            DepotMenu.getInstance().sendGmMessage(this.input.getText());
        } else {
            this.dialog.setShown(true);
            this.notifier.showError("请输入内容!");
        }
    }

    @Override
    public final void onHide2() {
    }
}
