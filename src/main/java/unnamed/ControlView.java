package unnamed;

/**
 * The device's access to the display: pause and resume, the current screen, commands, keys and
 * pointer events for the current screen.
 */
public interface ControlView {

    public abstract void resume();

    public abstract void pause();

    public abstract Node getCurrent();

    public abstract void setViewport(int x, int y);

    public abstract void setDimensions(int x, int y);

    public abstract void applyStyle(final Command command);

    public abstract void refresh();

    public abstract void setBounds(int x, int y);

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

}
