package unnamed;

import java.io.IOException;

/**
 * A screen handles input, updates and painting between onShow and onHide.
 */
public interface GameScreen extends PacketHandler {

    void onShow();

    void setTarget(int target);

    void paint(GraphicsBase g);

    void onHide();

    boolean handleKey(int keyCode) throws IOException;

    void update() throws IOException;

    void dispose();
}
