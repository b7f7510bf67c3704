/*
 * Sets the application's running flag to false when built and calls context.onStart on every
 * update. On the first render that finds running false, it sets the flag to true and calls onStop.
 * A screen passed to setScreen is dropped at the next render.
 */
package unnamed;

final class InitializeState extends Scene {
    private ControlView transition;

    public InitializeState(Application2 app) {
        super(app);
        app.running = false;
    }

    @Override
    public final void update() {
        this.context.onStart();
    }

    @Override
    public final void setScreen(ControlView screen) {
        this.transition = screen;
    }

    @Override
    public final void render() {
        if (!((Application2) this.context).running) {
            ((Application2) this.context).running = true;
            this.context.onStop();
        }
        if (transition != null) {
            transition = null;
        }
    }
}
