/*
 * Sends the display's lifecycle and input calls to the node that SceneManager reports as current.
 * Pause and resume work with any current node. Repaints, keys and pointer coordinates go only to a
 * current node that is a Slot. Each call silently does nothing when there is no suitable node.
 */
package unnamed;

/**
 * The device's access to the display: it passes commands, keys, pointer events, pause and resume
 * to the current screen.
 */
final class Repainter implements ControlView {
    private final SceneManager manager;

    Repainter(SceneManager manager) {
        this.manager = manager;
    }

    @Override
    public Node getCurrent() {
        return SceneManager.getCurrent();
    }

    /**
     * Gives null both when nothing is current and when the current node is not a Slot, so every
     * caller null-checks before forwarding.
     */
    private Slot canvas() {
        Node current = getCurrent();
        return current instanceof Slot ? (Slot) current : null;
    }

    @Override
    public void pause() {
        Node current = getCurrent();
        if (current != null) {
            current.hideNotify();
        }
    }

    @Override
    public void resume() {
        Node current = getCurrent();
        if (current != null) {
            current.showNotify();
            // The node is told it is shown before the repaint request, so it can prepare before it
            // is drawn again.
            refresh();
        }
    }

    @Override
    public void refresh() {
        Slot canvas = canvas();
        if (canvas != null) {
            manager.repaint(canvas);
        }
    }

    @Override
    public void applyStyle(Command command) {
        Node current = getCurrent();
        // A current node without a host skips the style change instead of failing.
        if (current != null && current.getHost() != null) {
            current.getHost().applyStyle(command);
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        Slot canvas = canvas();
        if (canvas != null) {
            canvas.keyPressed(keyCode);
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        Slot canvas = canvas();
        if (canvas != null) {
            canvas.keyReleased(keyCode);
        }
    }

    /**
     * The x and y given here reach the canvas as a pointer press, not as a viewport change.
     */
    @Override
    public void setViewport(int x, int y) {
        Slot canvas = canvas();
        if (canvas != null) {
            canvas.pointerPressed(x, y);
        }
    }

    /**
     * These coordinates are forwarded as a pointer release.
     */
    @Override
    public void setDimensions(int x, int y) {
        Slot canvas = canvas();
        if (canvas != null) {
            canvas.pointerReleased(x, y);
        }
    }

    /**
     * These coordinates are forwarded as a pointer drag.
     */
    @Override
    public void setBounds(int x, int y) {
        Slot canvas = canvas();
        if (canvas != null) {
            canvas.pointerDragged(x, y);
        }
    }
}
