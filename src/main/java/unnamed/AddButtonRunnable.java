/*
 * Builds one full-width button for a command and adds it to a form's button row, wiring its click
 * to an ItemButtonClickListener. As with any Android view change, run() must execute on the UI
 * thread.
 */
package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;

final class AddButtonRunnable implements Runnable {
    /**
     * Package-visible so the click listener can reach the form's host and the command.
     */
    final Form panel;
    private SystemServices context;
    final Command itemInfo;

    AddButtonRunnable(Form form, SystemServices services, Command command) {
        super();
        this.panel = form;
        this.context = services;
        this.itemInfo = command;
    }

    @Override
    public final void run() {
        Button button = new Button(this.context.getActivity());
        button.setText(this.itemInfo.getLabel());
        // Width -1 fills the parent, height -2 wraps the text, and weight 1 makes the buttons in
        // the row share its width equally.
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
        button.setOnClickListener(new ItemButtonClickListener(this));
        this.panel.buttonLayout.addView(button);
    }
}
