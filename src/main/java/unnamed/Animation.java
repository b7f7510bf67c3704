/*
 * Loads and draws sprite animations built from rectangular regions of a few images. Each
 * constructor fills an image array, a part table, sequences of frames and a flags word, and
 * derives frameShift from the low four bits of flags. A part row names an image and a source
 * rectangle, and a frame lists part placements as triples. advance (or step) counts ticks. paint
 * turns that count into a frame of sequence 0 and wraps it, and paintFrame draws each part of one
 * chosen frame relative to the given point. getWidth and getHeight measure the span covered by
 * every part of every frame.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Animation {
    private String name;
    /**
     * Source images indexed by part field 0; paintFrame skips any part whose image slot is null.
     */
    private Image[] images;
    /**
     * One row per part: image index, source x, source y, width, height, and, in rows longer than
     * five fields, a transform code for transformTable.
     */
    private short[][] partData;
    /**
     * Indexed [sequence][frame]; each frame is a flat list of triples giving a part row and its x
     * and y offset.
     */
    private short[][][] sequences;
    /**
     * Only the low four bits are read in this class, by getShiftBits.
     */
    private int flags;
    private int sequenceIndex;
    private long lastTime;
    public int speed;
    /**
     * Right shift that turns elapsed ticks into a frame index, so each frame lasts 2 to the power
     * frameShift ticks.
     */
    private int frameShift;
    /**
     * Tick counter raised by advance and reset to 0 by paint once it passes the last frame of
     * sequence 0.
     */
    private short elapsed;
    /**
     * Maps a part's transform code from 0 to 7 to the value given to drawImageRegion; a code
     * outside that range throws in paintFrame.
     */
    private static short[] transformTable = new short[]{0, 6, 3, 5, 2, 1, 7, 4};
    public int x;
    public int y;

    /**
     * Reads images, parts, sequences and flags in that order from an already open stream, and
     * drops the int that precedes each image. An exception stops loading and leaves the later
     * fields unset. The stream is not closed here.
     */
    public Animation(DataInputStream input) {
        try {
            byte imageCount = input.readByte();
            this.images = new Image[imageCount];

            for(int i = 0; i < imageCount; ++i) {
                input.readInt();
                this.images[i] = ResManager.readPng(input);
            }

            this.name = "";
            this.partData = readParts(input);
            this.sequences = readSequences(input);
            this.flags = input.readInt();
            this.setFrameShift(this.getShiftBits());
            this.sequenceIndex = 0;
        } catch (Exception ignored) {
        }

    }

    public Animation(String name, String path) {
        // A leading slash is added when missing, so "anim/a.bin" and "/anim/a.bin" open the same
        // resource.
        DataInputStream input = new DataInputStream(ResManager.openResource(path.startsWith("/") ? path : "/" + path));

        try {
            try {
                try {
                    // Image errors are caught apart from the rest, so parts, sequences and flags
                    // are still read from wherever the stream stopped.
                    byte imageCount = input.readByte();
                    this.images = new Image[imageCount];

                    for(int i = 0; i < imageCount; ++i) {
                        input.readInt();
                        this.images[i] = ResManager.readPng(input);
                    }
                } catch (Exception imageError) {
                    String message = "动画图片" + input.available();
                }

                this.name = name;
                this.partData = readParts(input);
                this.sequences = readSequences(input);
                this.flags = input.readInt();
                this.setFrameShift(this.getShiftBits());
                this.sequenceIndex = 0;
            } catch (Exception loadError) {
                String message = "Animation 初始化错误" + path;
            }
        } finally {
            try {
                // Runs whether or not loading succeeded: the stream is closed and
                // MainMIDlet.cleanUp is called.
                input.close();
                MainMIDlet.cleanUp();
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Stores the given arrays by reference without copying them, so instances built from the same
     * arrays share them.
     */
    public Animation(String name, short[][] partData, short[][][] sequences, Image[] images, int flags) {
        this.name = name;
        this.partData = partData;
        this.sequences = sequences;
        this.images = images;
        this.flags = flags;
        this.sequenceIndex = 0;
        this.setFrameShift(this.getShiftBits());
    }

    private void setFrameShift(byte shiftBits) {
        // Example: low flag bits of 3 give a shift of 2, so elapsed 0 to 3 shows frame 0 and
        // elapsed 4 to 7 shows frame 1.
        this.frameShift = shiftBits - 1;
    }

    /**
     * Layout: a byte sequence count, then for each sequence a byte frame count, then for each
     * frame a byte count of shorts followed by those shorts. Counts are signed bytes, so a count
     * above 127 reads as negative and the array creation throws.
     */
    private static short[][][] readSequences(DataInputStream input) throws IOException {
        short[][][] sequences = new short[input.readByte()][][];

        for(int i = 0; i < sequences.length; ++i) {
            sequences[i] = new short[input.readByte()][];

            for(int frame = 0; frame < sequences[i].length; ++frame) {
                sequences[i][frame] = new short[input.readByte()];

                for(int k = 0; k < sequences[i][frame].length; ++k) {
                    sequences[i][frame][k] = input.readShort();
                }
            }
        }

        return sequences;
    }

    /**
     * Layout: a byte part count and one byte field count shared by all parts, then the fields of
     * each part as shorts, part after part.
     */
    private static short[][] readParts(DataInputStream input) throws IOException {
        byte partCount = input.readByte();
        byte fieldCount = input.readByte();
        short[][] parts = new short[partCount][fieldCount];

        for(int i = 0; i < parts.length; ++i) {
            for(int k = 0; k < parts[i].length; ++k) {
                parts[i][k] = input.readShort();
            }
        }

        return parts;
    }

    private byte getShiftBits() {
        return (byte)(this.flags & 15);
    }

    /**
     * The copy shares parts, sequences and images with this instance but has its own tick count,
     * starting at 0.
     */
    public final Animation copy() {
        return new Animation(this.name, this.partData, this.sequences, this.images, this.flags);
    }

    /**
     * Plays only sequence 0 and loops it: when the frame index reaches the frame count, the
     * counter wraps to 0 before drawing. Example: 4 frames with shift 1 return to frame 0 at
     * elapsed 8. Any exception is printed and nothing more is drawn.
     */
    public final void paint(GraphicsBase g, int x, int y) {
        try {
            short[][] frames = this.sequences[0];
            if (this.elapsed >> this.frameShift >= frames.length) {
                this.elapsed = 0;
            }

            this.paintFrame(g, x, y, 0, this.elapsed >> this.frameShift);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A frame outside 0 to frame count minus 1 falls back to frame 0; the sequence index is not
     * checked. Parts are drawn in list order, each at the given point plus its offset, with anchor
     * 3.
     */
    public final void paintFrame(GraphicsBase g, int x, int y, int sequence, int frame) {
        short[][] frames = this.sequences[sequence];
        short frameIndex = frame < frames.length && frame >= 0 ? (short)frame : 0;
        short[] parts = frames[frameIndex];
        // Entries left over after the last whole triple are ignored.
        int partCount = parts.length / 3;

        for(int i = 0; i < partCount; ++i) {
            short[] part = this.partData[parts[i * 3]];
            int partX = x + parts[i * 3 + 1];
            int partY = y + parts[i * 3 + 2];
            short transform;
            if (part.length > 5) {
                transform = transformTable[part[5]];
            } else {
                transform = 0;
            }

            if (this.images[part[0]] != null) {
                if (part.length > 5) {
                    // Codes 1 and 7 move the point by half the width minus half the height on both
                    // axes, and code 6 moves x the other way. Example: a 20 by 10 part moves 5 on
                    // both axes with code 1, and minus 5 in x and plus 5 in y with code 6.
                    switch (part[5]) {
                        case 1:
                        case 7:
                            g.drawImageRegion(this.images[part[0]], part[1], part[2], part[3], part[4], transform, partX + part[3] / 2 - part[4] / 2, partY + part[3] / 2 - part[4] / 2, 3);
                            break;
                        case 6:
                            g.drawImageRegion(this.images[part[0]], part[1], part[2], part[3], part[4], transform, partX - part[3] / 2 + part[4] / 2, partY + part[3] / 2 - part[4] / 2, 3);
                            break;
                        default:
                            g.drawImageRegion(this.images[part[0]], part[1], part[2], part[3], part[4], transform, partX, partY, 3);
                    }
                } else {
                    g.drawImageRegion(this.images[part[0]], part[1], part[2], part[3], part[4], transform, partX, partY, 3);
                }
            }
        }

    }

    public final void advance() {
        // The check holds for any clock reading from the epoch on, so each call clears lastTime
        // and adds one tick.
        if (System.currentTimeMillis() >= 0L) {
            this.lastTime = 0L;
            ++this.elapsed;
        }

    }

    /**
     * Example: 5 frames with shift 1 report finished from elapsed 8 onward.
     */
    public final boolean isFinished() {
        return this.elapsed >> this.frameShift >= this.sequences[0].length - 1;
    }

    /**
     * The vertical extent: spans every part of every frame, including origin 0, so the result is
     * never below the largest extent.
     */
    public final int getHeight() {
        // Collects each part's y offset and its offset plus drawn height across all sequences and
        // frames. It returns the largest end minus the smallest start, with both seeded at 0.
        // Example: parts at y -10 tall 20 and y 5 tall 8 give 13 minus -10, which is 23.
        Vector offsets = new Vector();
        Vector extents = new Vector();

        for(int seq = 0; seq < this.sequences.length; ++seq) {
            for(int frame = 0; frame < this.sequences[seq].length; ++frame) {
                for(int part = 0; part < this.sequences[seq][frame].length / 3; ++part) {
                    offsets.addElement(new Integer(this.sequences[seq][frame][part * 3 + 2]));
                    int size;
                    // Rotated parts swap their width and height
                    switch (this.partData[this.sequences[seq][frame][part * 3]].length > 5 ? this.partData[this.sequences[seq][frame][part * 3]][5] : 0) {
                        case 1:
                        case 3:
                            size = this.partData[this.sequences[seq][frame][part * 3]][3];
                            break;
                        default:
                            size = this.partData[this.sequences[seq][frame][part * 3]][4];
                    }

                    extents.addElement(new Integer(size + this.sequences[seq][frame][part * 3 + 2]));
                }
            }
        }

        int offsetCount = offsets.size();
        int min = 0;

        for(int i = 0; i < offsetCount; ++i) {
            if (min > (Integer)offsets.elementAt(i)) {
                min = (Integer)offsets.elementAt(i);
            }
        }

        int extentCount = extents.size();
        int max = 0;

        for(int i = 0; i < extentCount; ++i) {
            if (max < (Integer)extents.elementAt(i)) {
                max = (Integer)extents.elementAt(i);
            }
        }

        return Math.abs(max - min);
    }

    /**
     * Same measurement as getHeight on the other axis, using each part's x offset.
     */
    public final int getWidth() {
        // Example: parts at x 4 wide 12 and x 20 wide 6 end at 16 and 26, and the start stays 0,
        // so the width is 26.
        Vector offsets = new Vector();
        Vector extents = new Vector();

        for(int seq = 0; seq < this.sequences.length; ++seq) {
            for(int frame = 0; frame < this.sequences[seq].length; ++frame) {
                for(int part = 0; part < this.sequences[seq][frame].length / 3; ++part) {
                    offsets.addElement(new Integer(this.sequences[seq][frame][part * 3 + 1]));
                    int size;
                    // Rotated parts swap their width and height
                    switch (this.partData[this.sequences[seq][frame][part * 3]].length > 5 ? this.partData[this.sequences[seq][frame][part * 3]][5] : 0) {
                        case 1:
                        case 3:
                            size = this.partData[this.sequences[seq][frame][part * 3]][4];
                            break;
                        default:
                            size = this.partData[this.sequences[seq][frame][part * 3]][3];
                    }

                    extents.addElement(new Integer(size + this.sequences[seq][frame][part * 3 + 1]));
                }
            }
        }

        int offsetCount = offsets.size();
        int min = 0;

        for(int i = 0; i < offsetCount; ++i) {
            if (min > (Integer)offsets.elementAt(i)) {
                min = (Integer)offsets.elementAt(i);
            }
        }

        int extentCount = extents.size();
        int max = 0;

        for(int i = 0; i < extentCount; ++i) {
            if (max < (Integer)extents.elementAt(i)) {
                max = (Integer)extents.elementAt(i);
            }
        }

        return Math.abs(max - min);
    }

    /** Name the shop screens use for paint. */
    public final void draw(GraphicsBase g, int x, int y) {
        this.paint(g, x, y);
    }

    /**
     * Alias of advance.
     */
    public final void step() {
        this.advance();
    }
}
