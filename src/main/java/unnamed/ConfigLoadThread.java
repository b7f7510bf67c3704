/*
 * Fetches the pay phone number for the given config id on its own thread and stores it in
 * MainCanvas.payNumber.
 */
package unnamed;

import game.MainMIDlet;

final class ConfigLoadThread extends Thread {
    private final int configId;

    ConfigLoadThread(int configId) {
        this.configId = configId;
    }

    @Override
    public final void run() {
        MainCanvas.payNumber = NetworkClient.fetchPhoneNumber(configId, MainMIDlet.gameEngine);
    }
}
