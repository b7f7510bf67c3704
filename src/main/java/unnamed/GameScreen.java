package unnamed;

import java.io.IOException;

/**
 * A screen handles input, updates and painting between onEnter and onLeave.
 */
public interface GameScreen extends PacketHandler {

    void onLeave();

    void setTarget(int target);

    void paint(GraphicsBase g);

    void onEnter();

    boolean handleKey(int keyCode) throws IOException;

    void update() throws IOException;

    void dispose();
}
