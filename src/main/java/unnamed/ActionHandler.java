/*
 * Reacts to clicks on the chat form. For chat type 2 it adds a player-name chooser and the target
 * field when that type is picked, and removes them when another is picked. It then copies a chosen
 * name into the target field and stores the selected chat type on the canvas.
 */
package unnamed;

final class ActionHandler implements EventListener {
    private final MainCanvas canvas;
    private final SpinnerChoice choice;

    ActionHandler(MainCanvas canvas, SpinnerChoice choice) {
        this.canvas = canvas;
        this.choice = choice;
    }

    @Override
    public final void onEvent(ClickEvent source) {
        try {
            // Only entries whose chat type is 2 cause the chooser and target field to be added or
            // removed.
            for(int i = 0; i < MainCanvas.getChatTypes(this.canvas).length; ++i) {
                if (MainCanvas.getChatTypes(this.canvas)[i] == 2) {
                    if (source.equals(MainCanvas.getChatTypeList(this.canvas)) && MainCanvas.getChatTypeList(this.canvas).getSelectedIndex() == i) {
                        int size = MainCanvas.playerNames.size();

                        // Names are added from the last element down, so the chooser shows
                        // playerNames in reverse order.
                        while(--size >= 0) {
                            this.choice.addItem(MainCanvas.playerNames.elementAt(size).toString());
                        }

                        MainCanvas.getChatForm(this.canvas).append(this.choice);
                        MainCanvas.getChatForm(this.canvas).append(MainCanvas.getChatTargetField(this.canvas));
                    } else if (MainCanvas.getChatTypeList(this.canvas).getSelectedIndex() != i && MainCanvas.getChatForm(this.canvas).getItemCount() != MainCanvas.getChatForm(this.canvas).options.length + 3) {
                        this.choice.clear();
                        MainCanvas.getChatForm(this.canvas).removeLastItem();
                        MainCanvas.getChatForm(this.canvas).removeLastItem();
                    } else if (source.equals(MainCanvas.getChatTypeList(this.canvas))) {
                        this.choice.clear();
                    }
                }
            }

            if (this.choice != null && source.equals(this.choice)) {
                MainCanvas.getChatTargetField(this.canvas).setText(this.choice.getItem(this.choice.getSelectedIndex()));
            }

            // This runs on every event, so the canvas chat type follows the list's current
            // selection.
            MainCanvas.setChatType(this.canvas, MainCanvas.getChatTypes(this.canvas)[MainCanvas.getChatTypeList(this.canvas).getSelectedIndex()]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
