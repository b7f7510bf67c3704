/*
 * Copies DepotMenu's event selection into its activeField whenever the incoming click equals that
 * event; any other event is ignored.
 */
package unnamed;

final class SelectionHandler implements EventListener {
    private final DepotMenu controller;

    SelectionHandler(DepotMenu controller) {
        this.controller = controller;
    }

    @Override
    public final void onEvent(ClickEvent event) {
        if (event.equals(DepotMenu.getEvent(this.controller))) {
            this.controller.activeField
                    .setSelection(DepotMenu.getEvent(this.controller).getSelectedIndex());
        }

    }
}
