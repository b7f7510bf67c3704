/*
 * Lays out a table of Image and String cells in measured columns and paints it either one page of
 * rows at a time at a chosen origin, or as all rows at a fixed offset. setData measures every
 * column to fill columnX and contentWidth, takes rowHeight from the font and the tallest image,
 * and computes pageCount. The two-argument constructor then centres the block in a 240 by 320
 * area. handleInput and moveCursorWrap move selectedRow and pageIndex. getSelectedValue and
 * paintPage combine them into the absolute row index rowsPerPage * pageIndex + selectedRow.
 */
package unnamed;

import game.MainMIDlet;

public final class ListView2 {
    public Object[][] cells;
    public int pageCount;
    public int selectedRow;
    public int pageIndex;
    private int originX;
    private int originY;
    private int totalHeight;
    private int[] columnX;
    private int contentWidth = 0;
    private int bgColor = 0;
    public int rowsPerPage = 6;
    public int rowHeight = 0;
    private int maxChars = 6;
    private int padding = 4;
    /**
     * Pixel width allowed for a String cell before truncation: the measured width of the sample
     * character times maxChars.
     */
    private int maxWidth = MainMIDlet.font.measureString("\u554a") * maxChars;
    private boolean truncate;
    private boolean laidOut;

    public ListView2() {
    }

    public ListView2(Object[][] cells, boolean truncate) {
        this.truncate = truncate;
        setData(cells);
        // Centres the content, since >> binds looser than minus: x = (240 - contentWidth) / 2.
        // totalHeight is still 0 here because setRowsPerPage has not run, so y becomes 160.
        setOrigin(240 - contentWidth >> 1, 320 - totalHeight >> 1);
        laidOut = true;
    }

    /**
     * Returns the pixel width of an Image or String cell, and 0 for any other type or null. With
     * truncate set, a String's width is capped at maxWidth plus the width of the ellipsis.
     */
    private int measureWidth(Object cell, boolean truncate) {
        int width = 0;
        if (cell instanceof Image) {
            width = ((Image) cell).getWidth();
        } else if (cell instanceof String) {
            width = MainMIDlet.font.measureString(cell.toString());
            if (truncate && width > maxWidth + MainMIDlet.font.measureString("...")) {
                width = maxWidth + MainMIDlet.font.measureString("...");
            }
        }
        return width;
    }

    /**
     * Recomputes columnX and contentWidth the way setData does, but with padding forced to 8 and
     * without touching rowHeight or pageCount. Row 0 must exist because it sets the column count.
     */
    public final void computeColumns() {
        maxChars = 6;
        padding = 8;
        maxWidth = MainMIDlet.font.measureString("\u554a") * maxChars;
        contentWidth = 0;
        columnX = new int[cells[0].length];
        // The first column starts 5 pixels in. Each later column starts after the widest cell of
        // the previous one plus padding: widths 30 and 50 with padding 8 give columnX = {5, 43,
        // 101}.
        columnX[0] = 5;

        for (int i = 0; i < cells[0].length; i++) {
            int maxColWidth = 0;

            for (int j = 0; j < cells.length; j++) {
                int cellWidth = measureWidth(cells[j][i], truncate);
                if (maxColWidth < cellWidth) {
                    maxColWidth = cellWidth;
                }
            }

            if (i + 1 < columnX.length) {
                columnX[i + 1] = columnX[i] + maxColWidth + padding;
            }

            contentWidth += maxColWidth + padding;
        }
    }

    /**
     * Sets the page size and derives totalHeight from the current rowHeight, so call it after
     * setData. pageCount is a ceiling division: 13 rows at 6 per page give 3 pages. rows must be
     * non-zero because it is a divisor.
     */
    public final void setRowsPerPage(int rows) {
        this.rowsPerPage = rows;
        this.totalHeight = rowHeight * rowsPerPage;
        if (cells.length % rowsPerPage != 0) {
            pageCount = cells.length / rowsPerPage + 1;
        } else {
            pageCount = cells.length / rowsPerPage;
        }
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void paintPage(GraphicsBase g) {
        if (laidOut && cells != null && cells.length != 0) {
            g.setLayer(bgColor);
            // Rows on the current page: rowsPerPage on a full page, otherwise the remainder. With
            // 13 rows, 6 per page and page 2, this gives 1.
            int i = cells.length - rowsPerPage * pageIndex > rowsPerPage ? rowsPerPage : cells.length - rowsPerPage * pageIndex;

            // Rows are drawn from last to first, each rowHeight * i below originY. Images sit 2
            // pixels lower than text in the same row.
            while (--i >= 0) {
                int columnCount = cells[rowsPerPage * pageIndex + i].length;

                for (int j = 0; j < columnCount; j++) {
                    if (cells[rowsPerPage * pageIndex + i][j] instanceof Image) {
                        g.drawImage(
                                (Image) cells[rowsPerPage * pageIndex + i][j],
                                originX + columnX[j],
                                originY + rowHeight * i + 2,
                                20
                        );
                    } else if (cells[rowsPerPage * pageIndex + i][j] instanceof String) {
                        g.drawString(
                                (String) cells[rowsPerPage * pageIndex + i][j],
                                originX + columnX[j],
                                originY + rowHeight * i,
                                20
                        );
                    }
                }
            }
        }
    }

    /**
     * Replaces the table, resets selectedRow to 0 and leaves pageIndex as it is. It measures each
     * column across all rows, grows rowHeight to the tallest Image and recomputes pageCount. Every
     * row must have at least as many entries as row 0.
     */
    public final void setData(Object[][] cells) {
        selectedRow = 0;
        this.cells = cells;
        contentWidth = 0;
        contentWidth = 0;
        columnX = new int[cells[0].length];
        columnX[0] = 5;
        // Row height starts at the font height and only grows, so a table of text alone keeps
        // fontHeight.
        rowHeight = MainMIDlet.fontHeight;

        for (int i = 0; i < cells[0].length; i++) {
            int maxColWidth = 0;

            for (int j = 0; j < cells.length; j++) {
                int colWidth = measureWidth(cells[j][i], truncate);
                if (maxColWidth < colWidth) {
                    maxColWidth = colWidth;
                }

                if (cells[j][i] instanceof Image && rowHeight < ((Image) cells[j][i]).getHeight()) {
                    rowHeight = ((Image) cells[j][i]).getHeight();
                }
            }

            if (i + 1 < columnX.length) {
                columnX[i + 1] = columnX[i] + maxColWidth + padding;
            }

            contentWidth += maxColWidth + padding;
        }

        if (cells.length % rowsPerPage != 0) {
            pageCount = cells.length / rowsPerPage + 1;
        } else {
            pageCount = cells.length / rowsPerPage;
        }
    }

    /**
     * Sets the fixed value passed to setLayer by both paint methods. Until this is called, the
     * value is 0.
     */
    public final void setBackgroundColor() {
        bgColor = 16774102;
    }

    /**
     * Draws every row regardless of paging, offset 15 right and 65 down instead of using originX
     * and originY. A String wider than maxWidth is cut to its first maxChars characters plus an
     * ellipsis.
     */
    public final void paintAll(GraphicsBase g) {
        g.setLayer(bgColor);

        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (cells[i][j] instanceof Image) {
                    g.drawImage((Image) cells[i][j], columnX[j] + 15, rowHeight * i + 65, 20);
                } else if (cells[i][j] instanceof String) {
                    g.drawString(
                            MainMIDlet.font.measureString(cells[i][j].toString()) > maxWidth
                                    ? cells[i][j].toString().substring(0, maxChars) + "..."
                                    : cells[i][j].toString(),
                            columnX[j] + 15,
                            rowHeight * i + 65,
                            20
                    );
                }
            }
        }
    }

    /**
     * Column 1 of the selected row is the value; selectedRow is offset by the current page.
     */
    public final Object getSelectedValue() {
        return cells[rowsPerPage * pageIndex + selectedRow][1];
    }

    /**
     * keyCode 0 means a pointer event, read from MainCanvas.pointerX and pointerY. Other values
     * are key codes, and each case pairs a small code with a large one for the same action.
     */
    public final void handleInput(int keyCode) {
        if (keyCode == 0) {
            // Pointer input: select the touched row, or confirm if it is already selected
            if (MainCanvas.pointerX >= originX
                    && MainCanvas.pointerX <= originX + 200
                    && MainCanvas.pointerY >= originY
                    && MainCanvas.pointerY <= originY + totalHeight) {
                // totalHeight / rowsPerPage equals rowHeight. With rowHeight 20 and the pointer 45
                // pixels below originY, this gives row 2. setRowsPerPage must have set totalHeight
                // beforehand.
                int pointerRow = (MainCanvas.pointerY - originY) / (totalHeight / rowsPerPage);
                if (pageIndex * rowsPerPage + pointerRow >= cells.length) {
                    return;
                }

                if (selectedRow == pointerRow) {
                    // Touching the row that is already selected confirms it, by simulating a press
                    // and release of key code -6 through the engine.
                    MainMIDlet.gameEngine.pressKey(-6);
                    MainMIDlet.gameEngine.releaseKey(-6);
                } else {
                    selectedRow = pointerRow;
                }
            }
        } else {
            switch (keyCode) {
                case 2:
                case 1048576:
                    // Moving up from the first row of a later page goes back a page. selectedRow
                    // is set to rowsPerPage so that the decrement below lands on that page's last
                    // row.
                    if (selectedRow == 0 && pageIndex > 0) {
                        pageIndex--;
                        selectedRow = rowsPerPage;
                    }

                    selectedRow -= selectedRow > 0 ? 1 : 0;
                    break;
                case 4:
                case 4194304:
                    selectedRow = 0;
                    // Page back and page forward both reset the row to 0, and they stop at the
                    // first and last page.
                    pageIndex -= pageIndex > 0 ? 1 : 0;
                    break;
                case 32:
                case 16777216:
                    selectedRow = 0;
                    pageIndex += pageIndex < pageCount - 1 ? 1 : 0;
                    break;
                case 64:
                case 67108864:
                    // Moving down from a page's last row turns to the next page. Otherwise the row
                    // advances only while another entry exists, so on a short last page it stops
                    // at the final entry.
                    if (selectedRow == rowsPerPage - 1 && pageIndex < pageCount - 1) {
                        selectedRow = 0;
                        pageIndex++;
                    } else {
                        selectedRow += selectedRow < cells.length - rowsPerPage * pageIndex - 1 ? 1 : 0;
                    }
            }
        }
    }

    /**
     * Moves selectedRow over the whole table without paging, wrapping from the first row to the
     * last and back. Other key codes are ignored.
     */
    public final void moveCursorWrap(int keyCode) {
        switch (keyCode) {
            case 2:
            case 1048576:
                selectedRow = selectedRow > 0 ? selectedRow - 1 : cells.length - 1;
                break;
            case 64:
            case 67108864:
                selectedRow = selectedRow < cells.length - 1 ? selectedRow + 1 : 0;
        }
    }
}
