/*
 * Listener for a zone ScrollList: any selection except 16384 sends the chosen zone's line request
 * through ZoneSelectHandler and switches the screen state.
 */
package unnamed;

import java.io.IOException;

final class ZoneSelectAction implements SelectListener {

    private final ZoneSelectHandler owner;

    /**
     * This is the same rotated array the list displays, so list indices match these rows.
     */
    private final String[][] zones;

    ZoneSelectAction(ZoneSelectHandler handler, String[][] serverList) {
        this.owner = handler;
        this.zones = serverList;
    }

    @Override
    public final void onSelect(int selection) throws IOException {
        switch (selection) {
            case 16384:
                break;
            default:
                ZoneSelectHandler.connectToZone(owner, zones);
                ZoneSelectHandler.getScreen(owner).setScreenState(new int[]{1, 24});
        }
    }
}
