package main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text. Strings are kept as glyph bytes: each byte is a character's place in
 * CHARS, which covers printable ASCII and the Vietnamese letters. Glyphs are drawn with the
 * device's font, each advancing by that font's width of its character, in lines 15 px high; widths
 * and wrapping use the same measure. Styles pick the colour; 10 and above also get a dark shadow so
 * soft key labels stand out over the game.
 */
public final class TextRenderer {
    private static final int LINE_HEIGHT = 15;

    /**
     * CHARS must stay at most 256 characters long so that each place fits the byte written by
     * encode.
     */
    private static final String CHARS =
        " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
        + "àáảãạăằắẳẵặâầấẩẫậèéẻẽẹêềếểễệìíỉĩịòóỏõọôồốổỗộơờớởỡợùúủũụưừứửữựỳýỷỹỵđ"
        + "ÀÁẢÃẠĂẰẮẲẴẶÂẦẤẨẪẬÈÉẺẼẸÊỀẾỂỄỆÌÍỈĨỊÒÓỎÕỌÔỒỐỔỖỘƠỜỚỞỠỢÙÚỦŨỤƯỪỨỬỮỰỲÝỶỸỴĐ";
    private static final int UNKNOWN = CHARS.indexOf('?');
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private TextRenderer() {
    }

    /** Writes the glyph byte of each character of s into b; a character outside CHARS becomes '?'. */
    static void encode(String s, byte[] b) {
        // b needs at least s.length() bytes; only that many are written, from index 0.
        for (int i = 0; i < s.length(); i++) {
            int index = CHARS.indexOf(s.charAt(i));
            b[i] = (byte) (index < 0 ? UNKNOWN : index);
        }
    }

    static String decode(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        for (int i = off; i < off + len; i++) {
            // Places past 127 come back negative from a byte, so they are read unsigned.
            sb.append(CHARS.charAt(b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The device font's width of one glyph byte. */
    private static int glyphWidth(byte glyph) {
        return FONT.charWidth(CHARS.charAt(glyph & 0xFF));
    }

    static int textWidth(byte[] b, int off, int len, byte font) {
        int w = 0;
        for (int i = off; i < off + len; i++) {
            w += glyphWidth(b[i]);
        }
        return w;
    }

    static int textWidth(String s) {
        byte[] b = new byte[s.length()];
        encode(s, b);
        return textWidth(b, 0, b.length, (byte) 0);
    }

    /** 0 black (on the white dialog boxes), 2 and 11 yellow, others white. */
    private static int colour(int style) {
        switch (style) {
        case 0:
            return 0x000000;
        case 2:
        case 11:
            return 0xFFE000;
        default:
            return 0xFFFFFF;
        }
    }

    /** One line, left-anchored at x, top at y. */
    static void drawBytes(Graphics g, byte[] b, int off, int len, byte font, int style, int x, int y) {
        String s = decode(b, off, len);
        g.setFont(FONT);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // The shadow goes first, 1 px down and right, so the coloured glyph is drawn over it.
            if (style >= 10) {
                g.setColor(0);
                g.drawChar(c, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(colour(style));
            g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
            // Advancing by each glyph's own width keeps the drawn text as wide as textWidth
            // reports.
            x += glyphWidth(b[off + i]);
        }
    }

    static void drawText(Graphics g, String s, int style, int x, int y) {
        byte[] b = new byte[s.length()];
        encode(s, b);
        drawBytes(g, b, 0, b.length, (byte) 0, style, x, y);
    }

    /** One line centred on x. */
    static void drawString(Graphics g, String s, int style, int x, int y) {
        // A 60 px line centred on x 120 starts at 90.
        drawText(g, s, style, x - textWidth(s) / 2, y);
    }

    /**
     * Wraps the text at spaces into lines of at most w px, from y down; lines that would pass
     * bottom are not drawn. centred centres each line in the box; lineGap adds space between lines.
     */
    static void drawWrapped(Graphics g, byte[] b, int off, int len, byte font, byte style, boolean centred,
            int lineGap, int x, int y, int w, int bottom) {
        int space = CHARS.indexOf(' ');
        int start = off;
        int end = off + len;
        // With y 270 and bottom 320, lines go at 270, 285 and 300; one at 315 would end past 320,
        // so it and the rest are dropped.
        while (start < end && y + LINE_HEIGHT <= bottom) {
            // as many glyphs as fit in w, at least one
            int stop = start + 1;
            int lineW = glyphWidth(b[start]);
            while (stop < end && lineW + glyphWidth(b[stop]) <= w) {
                lineW += glyphWidth(b[stop]);
                stop++;
            }
            // Backs up to the last space at or before stop; a run with no space is cut at stop,
            // mid-word.
            if (stop < end) {
                int cut = stop;
                while (cut > start && b[cut] != space) {
                    cut--;
                }
                if (cut > start) {
                    stop = cut;
                }
            }
            int lineX = centred ? x + (w - textWidth(b, start, stop - start, font)) / 2 : x;
            drawBytes(g, b, start, stop - start, font, style, lineX, y);
            start = stop;
            // Spaces at the break are dropped so the next line does not start indented.
            while (start < end && b[start] == space) {
                start++;
            }
            y += LINE_HEIGHT + lineGap;
        }
    }

    static void drawTextBox(Graphics g, String s, int style, int x, int y, int w, int h) {
        byte[] b = new byte[s.length()];
        encode(s, b);
        drawWrapped(g, b, 0, b.length, (byte) 0, (byte) style, false, 0, x, y, w, y + h);
    }
}
