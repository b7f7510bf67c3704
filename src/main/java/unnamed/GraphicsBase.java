/*
 * Base drawing surface that keeps a translation offset and a layer index, and routes drawChar
 * through drawString. Most drawing and model methods here only print a stack trace and then return
 * normally. The size and clip getters return -1, and clipRect, clearRegion and flush do nothing,
 * so a subclass must override them to draw anything.
 */
package unnamed;

public class GraphicsBase {
	/**
	 * Static, so every instance shares this one buffer for drawChar.
	 */
	private final static StringBuffer charBuffer = new StringBuffer();

    private int layerIndex;
	private int offsetX=0;
    private int offsetY=0;

    /**
     * Throws and catches at once, so the caller gets only a printed stack trace and carries on;
     * nothing propagates.
     */
    private static void throwNotImplemented() {
		try {
			throw new RuntimeException("Must be implemented in DisplayGraphics");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
    }

    public int getSelectedIndex() {
		return -1;
	}

	/**
	 * Empties the shared buffer, puts in the one char and draws it with anchor 20 through
	 * drawString, which a subclass supplies.
	 */
	public final void drawChar(char ch, int x, int y) {
		charBuffer.delete(0, charBuffer.length());
		charBuffer.append(ch);
		drawString(charBuffer.toString(), x, y, 20);
	}

	public void setState(int state) {
        GraphicsBase.throwNotImplemented();
    }

	/**
	 * Offsets add up: translating by (5,3) and then (-5,0) leaves (0,3). Nothing here applies
	 * them; they are only read back through the getters.
	 */
	public void translate(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
    }

    public void clipRect(int x, int y, int width, int height) {
    }

	public void attachModel(FontAttributes model) {
        GraphicsBase.throwNotImplemented();
    }

	public void drawImage(Image image, int x, int y, int anchor) {
        GraphicsBase.throwNotImplemented();
    }

	public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform,
            int x, int y, int anchor) {
        GraphicsBase.throwNotImplemented();
    }

	public void drawString(String text, int x, int y, int anchor) {
        GraphicsBase.throwNotImplemented();
    }

	public void drawRgb(int[] rgb, int offset, int x, int y, int width, int height) {
        GraphicsBase.throwNotImplemented();
    }

	public int getWidth() {
		return -1;
	}

	public void setLayer(int layer) {
		layerIndex = layer;
    }

	public void fillRect(int x, int y, int width, int height) {
        GraphicsBase.throwNotImplemented();
    }

	public int getHeight() {
		return -1;
	}

	public void drawRect(int x, int y, int width, int height) {
        GraphicsBase.throwNotImplemented();
    }

    public int getClipX() {
		return -1;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
        GraphicsBase.throwNotImplemented();
    }

	public final int getLayer() {
		return layerIndex;
	}

	public void clearRegion(int x, int y, int width, int height) {
	}

	/**
	 * Returns null after the trace, so a caller of the base version gets no model.
	 */
	public FontAttributes getModel() {
        GraphicsBase.throwNotImplemented();
        return null;
    }

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}
	
	public void flush() {
	}
}
