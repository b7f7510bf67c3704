package unnamed;

import java.util.Vector;

/**
 * Holds text lines with a clamped current index.
 */
final class LineBuffer
{

    public Vector lines = new Vector(20);

    private int index = 0;

    public LineBuffer()
    {
    } // LineBuffer()

    public final int getIndex()
    {
        return index;
    } // getIndex()

    /**
     * Values at or above size clamp to the last line (0 when empty) and below 0 to 0.
     */
    public final void setIndex(final int value)
    { // setIndex(int)
        index = (value >= lines.size()) ? Math.max(0, lines.size() - 1) // setting to last
                        // line
                        : (value < 0) ? 0 // setting to first line
                                        : value; // setting to given line
    } // setIndex(int)

    public final void addLine(final String line)
    { // addLine()
        // Blank lines are stored as the empty string; other lines keep their whitespace.
        if (!line.trim().equals("")) {
            lines.addElement(line);
        }
        else {
            lines.addElement("");
        }
    } // addLine()

    public final String currentLine()
    { // currentLine()
        return (String) lines.elementAt(index);
    } // currentLine

    public final String getLine(int i)
    { // getLine(int)
        // Out-of-range indices give "" instead of throwing.
        return (i < 0 || i >= lines.size()) ? "" : (String) lines.elementAt(i);
    } // getLine(int)

} // LineBuffer
