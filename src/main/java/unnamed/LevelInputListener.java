/*
 * Applies a filter dialog on a TradeScreen. onShow3 checks two numeric text fields, stores them
 * together with the selected panel choices in the screen, and reloads its panels and list. onHide2
 * resets the mode to -1, refreshes details and closes the dialog.
 */
package unnamed;

final class LevelInputListener implements LifecycleHooks {

    private final TradeScreen cs;

    LevelInputListener(TradeScreen c) {
        super();
        cs = c;
    }

    @Override
    public final void onShow3() {

        // The message panel's selected index picks an id from getSlotIds, which is stored along
        // with the shop list's text.
        int i = TradeScreen.getSlotIds(cs)[TradeScreen.getMessagePanel(cs).getSelectedIndex()];
        TradeScreen.setQueryYear(cs, i);
        TradeScreen.setQueryText(cs, TradeScreen.getShopList(cs).getText());

        String s1 = TradeScreen.getBagList(cs).getText();
        String s2 = TradeScreen.getSellList(cs).getText();

        // Input is rejected when either field is negative, or when both are filled and the first
        // is larger, for example "10" and "5". Empty fields pass and are stored as -1.
        if ((!s1.equals("") && Integer.parseInt(s1) < 0) || (!s2.equals("") && Integer.parseInt(s2) < 0)) {
            TradeScreen.getGame(cs).showError("等级输入错误,请重新输入");
        } else if (!s1.equals("") && !s2.equals("") && Integer.parseInt(s1) > Integer.parseInt(s2)) {
            TradeScreen.getGame(cs).showError("等级输入错误,请重新输入");
        } else {

            if (s1.equals("")) {
                TradeScreen.setPageIndex(cs, -1);
            } else {
                TradeScreen.setPageIndex(cs, Integer.parseInt(s1));
            }
            if (s2.equals("")) {
                TradeScreen.setSubMenu(cs, -1);
            } else {
                TradeScreen.setSubMenu(cs, Integer.parseInt(s2));
            }
            TradeScreen.setQualityFilter(cs, TradeScreen.getMessagePanel(cs).getSelectedIndex());
            TradeScreen.setTabIndex(cs, TradeScreen.getLevelFilters(cs)[TradeScreen.getInfoPanel(cs).getSelectedIndex()]);
            // A failure in refreshPanels is ignored, so the dialog is still closed and the list
            // refreshed.
            try {
                TradeScreen.refreshPanels(cs);
            } catch (Exception e) {
            }
            TradeScreen.markLoaded(cs);
            TradeScreen.clearOpenDialog(cs);
            TradeScreen.refreshList(cs);
        }
    }

    @Override
    public final void onHide2() {
        // The dialog is closed even if resetting the mode or refreshing details throws.
        try {
            cs.setMode(-1);
            TradeScreen.refreshDetails(cs);
        } catch (Exception e) {
        }
        TradeScreen.clearOpenDialog(cs);
    }
}
