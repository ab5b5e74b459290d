/*
 * Lays out and draws text with a bitmap font sheet taken from a FontLoader, wrapping words to a
 * given width. String input is turned into glyph indices by glyphIndex; byte input already is
 * glyph indices, except that 224 is a space and 225 a line break. Each layout method runs the same
 * greedy loop. Glyphs of the current word collect in a pending buffer and are committed to the
 * line at a space or break. A word wider than an empty line is split, and a word that does not fit
 * after other content moves to the next line. The count methods return only the number of lines,
 * while drawText and drawBytes paint each line into an Image, clipping glyph by glyph.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * Set only by drawBytes. It holds the scan position in the byte array reached after the last
     * line hidden by firstLine, and stays 0 when no line is hidden.
     */
    public int consumed;
    /**
     * Rows are indexed by glyph index. Column 1 is the advance width used for wrapping. Columns 0
     * and 2 are subtracted from the pen position when the sheet is drawn, so they place the
     * glyph's cell in the font image under the clip.
     */
    private int[][] glyphMetrics;
    private Image fontImage;
    private FontLoader fontInfo;
    /**
     * Each row pairs a character code with a code from 128 to 191. glyphIndex subtracts 32 from
     * the second value, so sheet glyphs 96 to 159 come from this table; for example, row {164,
     * 164} gives glyph 132.
     */
    public static int[][] cp1251Map = new int[][]{{1026, 128}, {1027, 129}, {8218, 130}, {1107, 131}, {8222, 132}, {8230, 133}, {8224, 134}, {8225, 135}, {8364, 136}, {8240, 137}, {1033, 138}, {8249, 139}, {1034, 140}, {1036, 141}, {1035, 142}, {1039, 143}, {1106, 144}, {8216, 145}, {8217, 146}, {8220, 147}, {8221, 148}, {8226, 149}, {8211, 150}, {8212, 151}, {8482, 153}, {1113, 154}, {8250, 155}, {1114, 156}, {1116, 157}, {1115, 158}, {1119, 159}, {1038, 161}, {1118, 162}, {1032, 163}, {164, 164}, {1168, 165}, {166, 166}, {167, 167}, {1025, 168}, {169, 169}, {1028, 170}, {171, 171}, {172, 172}, {173, 173}, {174, 174}, {1031, 175}, {176, 176}, {177, 177}, {1030, 178}, {1110, 179}, {1169, 180}, {181, 181}, {182, 182}, {183, 183}, {1105, 184}, {8470, 185}, {1108, 186}, {187, 187}, {1112, 188}, {1029, 189}, {1109, 190}, {1111, 191}};

    /**
     * The image and charMetrics references are read from fnt once here, but lineHeight is read
     * from fnt again on every draw call.
     */
    public TextRenderer(FontLoader fnt) {
        this.fontInfo = fnt;
        this.loadFont();
    }

    private void loadFont() {
        this.fontImage = this.fontInfo.image;
        this.glyphMetrics = this.fontInfo.charMetrics;
    }

    /**
     * Maps a character to a font sheet index: printable ASCII 32 to 127 becomes 0 to 95, codes
     * 1040 to 1103 become 160 to 223, and other codes are found in cp1251Map by linear search.
     * Anything else gives -1, which the layout code treats as a 4-pixel gap that is never drawn.
     * For example, 'A' (65) gives 33 and 1045 gives 165.
     */
    private static int glyphIndex(int chr) {
        int result = -1;
        if (chr >= 32 && chr <= 127) {
            result = chr - 32;
        } else if (chr >= 1040 && chr <= 1103) {
            result = 160 + (chr - 1040);
        } else {
            // This search stops at the first matching row, so a code listed twice would use its
            // earlier entry.
            int i = 0;
            while (i < TextRenderer.cp1251Map.length) {
                if (TextRenderer.cp1251Map[i][0] == chr) {
                    result = TextRenderer.cp1251Map[i][1] - 32;
                    break;
                }
                ++i;
            }
        }
        return result;
    }

    // In byte-encoded text each byte is a glyph index; 225 breaks the line and 224 is a space
    public final byte wrapLineBytes(byte[] chars, int viewLen, int borderPad) {
        // A null array counts as zero lines, and an empty array also returns 0 because the loop
        // never runs.
        if (chars == null) {
            return 0;
        }
        // Lines and words are stored in 50-slot arrays, so each wrapped line and each word must
        // fit in 50 glyphs. Only the count is returned, although buffer is filled the same way
        // drawBytes fills its line.
        short[] buffer = new short[50];
        short[] pending = new short[50];
        int limit = chars.length;
        int initI = 0;
        int endI = 0;
        // borderPad narrows the usable width. In this method endI is the line's committed width in
        // pixels and charIndex the number of committed glyphs. initI is the first byte not yet
        // placed on a line, and pendStart is the length of the word being collected after it.
        viewLen -= borderPad;
        int t = 0;
        int charIndex = 0;
        int pendStart = 0;
        byte result = 0;
        int pendWidth = 0;
        boolean escaped = false;
        // Each pass of this outer loop builds one line. pending, pendStart and pendWidth are not
        // cleared between passes, so a word that did not fit on the previous line carries over and
        // scanning resumes right after it.
        while (initI + pendStart < limit) {
            if (!escaped) {
                // The inner loop reads one byte per step at initI + pendStart and ends the line by
                // setting escaped.
                do {
                    int glyphIndex;
                    if ((initI + pendStart >= limit) || escaped) break;
                    // A line break commits the pending word and consumes the break byte, so the
                    // next line starts after it.
                    if ((glyphIndex = TextRenderer.unsignedByte(chars[initI + pendStart])) == 225) {
                        if (endI + pendWidth <= viewLen) {
                            for (int x = 0; x < pendStart; ++x) {
                                buffer[charIndex + x] = pending[x];
                            }
                            charIndex += pendStart;
                            initI += pendStart;
                            pendStart = 0;
                            endI += pendWidth;
                            pendWidth = 0;
                            ++initI;
                        }
                        escaped = true;
                        continue;
                    }
                    // Byte 224 becomes -1, a 4-pixel gap that drawBytes does not draw.
                    glyphIndex = glyphIndex == 224 ? -1 : glyphIndex;
                    // t is the current glyph's advance from column 1 of glyphMetrics, or 4 for the
                    // gap.
                    t = glyphIndex == -1 ? 4 : this.glyphMetrics[glyphIndex][1];
                    // Only indices above 0 are word glyphs. Index 0, the space glyph, and -1 are
                    // break points where the pending word can be committed.
                    if (glyphIndex > 0) {
                        // The word no longer fits. If the line already has content, the line ends
                        // here and the whole pending word moves to the next line.
                        if (endI + t + pendWidth > viewLen) {
                            // An empty line cannot hold even this word, so the part collected so
                            // far is forced onto the line and the rest continues on the next one.
                            // With viewLen 30 and glyphs 8 wide, a 5-glyph word puts 3 glyphs (24
                            // pixels) here, because a fourth would reach 32.
                            if (endI == 0) {
                                charIndex = pendStart;
                                initI += pendStart;
                                endI = pendWidth;
                                for (int x = 0; x < pendStart; ++x) {
                                    buffer[x] = pending[x];
                                }
                                pendWidth = 0;
                                pendStart = 0;
                            }
                            escaped = true;
                            continue;
                        }
                        // Each glyph added here was first checked to fit, so the committed width
                        // plus the pending width never exceeds viewLen.
                        pending[pendStart] = (short)glyphIndex;
                        pendWidth += t;
                        ++pendStart;
                        continue;
                    }
                    // At a break point the pending word is committed to the line, and then the
                    // space itself is placed if it still fits.
                    if (endI + pendWidth <= viewLen) {
                        for (int x = 0; x < pendStart; ++x) {
                            buffer[charIndex + x] = pending[x];
                        }
                        charIndex += pendStart;
                        initI += pendStart;
                        pendStart = 0;
                        endI += pendWidth;
                        pendWidth = 0;
                        if (endI + t <= viewLen) {
                            buffer[charIndex] = (short)glyphIndex;
                            endI += t;
                            ++charIndex;
                            ++initI;
                            continue;
                        }
                        // A space that does not fit is consumed but not placed, so the next line
                        // does not begin with it.
                        ++initI;
                        escaped = true;
                        continue;
                    }
                    escaped = true;
                } while (true);
            }
            // Reached when the input ran out in the middle of a word. The remaining word is copied
            // after the line's glyphs unless the width test fails, in which case it is taken only
            // when the line is empty. Either way initI + pendStart reaches the end, so this is the
            // last line.
            if (!escaped && pendStart > 0) {
                if (t + pendWidth > viewLen) {
                    if (endI == 0) {
                        initI += pendStart;
                        for (int x = 0; x < pendStart; ++x) {
                            buffer[x] = pending[x];
                        }
                        pendWidth = 0;
                        pendStart = 0;
                    }
                } else {
                    for (int x = 0; x < pendStart; ++x) {
                        buffer[charIndex + x] = pending[x];
                    }
                    initI += pendStart;
                    ++initI;
                    pendStart = 0;
                }
            }
            // Resets the per-line state, while the carried word, if any, stays pending.
            escaped = false;
            ++result;
            endI = 0;
            charIndex = 0;
        }
        // The count is held in a byte, which covers line counts up to 127.
        return result;
    }


    /**
     * Uses the same layout rules and null handling as wrapLineBytes for byte-encoded text but
     * returns an int. Here charIndex is the committed width in pixels and endI the glyph count,
     * the reverse of wrapLineBytes.
     */
    public final int countLines(byte[] chars, int viewLen, int borderPad) {
        if (chars == null) {
            return 0;
        }
        short[] line = new short[50];
        short[] pending = new short[50];
        int limit = chars.length;
        int initI = 0;
        int charIndex = 0;
        int jWidth = viewLen - borderPad;
        int t = 0;
        int endI = 0;
        int pendStart = 0;
        int result = 0;
        int pendWidth = 0;
        boolean escaped = false;
        while (initI + pendStart < limit) {
            if (!escaped) {
                do {
                    int glyphIndex;
                    if ((initI + pendStart >= limit) || escaped) break;
                    if ((glyphIndex = TextRenderer.unsignedByte(chars[initI + pendStart])) == 225) {
                        if (charIndex + pendWidth <= jWidth) {
                            for (int x = 0; x < pendStart; ++x) {
                                line[endI + x] = pending[x];
                            }
                            endI += pendStart;
                            initI += pendStart;
                            pendStart = 0;
                            charIndex += pendWidth;
                            pendWidth = 0;
                            ++initI;
                        }
                        escaped = true;
                        continue;
                    }
                    glyphIndex = glyphIndex == 224 ? -1 : glyphIndex;
                    t = glyphIndex == -1 ? 4 : this.glyphMetrics[glyphIndex][1];
                    // Space (0) and the 224 gap (-1) skip this branch and act as break points.
                    if (glyphIndex > 0) {
                        if (charIndex + t + pendWidth > jWidth) {
                            if (charIndex == 0) {
                                endI = pendStart;
                                initI += pendStart;
                                charIndex = pendWidth;
                                for (int x = 0; x < pendStart; ++x) {
                                    line[x] = pending[x];
                                }
                                pendWidth = 0;
                                pendStart = 0;
                            }
                            escaped = true;
                            continue;
                        }
                        pending[pendStart] = (short)glyphIndex;
                        pendWidth += t;
                        ++pendStart;
                        continue;
                    }
                    if (charIndex + pendWidth <= jWidth) {
                        for (int x = 0; x < pendStart; ++x) {
                            line[endI + x] = pending[x];
                        }
                        endI += pendStart;
                        initI += pendStart;
                        pendStart = 0;
                        charIndex += pendWidth;
                        pendWidth = 0;
                        if (charIndex + t <= jWidth) {
                            line[endI] = (short)glyphIndex;
                            charIndex += t;
                            ++endI;
                            ++initI;
                            continue;
                        }
                        ++initI;
                        escaped = true;
                        continue;
                    }
                    escaped = true;
                } while (true);
            }
            if (!escaped && pendStart > 0) {
                if (t + pendWidth > jWidth) {
                    if (charIndex == 0) {
                        initI += pendStart;
                        for (int x = 0; x < pendStart; ++x) {
                            line[x] = pending[x];
                        }
                        pendWidth = 0;
                        pendStart = 0;
                    }
                } else {
                    for (int x = 0; x < pendStart; ++x) {
                        line[endI + x] = pending[x];
                    }
                    initI += pendStart;
                    ++initI;
                    pendStart = 0;
                }
            }
            escaped = false;
            ++result;
            charIndex = 0;
            endI = 0;
            // Prints the running line count to standard output for each line laid out.
            System.out.println(result + "___");
        }
        return result;
    }

    /**
     * Counts the wrapped lines of a String with the same layout rules as countLines. Here
     * characters go through glyphIndex and '\r' is the line break.
     */
    public final int countStringLines(String chars, int viewLen, int borderPad) {
        // Null and empty strings both return 0 lines.
        if (chars == null || chars.length() < 1) {
            return 0;
        }
        short[] line = new short[50];
        short[] pending = new short[50];
        int limit = chars.length();
        int initI = 0;
        int charIndex = 0;
        int jWidth = viewLen - borderPad;
        int t = 0;
        int endI = 0;
        int pendStart = 0;
        int result = 0;
        int pendWidth = 0;
        boolean escaped = false;
        while (initI + pendStart < limit) {
            if (!escaped) {
                do {
                    int glyphIndex;
                    if ((initI + pendStart >= limit) || escaped) break;
                    // '\r' plays the role that byte 225 plays in the byte methods.
                    if (chars.charAt(initI + pendStart) == '\r') {
                        if (charIndex + pendWidth <= jWidth) {
                            for (int x = 0; x < pendStart; ++x) {
                                line[endI + x] = pending[x];
                            }
                            endI += pendStart;
                            initI += pendStart;
                            pendStart = 0;
                            charIndex += pendWidth;
                            pendWidth = 0;
                            ++initI;
                        }
                        escaped = true;
                        continue;
                    }
                    // A space maps to glyph 0 and an unmapped character to -1, and both act as
                    // break points.
                    glyphIndex = TextRenderer.glyphIndex(chars.charAt(initI + pendStart));
                    t = glyphIndex == -1 ? 4 : this.glyphMetrics[glyphIndex][1];
                    if (glyphIndex > 0) {
                        if (charIndex + t + pendWidth > jWidth) {
                            if (charIndex == 0) {
                                endI = pendStart;
                                initI += pendStart;
                                charIndex = pendWidth;
                                for (int x = 0; x < pendStart; ++x) {
                                    line[x] = pending[x];
                                }
                                pendWidth = 0;
                                pendStart = 0;
                            }
                            escaped = true;
                            continue;
                        }
                        pending[pendStart] = (short)glyphIndex;
                        pendWidth += t;
                        ++pendStart;
                        continue;
                    }
                    if (charIndex + pendWidth <= jWidth) {
                        for (int x = 0; x < pendStart; ++x) {
                            line[endI + x] = pending[x];
                        }
                        endI += pendStart;
                        initI += pendStart;
                        pendStart = 0;
                        charIndex += pendWidth;
                        pendWidth = 0;
                        if (charIndex + t <= jWidth) {
                            line[endI] = (short)glyphIndex;
                            charIndex += t;
                            ++endI;
                            ++initI;
                            continue;
                        }
                        ++initI;
                        escaped = true;
                        continue;
                    }
                    escaped = true;
                } while (true);
            }
            if (!escaped && pendStart > 0) {
                if (t + pendWidth > jWidth) {
                    if (charIndex == 0) {
                        initI += pendStart;
                        for (int x = 0; x < pendStart; ++x) {
                            line[x] = pending[x];
                        }
                        pendWidth = 0;
                        pendStart = 0;
                    }
                } else {
                    for (int x = 0; x < pendStart; ++x) {
                        line[endI + x] = pending[x];
                    }
                    initI += pendStart;
                    ++initI;
                    pendStart = 0;
                }
            }
            escaped = false;
            ++result;
            charIndex = 0;
            endI = 0;
        }
        return result;
    }

    // Draws wrapped text into dest, skipping the first firstLine lines; returns true if text remains undrawn
    public final boolean drawText(String chars, Image dest, int lineMode, int y, int firstLine, int x, int boxWidth, int boxHeight) {
        int t;
        if (chars == null || chars.length() < 1) {
            return false;
        }
        short[] line = new short[50];
        short[] pending = new short[50];
        Graphics g = dest.getGraphics();
        int limit = chars.length();
        int charIndex = 0;
        int initI = 0;
        int lineHeight = this.fontInfo.lineHeight;
        int jWidth = 0;
        // viewLen is the usable width measured from x: the box width when boxWidth is positive,
        // otherwise the image width, minus x. For example, a 176-pixel image with x 4 and boxWidth
        // 0 gives 172.
        int viewLen = (boxWidth > 0 ? boxWidth : dest.getWidth()) - x;
        // jHeight is the bottom limit as a y coordinate in dest, taken from the image height when
        // boxHeight is 0.
        int jHeight = boxHeight == 0 ? dest.getHeight() : boxHeight;
        int iWidth = 0;
        int endI = 0;
        int pendStart = 0;
        int line2Draw = 0;
        int pendWidth = 0;
        boolean escaped = false;
        // A line is laid out only while its bottom, y + (line number + 1 - firstLine) *
        // lineHeight, stays below jHeight. With y 10, lineHeight 12, firstLine 0 and jHeight 50,
        // lines end at 22, 34 and 46, and a fourth would end at 58, which stops the loop. Lines
        // before firstLine are laid out to consume text but are not drawn.
        while (initI + pendStart < limit && y + (line2Draw + 1 - firstLine) * lineHeight < jHeight) {
            if (!escaped) {
                do {
                    if ((initI + pendStart >= limit) || escaped) break;
                    if ((chars.charAt(initI + pendStart)) == '\r') {
                        if (jWidth + pendWidth <= viewLen) {
                            for (int k = 0; k < pendStart; ++k) {
                                line[endI + k] = pending[k];
                            }
                            endI += pendStart;
                            initI += pendStart;
                            pendStart = 0;
                            jWidth += pendWidth;
                            pendWidth = 0;
                            ++initI;
                        }
                        escaped = true;
                        continue;
                    }
                    t = TextRenderer.glyphIndex(chars.charAt(initI + pendStart));
                    iWidth = t == -1 ? 4 : this.glyphMetrics[t][1];
                    // The word collection matches wrapLineBytes, with t as the glyph index and
                    // iWidth as its advance.
                    if (t > 0) {
                        if (jWidth + iWidth + pendWidth > viewLen) {
                            if (jWidth == 0) {
                                endI = pendStart;
                                initI += pendStart;
                                jWidth = pendWidth;
                                for (int k = 0; k < pendStart; ++k) {
                                    line[k] = pending[k];
                                }
                                pendWidth = 0;
                                pendStart = 0;
                            }
                            escaped = true;
                            continue;
                        }
                        pending[pendStart] = (short)t;
                        pendWidth += iWidth;
                        ++pendStart;
                        continue;
                    }
                    // At a space or unmapped character the pending word joins the line, then the
                    // character itself is placed if it fits.
                    if (jWidth + pendWidth <= viewLen) {
                        for (int k = 0; k < pendStart; ++k) {
                            line[endI + k] = pending[k];
                        }
                        endI += pendStart;
                        initI += pendStart;
                        pendStart = 0;
                        jWidth += pendWidth;
                        pendWidth = 0;
                        if (jWidth + iWidth <= viewLen) {
                            line[endI] = (short)t;
                            jWidth += iWidth;
                            ++endI;
                            ++initI;
                            continue;
                        }
                        // A break character that does not fit is dropped rather than starting the
                        // next line.
                        ++initI;
                        escaped = true;
                        continue;
                    }
                    escaped = true;
                } while (true);
            }
            // At the end of input the leftover word is added to the line together with its width,
            // so it is drawn and included in the alignment below.
            if (!escaped && pendStart > 0) {
                if (iWidth + pendWidth > viewLen) {
                    if (jWidth == 0) {
                        endI = pendStart;
                        initI += pendStart;
                        jWidth = pendWidth;
                        for (int k = 0; k < pendStart; ++k) {
                            line[k] = pending[k];
                        }
                        pendWidth = 0;
                        pendStart = 0;
                    }
                } else {
                    for (int k = 0; k < pendStart; ++k) {
                        line[endI + k] = pending[k];
                    }
                    endI += pendStart;
                    initI += pendStart;
                    ++initI;
                    pendStart = 0;
                    jWidth += pendWidth;
                }
            }
            switch (lineMode) {
                case 0: {
                    charIndex = x;
                    break;
                }
                case 1: {
                    charIndex = x + (viewLen - jWidth >> 1);
                    break;
                }
                case 2: {
                    charIndex = viewLen - jWidth;
                    break;
                }
            }
            // A glyph of -1 advances the pen by 4 pixels without drawing.
            for (int k = 0; k < endI; ++k) {
                short A = line[k];
                int advance = A == -1 ? 4 : this.glyphMetrics[A][1];
                // The offset is non-negative only from line firstLine on, so earlier lines move
                // the pen without painting.
                if ((line2Draw - firstLine) * lineHeight >= 0) {
                    // The clip is the glyph's cell, advance wide and one line high, so drawing the
                    // whole font image at an offset shows only this glyph.
                    g.setClip(charIndex, y + (line2Draw - firstLine) * lineHeight, advance, this.fontInfo.lineHeight);
                    if (A >= 0) {
                        // The sheet is shifted left by metrics column 0 and up by column 2, so the
                        // glyph's cell lands at the pen.
                        g.drawImage(this.fontImage, charIndex - this.glyphMetrics[A][0], y - this.glyphMetrics[A][2] + (line2Draw - firstLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The clip is reset to the full image after every glyph.
                g.setClip(0, 0, dest.getWidth(), dest.getHeight());
                charIndex += advance;
            }
            escaped = false;
            ++line2Draw;
            jWidth = 0;
            endI = 0;
        }
        // Returns true when the height limit stopped the loop before all characters were laid out.
        return initI + pendStart < limit;
    }

    /**
     * The byte-encoded counterpart of drawText, using 225 as the line break and 224 as the gap. It
     * adds a fourth alignment mode and records the scan position in consumed.
     */
    public final boolean drawBytes(byte[] chars, Image dest, int lineMode, int y, int firstLine, int x, int boxWidth, int boxHeight) {
        if (chars == null) {
            // A null array returns true here, while drawText returns false for null.
            return true;
        }
        short[] line = new short[50];
        short[] pending = new short[50];
        Graphics g = dest.getGraphics();
        int limit = chars.length;
        int charIndex = 0;
        int initI = 0;
        int lineHeight = this.fontInfo.lineHeight;
        int jWidth = 0;
        // The image width is used only when boxWidth is exactly 0, whereas drawText uses it for
        // any boxWidth that is not positive.
        int viewLen = (boxWidth == 0 ? dest.getWidth() : boxWidth) - x;
        int jHeight = boxHeight == 0 ? dest.getHeight() : boxHeight;
        int iWidth = 0;
        int endI = 0;
        int pendStart = 0;
        int line2Draw = 0;
        int pendWidth = 0;
        // Reset so that a call in which no line is hidden leaves consumed at 0.
        this.consumed = 0;
        boolean escaped = false;
        while (initI + pendStart < limit && y + (line2Draw + 1 - firstLine) * lineHeight < jHeight) {
            if (!escaped) {
                do {
                    int t;
                    if ((initI + pendStart >= limit) || escaped) break;
                    // The byte is read as 0 to 255, so the codes 224 and 225 can be compared
                    // directly.
                    if ((t = TextRenderer.unsignedByte(chars[initI + pendStart])) == 225) {
                        if (jWidth + pendWidth <= viewLen) {
                            for (int k = 0; k < pendStart; ++k) {
                                line[endI + k] = pending[k];
                            }
                            endI += pendStart;
                            initI += pendStart;
                            pendStart = 0;
                            jWidth += pendWidth;
                            pendWidth = 0;
                            ++initI;
                        }
                        escaped = true;
                        continue;
                    }
                    // The gap gets width 4 and is skipped when glyphs are painted.
                    t = t == 224 ? -1 : t;
                    iWidth = t == -1 ? 4 : this.glyphMetrics[t][1];
                    if (t > 0) {
                        if (jWidth + iWidth + pendWidth > viewLen) {
                            if (jWidth == 0) {
                                endI = pendStart;
                                initI += pendStart;
                                jWidth = pendWidth;
                                for (int k = 0; k < pendStart; ++k) {
                                    line[k] = pending[k];
                                }
                                pendWidth = 0;
                                pendStart = 0;
                            }
                            escaped = true;
                            continue;
                        }
                        pending[pendStart] = (short)t;
                        pendWidth += iWidth;
                        ++pendStart;
                        continue;
                    }
                    if (jWidth + pendWidth <= viewLen) {
                        for (int k = 0; k < pendStart; ++k) {
                            line[endI + k] = pending[k];
                        }
                        endI += pendStart;
                        initI += pendStart;
                        pendStart = 0;
                        jWidth += pendWidth;
                        pendWidth = 0;
                        if (jWidth + iWidth <= viewLen) {
                            line[endI] = (short)t;
                            jWidth += iWidth;
                            ++endI;
                            ++initI;
                            continue;
                        }
                        ++initI;
                        escaped = true;
                        continue;
                    }
                    escaped = true;
                } while (true);
            }
            if (!escaped && pendStart > 0) {
                if (iWidth + pendWidth > viewLen) {
                    if (jWidth == 0) {
                        endI = pendStart;
                        initI += pendStart;
                        jWidth = pendWidth;
                        for (int k = 0; k < pendStart; ++k) {
                            line[k] = pending[k];
                        }
                        pendWidth = 0;
                        pendStart = 0;
                    }
                } else {
                    for (int k = 0; k < pendStart; ++k) {
                        line[endI + k] = pending[k];
                    }
                    endI += pendStart;
                    initI += pendStart;
                    ++initI;
                    pendStart = 0;
                    jWidth += pendWidth;
                }
            }
            switch (lineMode) {
                case 0: {
                    charIndex = x;
                    break;
                }
                case 1: {
                    // Mode 1 centres within viewLen without adding x, unlike drawText. Mode 3
                    // centres the line on x, so x 88 with a 60-pixel line starts at 58.
                    charIndex = (viewLen - jWidth) / 2;
                    break;
                }
                case 2: {
                    charIndex = viewLen - jWidth;
                    break;
                }
                case 3: {
                    charIndex = x - (jWidth >> 1);
                }
            }
            for (int k = 0; k < endI; ++k) {
                short A = line[k];
                int advance = A == -1 ? 4 : this.glyphMetrics[A][1];
                // Lines before firstLine advance the pen but are not painted.
                if ((line2Draw - firstLine) * lineHeight >= 0) {
                    g.setClip(charIndex, y + (line2Draw - firstLine) * lineHeight, advance, lineHeight);
                    if (A >= 0) {
                        g.drawImage(this.fontImage, charIndex - this.glyphMetrics[A][0], y - this.glyphMetrics[A][2] + (line2Draw - firstLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, dest.getWidth(), dest.getHeight());
                charIndex += advance;
            }
            escaped = false;
            // remember where the first visible line starts
            if (line2Draw < firstLine) {
                // initI + pendStart is the next byte to scan, which lies after any word carried
                // over to the next line.
                this.consumed = initI + pendStart;
            }
            ++line2Draw;
            jWidth = 0;
            endI = 0;
        }
        // Returns true when bytes remain after the box's height limit was reached.
        return initI + pendStart < limit;
    }

    /**
     * Returns the byte's value from 0 to 255. Promotion to int sign-extends the byte, and the two
     * masks together keep only its low eight bits, so byte -31 gives 225, the line break code.
     */
    public static int unsignedByte(byte A) {
        return A & 240 | A & 15;
    }
}
