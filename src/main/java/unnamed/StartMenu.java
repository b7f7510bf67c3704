/*
 * Acts once per entry: onEnter only raises a flag, and the next update opens the login connection,
 * picks the login mode and switches to screen 1. Quick login happens on the first entry only, and
 * only when a stored username exists.
 */
package unnamed;

/**
 * Screen 0, where the game starts and where setMode(0) comes back to: it opens the link to the
 * login server and chooses the login step. On the first start with an account remembered it logs
 * that account in at once (quick login to the last zone and line); otherwise the login form shows.
 */
final class StartMenu implements GameScreen {
    private final MainCanvas canvas;
    private boolean started;
    private boolean entered;

    StartMenu(MainCanvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public final void onEnter() {
        entered = true;
    }

    @Override
    public final void update() {
        // Without a preceding onEnter, update does nothing, so entering the screen once switches
        // screens once.
        if (!entered) {
            return;
        }
        // The flag is cleared before the switch so that later updates cannot open a second
        // connection.
        entered = false;
        canvas.openLoginConnection();
        // Mode 0 is the default and means the login form; it is reset on every entry.
        MainCanvas.platformType = 0;
        String user = ResManager.store.getProperty("L_usn", "");
        if (!started && !user.equals("")) {
            MainCanvas.username = user;
            MainCanvas.password = ResManager.store.getProperty("L_usp", "");
            // The value -1 marks the stored credentials for immediate login.
            MainCanvas.platformType = -1;
        }
        // This is set after the check, so every later return to screen 0 shows the form even with
        // credentials stored.
        started = true;
        canvas.setScreen(1);
    }

    @Override
    public final void paint(GraphicsBase g) {
        MainCanvas.drawBackground(g);
    }

    @Override
    public final void onLeave() {
    }

    @Override
    public final void setTarget(int target) {
    }

    @Override
    public final boolean handleKey(int keyCode) {
        return false;
    }

    @Override
    public final void dispose() {
        // Leaving the game through this screen drops the canvas's command set.
        canvas.commands = null;
    }

    @Override
    public final void readPacket(Packet2 packet) {
    }

    @Override
    public final void writePacket(Packet2 packet) {
    }
}
