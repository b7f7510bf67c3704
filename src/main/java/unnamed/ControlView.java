package unnamed;

/**
 * Positioning, sizing, styling and item selection for a panel-backed control; indices refer to its
 * item list.
 */
public interface ControlView {

    public abstract void show();

    public abstract void hide();

    public abstract Node getPanel();

    public abstract void setPosition(int x, int y);

    public abstract void setSize(int width, int height);

    public abstract void setStyle(final StateSlot style);

    public abstract void reset();

    public abstract void setRange(int offset, int length);

    public abstract void removeItem(int index);

    public abstract void selectItem(int index);

}
