/*
 * Device-side contract for graphics and input. It covers loading, creating, copying, cropping and
 * decoding images, and supplies the graphics context and renderer. It also covers switching,
 * pausing, resuming, updating and flushing the screen, screen size and bounds, and mapping,
 * pressing and releasing keys.
 */
package unnamed;

import java.io.IOException;
import java.util.Properties;

public interface GraphicsEngine {

    Image loadImage(String filename) throws IOException;

    public ConnectionBase loadResource(String name) throws IOException;

    Image createImage(int width, int height);

    Image copyImage(Image src);

    Image cropImage(Image src, int x, int y, int w, int h);

    /**
     * ofs is the index in data where decoding starts; Image.decodeImage passes its offset through
     * unchanged.
     */
    Image decodeImage(byte[] data, int ofs);

    GraphicsBase getGraphics();

    void setStyle(Command style);

    void configure(Properties properties);

    Renderable getRenderer();

    void setViewport(int x,int y);

    void setScreen(Node view);

    Node getScreen();

    void flush();

    void resume();

    void pause();

    void update();

    void setDimensions(int width, int height);

    void setBounds(int x, int y);

    boolean hasKeyRepeatEvents();

    boolean hasTouchScreen();

    int getGameAction(int keyCode);

    int mapKeyCode(int keyCode);

    /**
     * getScreenWidth and getScreenHeight are compared with 800 in TextMetrics to choose larger font sizes.
     */
    int getScreenWidth();
    int getScreenHeight();
    void releaseKey(int keyCode);
    void pressKey(int keyCode);

}
