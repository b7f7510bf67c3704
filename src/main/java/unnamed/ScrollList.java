/*
 * Draws a framed popup list of rows, either single strings or multi-column String/Image cells,
 * with a highlighted selection and a window of at most maxVisibleRows rows starting at
 * scrollOffset. Construction measures the content to size the panel and centres it on the screen.
 * Keys and pointer presses move the selection with wraparound, and a confirm key passes
 * selectedIndex to the SelectListener once. An optional RichText banner is drawn above the list
 * and scrolls by itself when its content is taller than panelHeight.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;

public final class ScrollList {
    public int width = 40;
    public int height = 0;
    public int originX;
    public int originY;
    private SelectListener listener;
    public int selectedIndex;
    public int scrollOffset;
    private RichText scrollBar;
    public boolean visible;
    private int frameCounter;
    public Object[][] extraData;
    /**
     * Computed per instance from the font height: with fontHeight 16, 295 % 16 = 7, so the value
     * is 295 / 16 - 4 = 14 rows.
     */
    public int maxVisibleRows = 295 % MainMIDlet.fontHeight == 0 ? 295 / MainMIDlet.fontHeight - 3 : 295 / MainMIDlet.fontHeight - 4;
    public Object[][] items;
    private int columnWidth = 10;
    private int[] columnOffsets;
    /**
     * Static, so it uses the font height in effect when the class is first initialised.
     */
    public static int panelHeight = MainMIDlet.fontHeight * 3;
    public static int maxListWidth = 220;

    /**
     * Builds result[i] = source[indices[i]], filling from the end; an out-of-range index throws.
     */
    public static String[] pickStrings(int[] indices, String[] source) {
        String[] result = new String[indices.length];
        for (int i = result.length; --i >= 0;) {
            result[i] = source[indices[i]];
        }
        return result;
    }

    public ScrollList(String[] items) {
        // Sizing must come before setPosition, which uses width and height. With width 120 and
        // height 48, x = (240 - 120) >> 1 = 60 and y = ((320 - 48 - 25) + 64) >> 1 = 155 for
        // fontHeight 16, because >> binds looser than + and -.
        setItems(items);
        setPosition(240 - width >> 1, (320 - this.height - 25) + (MainMIDlet.fontHeight << 2) >> 1);
        MainMIDlet.gameEngine.setSoftKeys(new int[]{1, 24, 0});
        setVisible(true);
    }

    public ScrollList(Object[][] items) {
        // Unlike the String[] constructor, this one does not set soft keys.
        setItemsTable(items);
        setPosition(240 - width >> 1, (320 - this.height - 25) + (MainMIDlet.fontHeight << 2) >> 1);
        setVisible(true);
    }

    private void setItemsTable(Object[][] items) {
        int i;
        int columnWidth;
        this.items = items;
        width = 0;
        // Column count comes from row 0, so every row needs at least that many cells, and an empty
        // table throws.
        columnOffsets = new int[items[0].length];
        for (i = 0; i < items[0].length; i++) {
            columnWidth = 0;
            for (int j = 0; j < items.length; j++) {
                // The first image found in a column fixes that column's width and stops the scan;
                // otherwise the widest string wins.
                if (items[j][i] instanceof Image) {
                    columnWidth = ((Image)items[j][i]).getWidth();
                    break;
                } else if (items[j][i] instanceof String) {
                    columnWidth = columnWidth < MainMIDlet.font.measureString((String)items[j][i]) ? MainMIDlet.font.measureString((String)items[j][i]) : columnWidth;
                }
            }
            // Each column gets columnWidth padding. For content widths 30 and 50: column 0 is 40,
            // columnOffsets[1] = 40, column 1 is 60, and the total width is 100 + 20 = 120.
            columnWidth = columnWidth + this.columnWidth;
            if (i < items[0].length - 1) {
                columnOffsets[i + 1] = columnOffsets[i] + columnWidth;
            }
            width += columnWidth;
        }
        width += 20;
        // Rows are clamped to maxVisibleRows with a minimum of 3, plus 3 pixels when there are 3
        // or more items. With fontHeight 16, 5 items give 83 and 2 items give 48.
        this.height = (MainMIDlet.fontHeight * (items.length > this.maxVisibleRows ? this.maxVisibleRows : (items.length < 3 ? 3 : items.length))) + (items.length < 3 ? 0 : 3);
        // Keeps a previous selection inside the new item count.
        this.selectedIndex = this.selectedIndex > items.length - 1 ? items.length - 1 : this.selectedIndex;
    }

    public final RichText getScrollBar() {
        return this.scrollBar;
    }

    public final void setMaxVisibleRows(int newMax) {
        this.maxVisibleRows = newMax;
        // Unlike the item setters, this height has no 3-row minimum and no extra 3 pixels; with no
        // items it uses the full row count.
        this.height = MainMIDlet.fontHeight * (this.items == null ? this.maxVisibleRows : (this.items.length > this.maxVisibleRows) ? this.maxVisibleRows : this.items.length);
    }

    public final void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void setListener(SelectListener listener) {
        this.listener = listener;
    }

    public final void setScrollBar(RichText scrollBar) {
        this.scrollBar = scrollBar;
        this.scrollBar.setDefaultColor(16774102);
        this.scrollBar.setAnchor(17);
        this.scrollBar.setOrigin(120, 10);
    }

    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
        }
    }

    public final void setExtraData(Object[][] extraData) {
        this.extraData = extraData;
    }

    public final boolean paint(GraphicsBase g) {
        // paint always returns true, and with nothing to show it draws nothing.
        if (!this.visible || this.items == null || this.items.length == 0) {
            return true;
        }
        int i = MainMIDlet.fontHeight;
        int pcount = this.items.length > this.maxVisibleRows ? this.maxVisibleRows : this.items.length;
        // The banner is drawn only when it exists and its text is not empty.
        if (this.scrollBar != null && !String.valueOf(this.scrollBar.text).equals("")) {
            MainCanvas.drawPanel(g, 0, 1, 240, MainMIDlet.fontHeight * 3 + 10, MainCanvas.panelStyle, 2426629);
            MainCanvas.drawFrame(g, 0, 1, 240, MainMIDlet.fontHeight * 3 + 10);
            this.scrollBar.paint(g);
            // text taller than the panel scrolls, pausing at both ends
            if (panelHeight < this.scrollBar.contentHeight) {
                // At the bottom it waits 20 frames and then jumps back to the top. At the top it
                // waits 20 frames and then starts scrolling one step per frame. frameCounter is
                // shared by both pauses.
                if (this.scrollBar.isAtBottom()) {
                    int frameCounter = this.frameCounter + 1;
                    this.frameCounter = frameCounter;
                    if (frameCounter >= 20) {
                        this.frameCounter = 0;
                        this.scrollBar.scrollY = 0;
                    }
                } else if (this.scrollBar.isAtTop()) {
                    int frameCounter = this.frameCounter + 1;
                    this.frameCounter = frameCounter;
                    if (frameCounter >= 20) {
                        this.frameCounter = 0;
                        this.scrollBar.scroll(1);
                    }
                } else {
                    this.scrollBar.scroll(1);
                }
            }
        }
        MainCanvas.drawPanel(g, this.originX, this.originY - 10, this.width, this.height + 25, MainCanvas.panelStyle, 2426629);
        MainCanvas.drawEdges(g, this.originX - 2, this.originY - 12, this.width + 4, this.height + 29, "1100", ResManager.j164Images[19]);
        MainCanvas.drawEdges(g, this.originX, this.originY - 10, this.width, this.height + 25, "0011", ResManager.j164Images[5]);
        g.setLayer(16776854);
        // Rows are drawn from the last visible one up to 0, and row m shows item scrollOffset + m.
        for (int m = pcount; --m >= 0;) {
            // The highlight row is the selection relative to the window; with selectedIndex 5 and
            // scrollOffset 3, row 2 is highlighted.
            if (m == this.selectedIndex - this.scrollOffset) {
                g.setLayer(9391191);
                drawSelectionFrame(g, this.originX + 15, (this.originY + m * i) + calcRowOffset(this.items.length), this.width - 30, MainMIDlet.fontHeight);
            } else {
                drawBorder(g, this.originX + 15, (this.originY + m * i) + calcRowOffset(this.items.length), this.width - 30, MainMIDlet.fontHeight);
            }
            for (int k = this.items[m].length; --k >= 0;) {
                String text;
                // Table mode places each cell at its measured column offset plus 5. Without
                // offsets, a single string is centred on the panel and other columns step by
                // columnWidth.
                if (this.columnOffsets != null) {
                    if (this.items[this.scrollOffset + m][k] instanceof String) {
                        text = (String)this.items[this.scrollOffset + m][k];
                        MainMIDlet.drawShadowText(g, text, this.originX + this.columnOffsets[k] + 5, (this.originY + m * i) + calcRowOffset(this.items.length), 20, 0, 16776854);
                    } else if (this.items[this.scrollOffset + m][k] instanceof Image) {
                        g.drawImage((Image)this.items[this.scrollOffset + m][k], this.originX + this.columnOffsets[k] + 5, (this.originY + m * i) + calcRowOffset(this.items.length), 20);
                    }
                } else if (this.items[this.scrollOffset + m][k] instanceof String) {
                    if (this.items[m].length == 1) {
                        text = (String)this.items[this.scrollOffset + m][k];
                        MainMIDlet.drawShadowText(g, text, this.originX + (this.width >> 1), (this.originY + m * i) + calcRowOffset(this.items.length), 17, 0, 16776854);
                    } else {
                        text = (String)this.items[this.scrollOffset + m][k];
                        MainMIDlet.drawShadowText(g, text, this.originX + this.columnWidth * k, (this.originY + m * i) + calcRowOffset(this.items.length), 20, 0, 16776854);
                    }
                } else if (this.items[this.scrollOffset + m][k] instanceof Image) {
                    g.drawImage((Image)this.items[this.scrollOffset + m][k], this.originX + this.columnWidth * k - 3, (this.originY + m * i) + calcRowOffset(this.items.length), 20);
                }
            }
        }
        // The arrow is drawn at the top while rows are hidden above and at the bottom while rows
        // remain below the window.
        if (this.scrollOffset > 0) {
            g.drawImageRegion(ResManager.j164Images[1], 0, 0, ResManager.j164Images[1].getWidth(), ResManager.j164Images[1].getHeight(), 6, this.originX + (this.width >> 1), this.originY, 3);
        }
        if (this.maxVisibleRows + this.scrollOffset < this.items.length) {
            g.drawImageRegion(ResManager.j164Images[1], 0, 0, ResManager.j164Images[1].getWidth(), ResManager.j164Images[1].getHeight(), 5, this.originX + (this.width >> 1), (this.originY + this.height) + 12, 3);
        }
        return true;
    }

    public final boolean handleKey(int keyCode) throws IOException {
        if (!this.visible || this.items == null || this.items.length == 0) {
            return false;
        }
        // Key code 0 is a pointer press read from MainCanvas.pointerX/pointerY.
        if (keyCode == 0) {
            // pointer press: the arrow areas scroll, a row selects, a second press on it confirms
            if (MainCanvas.pointerX >= this.originX && MainCanvas.pointerX <= this.originX + this.width && MainCanvas.pointerY >= this.originY && MainCanvas.pointerY <= this.originY + 11) {
                handleKey(2);
                return true;
            } else if (MainCanvas.pointerX >= this.originX && MainCanvas.pointerX <= this.originX + this.width && MainCanvas.pointerY >= this.originY + 8 + this.height && MainCanvas.pointerY <= (this.originY + 8 + this.height) + 11) {
                handleKey(64);
                return true;
            }
            int listHeight = this.items.length >= this.maxVisibleRows ? this.maxVisibleRows : this.items.length;
            if (MainCanvas.pointerX >= this.originX && MainCanvas.pointerY >= this.originY + calcRowOffset(this.items.length) && MainCanvas.pointerX <= this.originX + this.width && MainCanvas.pointerY <= (this.originY + calcRowOffset(this.items.length)) + (MainMIDlet.fontHeight * listHeight)) {
                // With originY 155, row offset 8 and fontHeight 16, pointerY 200 gives (200 - 155
                // - 8) / 16 = 2, i.e. item scrollOffset + 2.
                int row = (MainCanvas.pointerY - this.originY - calcRowOffset(this.items.length)) / MainMIDlet.fontHeight;
                if (row >= 0 && row < listHeight) {
                    // A second press on the already-selected row simulates a press and release of
                    // key -6 on the engine.
                    if (this.selectedIndex == this.scrollOffset + row) {
                        MainMIDlet.gameEngine.pressKey(-6);
                        MainMIDlet.gameEngine.releaseKey(-6);
                    } else {
                        this.selectedIndex = this.scrollOffset + row;
                    }
                    return true;
                }
            }
            return false;
        }
        switch (keyCode) {
            case 2:
            case 1048576:
                // Moving up from index 0 wraps to the last item and scrolls so the final window is
                // shown, never below offset 0.
                if (this.selectedIndex == 0) {
                    this.selectedIndex = this.items.length - 1;
                    this.scrollOffset = this.items.length - this.maxVisibleRows > 0 ? this.items.length - this.maxVisibleRows : 0;
                    return true;
                }
                this.selectedIndex -= this.selectedIndex > 0 ? 1 : 0;
                // After a normal move up, the window follows only when the selection goes above
                // its top.
                this.scrollOffset = this.scrollOffset < this.selectedIndex ? this.scrollOffset : this.selectedIndex;
                break;
            case 64:
            case 67108864:
                // Moving down from the last item wraps to the first item and the top of the list.
                if (this.selectedIndex == this.items.length - 1) {
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                    return true;
                }
                this.selectedIndex += this.selectedIndex < this.items.length - 1 ? 1 : 0;
                // With 14 visible rows, moving from 13 to 14 at offset 0 gives 0 > 0 false, so
                // scrollOffset becomes 14 - 14 + 1 = 1.
                this.scrollOffset = this.scrollOffset > this.selectedIndex - this.maxVisibleRows ? this.scrollOffset : this.selectedIndex - this.maxVisibleRows + 1;
                break;
            case 256:
            case 8192:
            case 8388608:
                // The listener is cleared after one confirm, so later confirms do nothing until
                // setListener is called again.
                if (this.listener != null) {
                    this.listener.onSelect(this.selectedIndex);
                    this.listener = null;
                }
                break;
            case 16384:
                if (this.listener != null) {
                    // This key passes its own code, not the selection, and keeps the listener.
                    this.listener.onSelect(keyCode);
                }
                break;
            default:
                break;
        }
        // Only pointer hits and wraparounds return true; ordinary moves and confirms return false.
        return false;
    }

    public static void drawSelectionFrame(GraphicsBase g, int x, int y, int width, int height) {
        // The fill is inset one pixel from the top and bottom, and the edges are drawn one pixel
        // shorter than the row.
        MainCanvas.tileImage(g, ResManager.j164Images[26], x, y + 1, width, height - 2, true);
        MainCanvas.drawEdges(g, x, y, width, height - 1, "1111", ResManager.j164Images[6]);
    }

    public static void drawBorder(GraphicsBase g, int x, int y, int width, int height) {
        MainCanvas.tileImage(g, ResManager.j164Images[25], x, y + 1, width, height - 2, true);
        MainCanvas.drawEdges(g, x, y, width, height - 1, "1111", ResManager.j164Images[7]);
    }

    private void setItems(String[] items) {
        this.items = new Object[items.length][1];
        for (int i = items.length; --i >= 0;) {
            this.items[i][0] = items[i];
            int strWidth = MainMIDlet.font.measureString(items[i]);
            // The initial width of 40 acts as a floor for the longest string.
            strWidth = strWidth > this.width ? strWidth : this.width;
            this.width = strWidth;
        }
        // Narrow lists get a fixed 120, wider ones 40 of padding: the longest string at 70 gives
        // 70 + 20 < 100, so 120, and at 90 it gives 130.
        this.width = this.width + 20 < 100 ? 120 : this.width + 40;
        // The whole width becomes the column step, so a single column is centred in paint.
        this.columnWidth = this.width;
        this.height = (MainMIDlet.fontHeight * (items.length > this.maxVisibleRows ? this.maxVisibleRows : (items.length < 3 ? 3 : items.length))) + (items.length < 3 ? 0 : 3);
        this.selectedIndex = this.selectedIndex > items.length - 1 ? items.length - 1 : this.selectedIndex;
    }

    public static int calcRowOffset(int rowCount) {
        // Lists of 3 or more rows start 8 pixels down. Shorter lists are spread over three rows:
        // with fontHeight 16, one row gives 48 / 2 = 24 and two rows give 16.
        return rowCount >= 3 ? 8 : (MainMIDlet.fontHeight * 3) / (rowCount + 1);
    }

    /**
     * items stays null, so paint and handleKey return at once until items is assigned.
     */
    public ScrollList() {
    }

    public final void setData(Object[][] extraData) {
        setExtraData(extraData);
    }
}
