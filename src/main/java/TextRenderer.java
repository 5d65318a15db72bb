import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet read from the resource pack: a font and a sprite sheet in one.
 *
 * Text is drawn with a device font in the sheet's colours. The art is missing, so a module is a
 * placeholder shape of its size and colour, a frame is a group of modules at offsets and an
 * animation is a list of frames with hold times, offsets and flags. The byte format is described
 * in src/main/pack/gen.py.
 */
final class TextRenderer {

    /** Widest line of the text last measured or drawn. */
    static int lastTextWidth;
    /** Line count times line height of the text last measured or drawn. */
    static int textHeight;
    /** Line count of the text last measured or drawn. */
    static int lineCount;
    /** One width per glyph from resource 68; text is measured with the device font instead. */
    static short[] glyphWidths;

    int lineHeight;
    int padding;

    // Frames: frame f owns elements groupStart[f] .. groupStart[f] + groupSize[f] - 1.
    short[] groupStart;
    short[] groupSize;
    short[] moduleIds;
    short[] moduleX;
    short[] moduleY;

    // Animations: animation a owns steps startIndex[a] .. startIndex[a] + frameCount[a] - 1.
    short[] startIndex;
    short[] frameCount;
    short[] xOffsets;
    short[] yOffsets;
    short[] hold;
    byte[] flags;
    /** The frame each animation step shows; Widget reads it. */
    short[] animFrames;

    private static final int VARIANTS = 8;
    private static final int[] TINTS = {0x808080, 0xFF3030, 0x30C030, 0x3050FF, 0xF0C020, 0xC030C0, 0x30C0C0, 0xFF8000};

    private Font font;
    private int[] textColours;
    private byte[] moduleKind;
    private int[] moduleWidth;
    private int[] moduleHeight;
    private int[] moduleColour;
    private final int[][] variantColours = new int[VARIANTS][];
    private final int[] variantTransform = new int[VARIANTS];
    private final boolean[] variantReady = new boolean[VARIANTS];
    private int variant;

    private byte[] data;
    private int pos;

    void load(byte[] bytes, int offset) {
        data = bytes;
        pos = offset;
        pos++; // format version
        int face = readByte();
        int style = readByte();
        int size = readByte();
        font = Font.getFont(face, style, size);
        lineHeight = readByte();
        padding = readByte();
        textColours = new int[readByte()];
        for (int i = 0; i < textColours.length; i++) {
            textColours[i] = readColour();
        }

        int n = readShort();
        moduleKind = new byte[n];
        moduleWidth = new int[n];
        moduleHeight = new int[n];
        moduleColour = new int[n];
        for (int i = 0; i < n; i++) {
            moduleKind[i] = (byte) readByte();
            moduleWidth[i] = readByte();
            moduleHeight[i] = readByte();
            moduleColour[i] = readColour();
        }

        // Frames and animations each come with their element total, so their tables fill in one pass.
        n = readShort();
        int total = readShort();
        groupStart = new short[n];
        groupSize = new short[n];
        moduleIds = new short[total];
        moduleX = new short[total];
        moduleY = new short[total];
        for (int f = 0, e = 0; f < n; f++) {
            groupStart[f] = (short) e;
            groupSize[f] = (short) readShort();
            for (int k = 0; k < groupSize[f]; k++, e++) {
                moduleIds[e] = (short) readShort();
                moduleX[e] = (short) readShort();
                moduleY[e] = (short) readShort();
            }
        }

        n = readShort();
        total = readShort();
        startIndex = new short[n];
        frameCount = new short[n];
        animFrames = new short[total];
        hold = new short[total];
        xOffsets = new short[total];
        yOffsets = new short[total];
        flags = new byte[total];
        for (int a = 0, s = 0; a < n; a++) {
            startIndex[a] = (short) s;
            frameCount[a] = (short) readShort();
            for (int k = 0; k < frameCount[a]; k++, s++) {
                animFrames[s] = (short) readShort();
                hold[s] = (short) readShort();
                xOffsets[s] = (short) readShort();
                yOffsets[s] = (short) readShort();
                flags[s] = (byte) readByte();
            }
        }
        data = null;
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        int v = (data[pos] << 8) | (data[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    private int readColour() {
        int v = ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
        pos += 3;
        return v;
    }

    // ---------------------------------------------------------------- text

    /** Sets lastTextWidth, textHeight and lineCount for the text; the limits (-1) are not used. */
    void layoutText(String text, int maxWidth, int maxLines) {
        lastTextWidth = 0;
        lineCount = 0;
        textHeight = 0;
        if (text == null) {
            return;
        }
        int len = text.length();
        int start = 0;
        // A text of n line breaks has n + 1 lines, even when it ends with a break.
        while (start <= len) {
            int end = lineEnd(text, start);
            int w = width(text, start, end);
            if (w > lastTextWidth) {
                lastTextWidth = w;
            }
            lineCount++;
            start = end + 1;
        }
        textHeight = lineCount * lineHeight;
    }

    /** Breaks lines at spaces (or inside a word too long for a line) so that each fits width. */
    String wrapText(String text, int width) {
        if (text == null || width <= 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length() + 16);
        int len = text.length();
        int start = 0;
        while (true) {
            int end = lineEnd(text, start);
            wrapLine(text, start, end, width, out);
            if (end >= len) {
                break;
            }
            out.append('\n');
            start = end + 1;
        }
        return out.toString();
    }

    private void wrapLine(String text, int start, int end, int width, StringBuffer out) {
        int begin = start;
        int lastSpace = -1;
        int i = start;
        while (i < end) {
            if (isMarkup(text, i, end)) {
                i += 2;
                continue;
            }
            if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
            if (i > begin && width(text, begin, i + 1) > width) {
                if (lastSpace > begin) {
                    out.append(text.substring(begin, lastSpace)).append('\n');
                    begin = lastSpace + 1;
                } else {
                    out.append(text.substring(begin, i)).append('\n');
                    begin = i;
                }
                lastSpace = -1;
                i = begin;
                continue;
            }
            i++;
        }
        out.append(text.substring(begin, end));
    }

    void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, 0);
    }

    /**
     * Draws the text as a block placed by the Graphics anchor bits. Style 0 is normal, 1
     * highlighted, 2 greyed, 3 another colour. "^N" (one digit) switches to colour N until the end
     * of the line ("^0" back to the style's colour) and is not drawn.
     */
    void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
        layoutText(text, -1, -1);
        if (text == null) {
            return;
        }
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (textHeight >> 1);
        }
        int base = textColour(style < 0 ? 0 : style);
        g.setFont(font);
        int lineY = top + ((lineHeight - font.getHeight()) >> 1);
        int len = text.length();
        int start = 0;
        while (start <= len) {
            int end = lineEnd(text, start);
            int lineX = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= width(text, start, end);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= width(text, start, end) >> 1;
            }
            drawLine(g, text, start, end, lineX, lineY, base, style == 2);
            lineY += lineHeight;
            start = end + 1;
        }
    }

    private void drawLine(Graphics g, String text, int start, int end, int x, int y, int base, boolean greyed) {
        int colour = base;
        int i = start;
        while (i < end) {
            int j = i;
            while (j < end && !isMarkup(text, j, end)) {
                j++;
            }
            if (j > i) {
                g.setColor(colour);
                g.drawSubstring(text, i, j - i, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.substringWidth(text, i, j - i);
            }
            if (j < end) {
                int n = text.charAt(j + 1) - '0';
                // Greyed text stays grey whatever colour the markup asks for.
                colour = greyed || n == 0 ? base : textColour(n);
                j += 2;
            }
            i = j;
        }
    }

    private int textColour(int n) {
        if (n < textColours.length) {
            return textColours[n];
        }
        return textColours.length > 0 ? textColours[0] : 0xFFFFFF;
    }

    /** Width of text[start, end) without markup. */
    private int width(String text, int start, int end) {
        int w = 0;
        int i = start;
        while (i < end) {
            int j = i;
            while (j < end && !isMarkup(text, j, end)) {
                j++;
            }
            if (j > i) {
                w += font.substringWidth(text, i, j - i);
            }
            i = j < end ? j + 2 : j;
        }
        return w;
    }

    private static boolean isMarkup(String text, int i, int end) {
        if (text.charAt(i) != '^' || i + 1 >= end) {
            return false;
        }
        char c = text.charAt(i + 1);
        return c >= '0' && c <= '9';
    }

    private static int lineEnd(String text, int start) {
        int end = text.indexOf('\n', start);
        return end < 0 ? text.length() : end;
    }

    // ---------------------------------------------------------------- frames

    /** Draws frame's modules at x, y in the selected variant; the last three arguments are unused. */
    void drawFrame(Graphics g, int frame, int x, int y, int unused1, int unused2, int unused3) {
        if (groupStart == null || frame < 0 || frame >= groupStart.length) {
            return;
        }
        int t = variantReady[variant] ? variantTransform[variant] : 0;
        int end = groupStart[frame] + groupSize[frame];
        for (int e = groupStart[frame]; e < end; e++) {
            int m = moduleIds[e];
            if (m < 0 || m >= moduleKind.length) {
                continue;
            }
            int x0 = moduleX[e];
            int y0 = moduleY[e];
            int x1 = x0 + moduleWidth[m];
            int y1 = y0 + moduleHeight[m];
            if (t != 0) {
                int ax = turnX(t, x0, y0);
                int ay = turnY(t, x0, y0);
                int bx = turnX(t, x1, y1);
                int by = turnY(t, x1, y1);
                x0 = Math.min(ax, bx);
                y0 = Math.min(ay, by);
                x1 = Math.max(ax, bx);
                y1 = Math.max(ay, by);
            }
            drawModule(g, m, x + x0, y + y0, x1 - x0, y1 - y0, 0);
        }
    }

    /** Draws one module with its top left corner at x, y; pal tints it (0 leaves it as it is). */
    void drawModuleAt(Graphics g, int module, int x, int y, int pal) {
        if (moduleKind == null || module < 0 || module >= moduleKind.length) {
            return;
        }
        int t = variantReady[variant] ? variantTransform[variant] : 0;
        // Transforms 4 to 7 turn the module a quarter, so its sides swap.
        if (t >= 4) {
            drawModule(g, module, x, y, moduleHeight[module], moduleWidth[module], pal);
        } else {
            drawModule(g, module, x, y, moduleWidth[module], moduleHeight[module], pal);
        }
    }

    private void drawModule(Graphics g, int m, int x, int y, int w, int h, int pal) {
        int[] colours = variantColours[variant] != null ? variantColours[variant] : moduleColour;
        int c = tint(colours[m], pal);
        g.setColor(c);
        switch (moduleKind[m]) {
            case 1:
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case 2:
                g.fillRect(x, y, w, h);
                g.setColor((c >> 1) & 0x7F7F7F);
                g.drawRect(x, y, w - 1, h - 1);
                break;
            case 3:
                // Marks 2 px long with 1 px gaps along the longer side.
                if (w >= h) {
                    for (int i = 0; i < w; i += 3) {
                        g.fillRect(x + i, y, Math.min(2, w - i), h);
                    }
                } else {
                    for (int i = 0; i < h; i += 3) {
                        g.fillRect(x, y + i, w, Math.min(2, h - i));
                    }
                }
                break;
            case 4:
                g.fillTriangle(x, y + (h >> 1), x + w - 1, y, x + w - 1, y + h - 1);
                break;
            case 5:
                g.fillTriangle(x + w - 1, y + (h >> 1), x, y, x, y + h - 1);
                break;
            case 6:
                g.fillTriangle(x + (w >> 1), y, x, y + h - 1, x + w - 1, y + h - 1);
                break;
            case 7:
                g.fillTriangle(x + (w >> 1), y + h - 1, x, y, x + w - 1, y);
                break;
            default:
                g.fillRect(x, y, w, h);
        }
    }

    // A point mapped by the MIDP transform t (the Sprite.TRANS_* values).
    private static int turnX(int t, int x, int y) {
        switch (t) {
            case 2:
            case 3:
                return -x;
            case 4:
            case 6:
                return y;
            case 5:
            case 7:
                return -y;
            default:
                return x;
        }
    }

    private static int turnY(int t, int x, int y) {
        switch (t) {
            case 1:
            case 3:
                return -y;
            case 4:
            case 5:
                return x;
            case 6:
            case 7:
                return -x;
            default:
                return y;
        }
    }

    private static int tint(int c, int p) {
        if (p <= 0) {
            return c;
        }
        int t = TINTS[p % TINTS.length];
        return (((c >> 1) & 0x7F7F7F) + ((t >> 1) & 0x7F7F7F));
    }

    // ---------------------------------------------------------------- variants

    void prepareVariant(int p, int unused1, int unused2) {
        prepareVariant(p, unused1, unused2, 0);
    }

    /** Prepares variant p (colours tinted by p, transform t); build() makes its colours. */
    void prepareVariant(int p, int unused1, int unused2, int t) {
        if (p < 0 || p >= VARIANTS) {
            return;
        }
        variantReady[p] = true;
        variantTransform[p] = t & 7;
    }

    /** Makes the colours of every prepared variant. */
    void build() {
        if (moduleColour == null) {
            return;
        }
        for (int p = 0; p < VARIANTS; p++) {
            if (variantReady[p] && variantColours[p] == null) {
                int[] colours = new int[moduleColour.length];
                for (int m = 0; m < colours.length; m++) {
                    colours[m] = tint(moduleColour[m], p);
                }
                variantColours[p] = colours;
            }
        }
    }

    /** Selects the variant that frames and modules are drawn in. */
    void selectVariant(int p) {
        variant = p >= 0 && p < VARIANTS ? p : 0;
    }
}
