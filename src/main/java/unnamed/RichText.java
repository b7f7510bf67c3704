/*
 * Holds a block of text with inline tags, strips the tags to wrap the plain characters into lines,
 * and paints the visible lines with the tag state applied per character. A tag opens with a marker
 * char, a code letter and a fixed number of value chars, and closes with another marker char and
 * the same letter. setText and load mark the object dirty. reformat then rewrites glossary words,
 * embed tags and item numbers inside text, strips the tags with parseTags and fills lines through
 * wrapLines, and paint runs reformat first when dirty. Each line record points back into the
 * tagged text, so paint re-reads the tags while drawing.
 */
package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

// Text block with inline markup tags, word wrapping and scrolling
public final class RichText {
	/**
	 * Shared by every instance and set only through setResources; reformat uses it together with
	 * glossary, and paint draws image tags from it.
	 */
	private static TileMap2 spriteBank;
	/**
	 * Each row is a group of words; an entry's position inside its row becomes the two-digit image
	 * index that reformat writes.
	 */
	private static String[][] glossary;
	/**
	 * A code's position here is also its slot in tagLengths and in the attrs array paint keeps.
	 */
	private final static char tagCodes[] = { 'F', 'T', 'S', 'C', 'R', 'W', 'I', 'K', 'A' };
	/**
	 * Count of value chars after the marker and code of an opening tag; a closing tag is only its
	 * marker and code.
	 */
	private final static byte tagLengths[] = { 2,
			// [0] font
			2,
			// [1] text style bits
			2,
			// [2] alignment (S)
			6,
			// [3] color (RGB hex)
			12,
			// [4] outline color (RGB hex x2)
			1,
			// [5] bit of global counter (blinking)
			2,
			// [6] image (by index in image array)
			2,
			// [7] selectable word (index)
			2 // [8] embedded image or animation (index)
	};
	// cached tag strings
	public static String[] openTags;
	public static String[] closeTags;
	static {
		// Each tag string is two chars, the marker followed by the code, which is why parseTags
		// and paint skip tagLength + 2 chars for an opening tag.
		openTags = new String[tagCodes.length];
		for (int i = openTags.length; --i >= 0;) {
			openTags[i] = "\u226E" + tagCodes[i];
		}

		closeTags = new String[tagCodes.length];
		for (int i = closeTags.length; --i >= 0;) {
			closeTags[i] = "\u226F" + tagCodes[i];
		}
	}
	// The same tables under the names the role screen and the player's panels use.
	public static final String[] openTagTable = openTags, closeTagTable = closeTags, colorStart = openTags, colorEnd = closeTags;
	// parsed attributes
	private int[] charOffsets;

	/**
	 * Current tag state during paint, one slot per tag code; -1 marks a tag that is not open, and
	 * it is rebuilt from the font and default color at each paint.
	 */
	private long[] attrs;

	/**
	 * Highest and lowest item number met in the last paint; paint resets them to -1 and 100, and
	 * handleKey treats those values as "no items".
	 */
	private int maxPos;

	private int minPos;
	/**
	 * itemCounter holds how many item tags the last reformat numbered.
	 */
	public int originX, originY, viewHeight, width, itemCounter;
	/**
	 * Number of the item whose text paint copies into selectedText; a negative value is replaced
	 * by minPos when the first item tag is met.
	 */
	public int selectedIndex;

	public char[] text;

	public int extraSpace;
	private int alignOffsetX, alignOffsetY;

	/**
	 * When set, scroll stops clamping and isAtBottom waits until the whole content has scrolled
	 * past.
	 */
	private boolean scrollFixed;
	/**
	 * Anchor bits used by setAnchor; 20 sets none of the bits 1, 8, 2 or 32, so both offsets start
	 * at 0.
	 */
	private int anchor = 20;
	private int defaultColor = 0x00000000;
	private FontAttributes font = FontAttributes.getDefault();

	public int contentHeight = 0;
	private int lineHeight;
	public int scrollY = 0;
	/**
	 * Per line: start index in the tagged text, length in the tagged text, pixel width of the
	 * plain chars, and x offset from setAlign; all are kept as short.
	 */
	private short[][] lines = new short[5][4];
	private int lineCount = 0;
	private int alignMode = 0;

	/**
	 * Set whenever text, font or width changes, and cleared only at the end of a reformat that
	 * does not throw.
	 */
	private boolean dirty = true;
	private boolean completed = false;

	public String selectedText = "";

	/**
	 * Images and animations read by the stream constructor; paint and reformat address them with a
	 * 1-based index taken from a tag.
	 */
	public Object[] embeds;

	/**
	 * Reads an int count, then that many blocks of an int length and its bytes, then the tagged
	 * text as UTF; the text is wrapped to width with a view height of 0.
	 */
	public RichText(DataInputStream is, FontAttributes font, int width) {
		try {
			int count = is.readInt();
			embeds = new Object[count];
			for (int i = 0; i < count; i++) {
				int length = is.readInt();
				byte[] b = new byte[length];
				is.readFully(b);
				// check PNG
				if (b[0] == new Integer(137).byteValue() && b[1] == new Integer(80).byteValue()
						&& b[2] == new Integer(78).byteValue() && b[3] == new Integer(71).byteValue()) {
					// A block whose first four bytes match neither check leaves its embeds slot
					// null.
					embeds[i] = Image.decodeImage(b, b.length);
				}
				// check ANM
				else if (b[0] == new Integer(65).byteValue() && b[1] == new Integer(78).byteValue()
						&& b[2] == new Integer(77).byteValue() && b[3] == new Integer(49).byteValue()) {
					// Reading starts at offset 4 so the four header bytes are skipped before the
					// Animation reads its data.
					ByteArrayInputStream bais = new ByteArrayInputStream(b, 4, b.length);
					DataInputStream dis = new DataInputStream(bais);
					embeds[i] = new Animation(dis);
				}
			}

			// Any exception is only printed, leaving the object built only as far as reading got.
			load(is.readUTF(), font, width, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RichText(String source, FontAttributes font, int width, int height) {
		load(source, font, width, height);
	}

	public static void setResources(TileMap2 tiles, String[][] glossary) {
		RichText.spriteBank = tiles;
		RichText.glossary = glossary;
	}

	/**
	 * The font is set before reformat because wrapLines measures with it and lineHeight comes from
	 * it.
	 */
	private void load(String source, FontAttributes font, int width, int height) {
		setText(source);
		this.font = font != null ? font : FontAttributes.getDefault();
		this.lineHeight = this.font.getHeight();
		this.dirty = true;

		// setAnchor is re-run on a width change because the horizontal anchor offset is derived
		// from the width.
		if (this.width != width) {
			this.width = width;
			this.dirty = true;
			setAnchor(anchor);
		}
		// A height of 0 makes the view follow the content height, and reformat re-applies it once
		// the lines are measured.
		setViewHeight(height);

		reformat();
	}

	// greedy algorithm for word wrapping
	private void wrapLines(char[] wtext, int paraOffset, int paraEnd) {

		int spaceOffset;
		int lineEnd;

		for (int ax = paraOffset; ax < paraEnd; ax = lineEnd) {

			// A line never holds more than width/2 chars, because the search below never moves
			// past this first bound.
			int k = paraEnd > ax + (width >> 1) ? ax + (width >> 1) : paraEnd;

			// spaceOffset is the candidate end, m the longest end known to fit, and k the bound
			// known too wide; the sum is shifted after the add, so the next try is their midpoint.
			spaceOffset = k;
			int m = ax;
			// binary search for the longest part that fits the width
			while (m < spaceOffset && spaceOffset <= k) {

				// Example with width 100, ax 0 and a paragraph of 80 chars: k and spaceOffset
				// start at 50; if 50 chars measure under 100 px, m becomes 50, the midpoint stays
				// 50 and the loop ends with the line ending at 50.
				int z = font.measureChars(wtext, ax, spaceOffset - ax);
				if (z < width) {
					m = spaceOffset;
					spaceOffset = spaceOffset + k >> 1;
				}
				else if (z > width) {
					k = spaceOffset;
					spaceOffset = m + spaceOffset >> 1;
				}
				else {
					break;
				}
			}

			int bx;
			if (spaceOffset < paraEnd) {
				// When the cut falls inside a word, only the last third of the line is searched
				// for a space; e.g. ax 0 and spaceOffset 30 give limit 20, so positions 29 down to
				// 21 are checked.
				if (wtext[spaceOffset] != 32) {
					// look back for a space within the last third of the line
					int limit = spaceOffset - (spaceOffset - ax) / 3;
					// If no space is found, bx stays 0 and the word is split at spaceOffset.
					k = spaceOffset;
					bx = 0;
					for (; --k > limit;) {
						if (wtext[k] == 32) {
							spaceOffset = k + 1;
							bx = -1;
							break;
						}
					}
					lineEnd = spaceOffset;
				}
				else {
					// A cut right on a space ends the line after it, and bx of -1 leaves that
					// space out of the stored length and width.
					bx = -1;
					lineEnd = spaceOffset + 1;
				}
			}
			else {
				lineEnd = spaceOffset;
				bx = 0;
			}

			// The line table doubles when full, so lines grows from 5 to 10 to 20 rows.
			if (lineCount == lines.length) {
				short pool[][] = new short[lineCount << 1][4];
				System.arraycopy(lines, 0, pool, 0, lineCount);
				lines = pool;
			}
			// charOffsets turns plain positions back into positions in the tagged text, so the
			// stored range also takes in the tags between them.
			lines[lineCount][0] = (short) charOffsets[ax];
			lines[lineCount][1] = (short) (charOffsets[lineEnd] - charOffsets[ax] + bx);
			// Width is measured on the plain chars only, which setAlign later uses to place the
			// line.
			lines[lineCount][2] = (short) font.measureChars(wtext, ax, (lineEnd - ax) + bx);

			lineCount++;
		}

	}

	// the text without its tags, for views that show plain text only
	public static String plainText(String s) {
		// A throwaway instance is needed because parseTags fills that instance's charOffsets; the
		// empty source with a null font and width 0 only sets up its defaults.
		return new RichText("", null, 0, 0).parseTags(s);
	}

	// strip tags, mapping positions in the stripped text to source positions
	private String parseTags(String s) {
		// pivot is how many tag chars have been removed so far, so i - pivot is the same position
		// in the stripped text.
		int pivot = 0; // tag shift -> char delta
		// A slot stays -1 until its first char or tag claims it, so a run of opening tags maps to
		// where the first one starts.
		charOffsets = new int[s.length() + 1];
		for (int i = charOffsets.length; --i >= 0;)
			charOffsets[i] = -1;
		StringBuffer sb = new StringBuffer(s);
		int i = 0;
		for (; i < s.length();) {
			char c = s.charAt(i);
			if (c == 0x226E) {
				for (int j = tagCodes.length; --j >= 0;) {
					if (s.charAt(i + 1) == tagCodes[j]) {
						// The marker, code and value chars are removed together.
						int l = tagLengths[j] + 2;
						sb.delete(i - pivot, i - pivot + l);
						// A plain position right after an opening tag maps back to the tag's
						// start, so a line starting there keeps the tag in its range.
						if (charOffsets[i - pivot] == -1) {
							charOffsets[i - pivot] = i;
						}
						pivot += l;
						i += l;
						break;
					}
					else if (j == 0) {
						i++;
					}
				}
			}
			else if (c == 0x226F) {
				for (int j = tagCodes.length; --j >= 0;) {
					if (s.charAt(i + 1) == tagCodes[j]) {
						int l = 2;
						sb.delete(i - pivot, i - pivot + l);
						pivot += l;
						i += l;
						// After a closing tag the next plain position maps past that tag, so a
						// line ending there includes the closing tag in its range.
						charOffsets[i - pivot] = i;
						break;
					}
					else if (j == 0) {
						i++;
					}
				}
			}
			else {
				if (charOffsets[i - pivot] == -1) {
					charOffsets[i - pivot] = i;
				}
				i++;
			}
		}
		// The end entry lets wrapLines use charOffsets[lineEnd] for a line ending at the end of
		// the text.
		charOffsets[s.length() - pivot] = s.length();

		return sb.toString();
	}

	public final void lockScroll() {
		scrollFixed = true;
	}

	// set view scroll region height
	public final void setViewHeight(int height) {
		// A height of zero or less makes the view as tall as the content; the anchor is recomputed
		// because its vertical offset uses viewHeight.
		this.viewHeight = height > 0 ? height : contentHeight;
		setAnchor(anchor);
	}

	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	// preformat lines (when paint) + draw text line by line within given
	// rectangular region
	public final void paint(GraphicsBase g) {
		try {

			// The font and the four values read from g before clipping are handed back to g at the
			// end of paint.
			FontAttributes savedFont = g.getModel();
			// These sentinels stay in place when no item tag is in view.
			this.minPos = 100;
			this.maxPos = -1;

			// reformat
			if (dirty) {
				reformat();
			}

			int clipY = g.getHeight();
			int clipX = g.getClipX();
			int clipW = g.getWidth();
			int clipH = g.getSelectedIndex();

			// viewport for scroll
			g.clipRect(originX + alignOffsetX, originY + alignOffsetY, width, viewHeight);

			// start and end lines
			int v1 = scrollY / lineHeight;
			int m1 = v1 >= 0 ? v1 : 0;
			int m2 = (scrollY + viewHeight + lineHeight - 1) / lineHeight;
			int m3 = m2 <= lineCount ? m2 : lineCount;

			g.setLayer(defaultColor);
			g.attachModel(font);
			// Tag state starts from the base font and color, and every other tag starts closed.
			attrs = new long[] { g.getModel().getBits(), g.getModel().getFlags(),
					g.getModel().getAlign(), g.getLayer(), -1L, -1L, -1L, -1L, -1L };

			// text y-start offset
			int offy = (alignOffsetY + originY - scrollY) + lineHeight * m1;

			// offy starts at the first visible line's top; in the example it is 6 px above the
			// view, so the clip cuts that line.
			for (; m1 < m3; m1++) {
				int v2 = lines[m1][0];
				int k1 = lines[m1][1] + v2;
				// The x position starts at the line's alignment offset and grows by each drawn
				// char's width.
				int c = lines[m1][3];
				char c2;
				StringBuffer buf_tag;
				for (int i = 0; i < k1 - v2;) {
					c2 = text[v2 + i];

					// Tag chars are never drawn; each tag only changes attrs, and the state
					// carries over into later lines.
					if (c2 == 0x226E) {
						buf_tag = new StringBuffer(); // clear
						switch (text[v2 + i + 1]) {

							// A (embedded image or animation)
							case 'A':
								for (int j = 0; j < tagLengths[8]; j++) {
									// The embed tag is read four chars in, because reformat wraps
									// the original tag inside a second opening tag.
									buf_tag.append(text[v2 + i + 1 + 1 + 1 + 1 + j]);
								}
								attrs[8] = Integer.valueOf(buf_tag.toString(),
										10).intValue();
								// Only the outer marker, code and inner marker, code pair are
								// skipped; the value chars that follow are walked as chars with
								// the embed state set.
								i += tagLengths[8] + 2;
								break;

							// S (alignment)
							case 'S':
								for (int j = 0; j < tagLengths[2]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								int valHA = Integer.valueOf(buf_tag.toString(),
										10);
								attrs[2] = valHA;
								i += tagLengths[2] + 2;
								break;

							// C (color)
							case 'C':
								for (int j = 0; j < tagLengths[3]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								int valC = Integer.valueOf(buf_tag.toString(),
										16);
								attrs[3] = valC;
								i += tagLengths[3] + 2;
								break;

							// R (text outline)
							case 'R':
								for (int j = 0; j < tagLengths[4]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								long valR = Long.parseLong(
										buf_tag.toString(), 16);
								attrs[4] = valR;
								i += tagLengths[4] + 2;
								break;

							// W (blinking)
							case 'W':
								for (int j = 0; j < tagLengths[5]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								int valW = Integer.valueOf(buf_tag.toString(),
										10);
								attrs[5] = valW;
								i += tagLengths[5] + 2;
								break;

							// F (font)
							case 'F':
								for (int j = 0; j < tagLengths[0]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								int vF = Integer.valueOf(buf_tag.toString(), 10);
								attrs[0] = vF;
								i += tagLengths[0] + 2;
								break;

							// T (text style)
							case 'T':
								for (int j = 0; j < tagLengths[1]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								int vT = Integer.valueOf(buf_tag.toString(), 10);
								attrs[1] = vT;
								i += tagLengths[1] + 2;
								break;

							// I (image)
							case 'I':
								for (int j = 0; j < tagLengths[6]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								attrs[6] = Integer.valueOf(buf_tag.toString(),
										10).intValue();
								i += tagLengths[6] + 2;
								break;

							// K (selectable item)
							case 'K':
								for (int j = 0; j < tagLengths[7]; j++) {
									buf_tag.append(text[v2 + i + 1 + 1 + j]);
								}
								attrs[7] = Integer.valueOf(buf_tag.toString(),
										10).intValue();

								// Only item tags on visible lines count towards minPos and maxPos.
								if (this.maxPos < attrs[7])
									this.maxPos = (int) attrs[7];
								if (this.minPos > attrs[7])
									this.minPos = (int) attrs[7];

								i += tagLengths[7] + 2;
								if (this.selectedIndex < 0)
									this.selectedIndex = this.minPos;
								// The chars up to the next closing marker are copied as the text
								// of the selected item.
								if (this.selectedIndex == attrs[7]) {
									this.selectedText = "";
									for (int j = 0; text[v2 + i + j] != 0x226F; j++)
										this.selectedText = this.selectedText
												+ text[v2 + i + j];
								}

								break;
						}
					}
					else if (c2 == 0x226F) {
						// Closing a tag puts back the base value for that slot only, so tags of
						// different codes can overlap.
						switch (text[v2 + i + 1]) {
							case 'F':
								attrs[0] = font.getBits();
								break;
							case 'T':
								attrs[1] = font.getFlags();
								break;
							case 'S':
								attrs[2] = font.getAlign();
								break;
							case 'C':
								attrs[3] = defaultColor;
								break;
							case 'R':
								attrs[4] = -1L;
								break;
							case 'W':
								attrs[5] = -1L;
								break;
							case 'I':
								attrs[6] = -1L;
								break;
							case 'K':
								attrs[7] = -1L;
								break;
							case 'A':
								attrs[8] = -1L;
								break;
							// An unknown closing code is passed over together with its marker.
							default:
								break;
						}
						// A closing tag is always its marker and code, two chars.
						i += 2;
					}
					else {
						// The font is rebuilt for every char from the font, style and alignment
						// slots, so a font change applies from the next char.
						g.attachModel(FontAttributes.getInstance((int) attrs[0],
								(int) attrs[1],
								(int) attrs[2]));
						g.setLayer((int) attrs[3]);

						// With a blink tag open, the char is drawn only while the chosen bit of
						// the global counter is 1; it still takes up its width when hidden.
						if (attrs[5] != -1L) {

							// if digit on counter (index)
							if (((MainMIDlet.counter >> (int) attrs[5]) & 1) == 1) {

								if (attrs[4] != -1L) {
									// The 12 hex digits split into the outline color in the upper
									// 24 bits and the fill color in the lower 24.
									int surroundingsColor = (int) ((attrs[4] >> 24) & 0xffffff);
									int contentColor = (int) (attrs[4] & 0xffffff);

									MainMIDlet.drawOutlinedText(g, String
											.valueOf(text[v2 + i]), originX
											+ alignOffsetX + c, offy,
											20, surroundingsColor,
											contentColor);
								}
								else {
									g.drawChar(text[v2 + i], originX
											+ alignOffsetX + c, offy);
								}

							}
						}
						else if (attrs[4] != -1L) {
							int surroundingsColor = (int) ((attrs[4] >> 24) & 0xffffff);
							int contentColor = (int) (attrs[4] & 0xffffff);

							MainMIDlet.drawOutlinedText(g, String
									.valueOf(text[v2 + i]), originX
									+ alignOffsetX + c, offy,
									20, surroundingsColor,
									contentColor);
						}
						else if (attrs[6] != -1L) {
							// With embeds present and no sprite bank set, the index is 1-based into
							// embeds. Otherwise it is passed unchanged to spriteBank, as the glossary's
							// tags are.
							if (embeds != null && spriteBank == null)
								g.drawImage((Image) embeds[(int) attrs[6] - 1],
									originX + alignOffsetX + c, offy,
									20);
							else
								spriteBank.paint(g, (int)attrs[6], originX + alignOffsetX + c, offy);
						}
						// selectable item (underlined)
						else if (attrs[7] != -1L) {
							
							// An item char is drawn in the default color whatever color tag is
							// open, then a line in color 0 is drawn under it at font height.
							g.setLayer(defaultColor);
							g.drawChar(text[v2 + i], originX+ alignOffsetX + c, offy);
							
							g.setLayer(0);
							g.drawLine(originX + alignOffsetX + c, offy + g.getModel().getHeight(),
									originX + alignOffsetX + c + g.getModel().measureString(String.valueOf(text[v2 + i])), offy + g.getModel().getHeight());
						}
						// анимировання картинка
						else if (attrs[8] != -1L) {
							// The two digits read from the embed tag give the embed's 1-based
							// index first and its alignment second: 2 gives 17, 3 gives 24,
							// anything else 20.
							String animIndex = Long.toString(attrs[8]);

							int index = Integer.parseInt(animIndex.substring(0,
									1)) - 1;
							int align = 20;
							switch (Integer.parseInt(animIndex.substring(1, 2))) {
								case 2:
									align = 17;
									break;
								case 3:
									align = 24;
									break;

							}
							// For an anchor other than 3, 17, 33 or 20, piquingX stays 0.
							int piquingX = 0;

							// Without embeds there is nothing to draw, so the char is passed over.
							if (embeds == null) {
								i++;
								continue;
							}
							if (embeds[index] instanceof Image) {
								// Example for an image with anchor 20, align 17, originX 10 and
								// width 100: piquingX is 60, the middle of the block.
								switch (anchor) {
									case 3:
										switch (align) {
											case 17:
												piquingX = originX;
												break;
											case 20:
												piquingX = originX - (width >> 1);
												break;
											case 24:
												piquingX = originX + (width >> 1);
												break;
										}
										break;
									case 17:
									case 33:
										switch (align) {
											case 17:
												piquingX = originX;
												break;
											case 20:
												piquingX = originX - (width >> 1);
												break;
											case 24:
												piquingX = originX + (width >> 1);
												break;
										}
										break;
									case 20:
										switch (align) {
											case 17:
												piquingX = originX + (width >> 1);
												break;
											case 20:
												piquingX = originX;
												break;
											case 24:
												piquingX = originX + width;
												break;
										}
										break;
								}

								g.drawImage((Image) embeds[index], piquingX,
									offy,
									align);
							}
							else if (embeds[index] instanceof Animation) {
								// For an animation the x is shifted by half its width, and it is
								// drawn one animation height below offy.
								switch (anchor) {
									case 3:
										switch (align) {
											case 17:
												piquingX = originX;
												break;
											case 20:
												piquingX = originX
													- ((width - ((Animation) embeds[index]).getWidth())
														>> 1);
												break;
											case 24:
												piquingX = originX
													+ ((width - ((Animation) embeds[index]).getWidth())
														>> 1);
												break;
										}
										break;
									case 17:
									case 33:
										switch (align) {
											case 17:
												piquingX = originX;
												break;
											case 20:
												piquingX = originX
													- (width >> 1)
													+ ((((Animation) embeds[index]).getWidth())
														>> 1);
												break;
											case 24:
												piquingX = originX
													+ (width >> 1)
													- ((((Animation) embeds[index]).getWidth())
														>> 1);
												break;
										}
										break;
									case 20:
										switch (align) {
											case 17:
												piquingX = originX + (width >> 1);
												break;
											case 20:
												piquingX = originX
													+ ((((Animation) embeds[index]).getWidth())
														>> 1);
												break;
											case 24:
												piquingX = originX + width
													- ((((Animation) embeds[index]).getWidth())
														>> 1);
												break;
										}
										break;
								}
								((Animation) embeds[index]).paint(g, piquingX,
									((Animation) embeds[index]).getHeight()
										+ offy);
							}

						}
						else {
							g.drawChar(text[v2 + i], originX + alignOffsetX
								+ c, offy);
						}


						// The advance uses the font attached for this char, so mixed fonts on a
						// line space correctly.
						c += g.getModel().measureChar(text[v2 + i]);
						i++;
					}
				}
				// Each line takes lineHeight, whatever fonts or images it holds.
				offy += lineHeight;
			}

			// animating images
			if (embeds != null) {
				// Each animation steps once per paint, whether or not it is in view.
				for (int i = 0; i < embeds.length; i++) {
					if (embeds[i] != null && embeds[i] instanceof Animation)
						((Animation) embeds[i]).advance();
				}
			}

			g.attachModel(savedFont);
			g.clearRegion(clipY, clipX, clipW, clipH);
		}
		catch (Exception e) {
		}
	}

	// (re)init text value
	public final void setText(String text) {
		// Tags are only read at the next reformat, which paint runs because dirty is set here.
		this.text = text.toCharArray();
		this.dirty = true;
	}

	public final void setDefaultColor(int color) {
		this.defaultColor = color;
	}

	public final boolean isAtTop() {
		return scrollY <= 0;
	}

	public final void scroll(int delta) {
		if (!scrollFixed) {
			// Unlocked scrolling is held between 0 and contentHeight - viewHeight; e.g. content
			// 120, view 50, scrollY 60 and delta 20 give 70.
			if (scrollY + delta < 0)
				scrollY = 0;
			else if (scrollY + delta > contentHeight - viewHeight)
				scrollY = contentHeight - viewHeight > 0 ? contentHeight
					- viewHeight
					: 0;
			else
				scrollY += delta;
		}
		else {
			scrollY += delta;
		}
	}

	public final boolean isAtBottom() {
		// Locked scrolling counts as ended only once scrollY has reached the whole content height.
		return scrollFixed ? scrollY >= contentHeight : scrollY >= contentHeight
			- viewHeight;
	}

	public final void setCompleted() {
		this.completed = true;
	}

	public final void setScrollPosition(int m) {
		this.scrollY = m;
	}

	public final synchronized void reformat() {
		try {

			// selectedIndex takes maxPos from the last paint, so before any paint it is the
			// initial 0.
			this.selectedText = "";
			this.lineCount = 0;
			this.itemCounter = 0;
			this.selectedIndex = this.maxPos;

			// glossary words are replaced by image tags
			if (RichText.spriteBank != null && RichText.glossary != null) {
				// Glossary words are matched in the original text while edits go to sb; add keeps
				// the offset between the two as the replacements change length.
				StringBuffer sb = new StringBuffer(String.valueOf(text));
				int add = 0;
				for (int i = 0, n = text.length; i < n; i++) {
					boolean m = false;
					for (int g = 0; g < glossary.length; g++) {
						// Entries of a group are tried from last to first, and the first match at
						// a position wins over every later group.
						for (int j = glossary[g].length; --j >= 0;) {
							char[] a = glossary[g][j].toCharArray();
							int l = a.length;
							if (text.length < i + l) {
								continue;
							}
							boolean k = true;
							for (; --l >= 0;) {
								if (a[l] != text[i + l]) {
									k = false;
									break;
								}
							}
							if (k) {
								m = true;
								String index;
								// The index is always written with two digits to fill the image
								// tag's value, e.g. entry 3 gives 03 and entry 12 gives 12.
								if (j > 9) {
									index = j + "";
								}
								else {
									index = "0" + j;
								}
								// The word becomes an image tag around one filler char, which
								// paint draws as the image.
								sb.delete(i + add, i + add + a.length);
								sb.insert(i + add, openTags[6] + index + '我' + closeTags[6]);
								add += (openTags[6] + index + '我' + closeTags[6]).length() - a.length;
								// The loop goes on after the replaced word, so a word is not
								// matched again within itself.
								i += a.length - 1;
								break;
							}
						}
						if (m) {
							break;
						}
					}
				}
				text = sb.toString().toCharArray();
			}

			if (embeds != null) {
				StringBuffer sb = new StringBuffer().append(text);
				StringBuffer replacedSb = new StringBuffer().append(text);
				int add = 0;
				for (int i = 0, n = text.length; i < n; i++) {
					boolean k = false;
					// Each embed tag in the text is found by its opening tag string.
					char[] a = openTags[8].toCharArray();
					int l = a.length;

					if (text.length < i + l)
						continue;

					k = true;
					while (--l >= 0) {
						if (a[l] != text[i + l]) {
							k = false;
							break;
						}
					}
					if (k) {
						// Six chars from the tag's start are taken: marker, code and four more
						// chars, the first of which after the code is the 1-based embed index.
						char b[] = new char[tagLengths[8] * 3];
						sb.getChars(i, i + tagLengths[8] * 3, b, 0);
						String c = String.valueOf(b);
						int index = Integer.parseInt(c.substring(2, 3)) - 1;

						int size = 0;
						if (embeds[index] instanceof Image)
							size = ((Image) embeds[index]).getHeight();
						else if (embeds[index] instanceof Animation)
							size = ((Animation) embeds[index]).getHeight();

						// number of blank lines reserved for the embed
						int count = 1;
						// An int shifted by 64 uses only the low five bits of the count, so this
						// is size divided by lineHeight rounded up, at least 1; e.g. height 30
						// with lineHeight 12 gives 3 rows.
						if (((size << 64) / (lineHeight >> 64)) == 0)
							count = 1;
						else if (((size << 64) % (lineHeight >> 64)) == 0)
							count = (size << 64) / (lineHeight >> 64);
						else
							count = ((size << 64) / (lineHeight >> 64)) + 1;

						// The six chars are wrapped in a second opening tag and a closing tag,
						// which is the layout paint reads.
						replacedSb.delete(i + add, i + add + c.length());
						String s = openTags[8].concat(c).concat(closeTags[8]);
						replacedSb.insert(i + add, s);

						// Each reserved row is a space and a newline, because a paragraph with no
						// chars adds no line.
						for (int j = 0; j < count; j++) {
							replacedSb.insert(i + add + s.length(), " \n");
						}

						// add grows by the two tag strings plus two chars per reserved row.
						add += (s.length() - c.length() + count) + count;
					}
				}
				// The rewritten text replaces text, so later steps and paint see the wrapped tag
				// and the blank rows.
				text = replacedSb.toString().toCharArray();
			}

			// number the selectable items
			StringBuffer sbCount = new StringBuffer().append(text);
			for (int i = 0, n = text.length; i < n; i++) {
				boolean k = false;
				char[] a = openTags[7].toCharArray();
				int l = a.length;
				if (text.length < i + l) {
					continue;
				}
				k = true;
				while (--l >= 0) {
					if (a[l] != text[i + l]) {
						k = false;
						break;
					}
				}

				if (k) {
					// The two value chars of each item tag are replaced by its place among the
					// item tags, from 00 upwards.
					sbCount.delete(i + openTags[7].length(), i
							+ openTags[7].length() + 2);

					// Up to 99 items the number has the two chars it replaces, so positions in
					// text still match positions in sbCount.
					if (itemCounter < 10) {
						sbCount.insert(i + openTags[7].length(),
								("0" + itemCounter));
					}
					else
						sbCount.insert(i + openTags[7].length(),
								itemCounter);
					itemCounter++;
				}
			}
			text = sbCount.toString().toCharArray();

			// Tags are stripped, then each newline-ended paragraph is wrapped on its own, so the
			// newline is never part of a line.
			String ego = parseTags(String.valueOf(text));
			int i = ego.indexOf('\n');
			char[] a = ego.toCharArray();
			int k1 = a.length;
			int i1 = 0;

			while (i != -1) {
				wrapLines(a, i1, i);
				i1 = ++i;
				i = ego.indexOf('\n', i);
			}

			// Text after the last newline forms the last paragraph; a trailing newline adds no
			// empty line.
			if (i1 < k1) {
				wrapLines(a, i1, k1);
			}

			// The height counts lines only, with no space between them.
			contentHeight = lineCount * lineHeight;
			// New lines start with offset 0, so the stored alignment is applied again, and the
			// view height is re-applied for a view that follows the content.
			this.setAlign(alignMode);
			this.setViewHeight(viewHeight);

			this.dirty = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// horizontal alignment of lines: 1 centered, 2 right, otherwise left
	public final void setAlign(int align) {
		this.alignMode = align;
		for (int i = lineCount; --i >= 0;) {
			lines[i][3] = align == 1 ? (short) ((width - lines[i][2]) / 2)
					: align == 2
							? (short) (width - lines[i][2])
							: (short) 0;
		}
	}

	// text anchoring: 1 horizontal center, 8 right, 2 vertical center, 32 bottom
	public final void setAnchor(int anc) {
		// Example for width 100: bit 1 gives alignOffsetX -50 and bit 8 gives -100; bit 1 wins
		// when both are set, and bit 2 wins over 32 the same way.
		this.anchor = anc;
		alignOffsetX = 0;
		alignOffsetY = 0;
		if ((anc & 1) != 0) {
			alignOffsetX = -(width >> 1);
		}
		else if ((anc & 8) != 0) {
			alignOffsetX = -width;
		}
		if ((anc & 2) != 0) {
			alignOffsetY = -(viewHeight >> 1);
		}
		else if ((anc & 0x20) != 0) {
			alignOffsetY = -viewHeight;
		}
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
			// Code 2 moves the selection to the previous item, and scrolls up one font height once
			// the first item is selected or when no item is in view.
			case 2:
				if (this.minPos == this.selectedIndex) {
					if (!isAtTop()) {
						scroll(-font.getHeight());
					}
				}
				else if (this.minPos < this.selectedIndex) {
					--this.selectedIndex;
				}
				else if (this.minPos == 100) {
					if (!isAtTop()) {
						scroll(-font.getHeight());
					}
				}
				return true;

			// Code 64 does the same towards the next item and scrolling down.
			case 64:
				if (this.maxPos == this.selectedIndex) {
					if (!isAtBottom()) {
						scroll(font.getHeight());
					}
				}
				else if (this.maxPos > this.selectedIndex) {
					++this.selectedIndex;
				}
				else if (this.maxPos == -1) {
					if (!isAtBottom()) {
						scroll(font.getHeight());
					}
				}
				return true;

			// Codes 4 and 32 are reported as handled but change nothing.
			case 4:
			case 32:
				return true;
		}
		// Any other code is left to the caller.
		return false;
	}

	public final void draw(GraphicsBase g) {
		this.paint(g);
	}

	// The colour, origin and scroll calls under the names the prop tooltip uses.
	public final void setColor(int color) {
		this.setDefaultColor(color);
	}

	public final void setPosition(int x, int y) {
		this.setOrigin(x, y);
	}

	public final boolean isFullyScrolled() {
		return this.isAtBottom();
	}

	// The service screens' names for the scroll end test and a scroll step.
	public final boolean isAtEnd() {
		return this.isAtBottom();
	}

	public final void scrollBy(int delta) {
		this.scroll(delta);
	}
}
