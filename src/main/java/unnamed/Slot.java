package unnamed;

import android.view.View;

/**
 * The canvas: a screen (order 0) that paints itself into the device's shared screen buffer and
 * receives key and pointer events from the device through the Repainter.
 */
public abstract class Slot extends Node {
    private View view;

    public Slot() {
        super(null);
    }

    protected abstract void paint(GraphicsBase g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    /**
     * Paints the canvas now if it is the current screen, then shows the buffer.
     */
    public final void repaint() {
        // With no focus the call does nothing, not even a paint.
        if (focus != null) {
            focus.repaint(this);
        }
    }

    /**
     * The device hands over the surface that shows this canvas.
     */
    @Override
    public void draw(View v) {
        this.view = v;
    }

    @Override
    public View createView() {
        // The view is null until draw has handed one over.
        return view;
    }
}
