/*
 * Drives the main menu canvas through its keyPressed and paint entry points, and the text renderer
 * through its static helpers, reading private state by reflection. The first test steps the
 * selection over four wrapping rows, then paints at a forced 176x220 size and checks each row band
 * for ink against the background. The second checks round-trip encoding, width measurement and
 * word wrapping. Both tests start from Emu.start(), and every pixel check goes through differs.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads the private selectedItem field, so these tests break if that field is renamed.
     */
    static int selected(MenuCanvas menu) throws Exception {
        Field f = MenuCanvas.class.getDeclaredField("selectedItem");
        f.setAccessible(true);
        return f.getInt(menu);
    }

    @Test
    public void menuShowsAndSelectionMovesAndWraps() throws Exception {
        DaoGiauVang m = Emu.start();
        MenuCanvas menu = m.menuCanvas;
        assertSame(menu, m.display.getCurrent());
        assertTrue(menu.musicOn);
        assertEquals(0, selected(menu));
        // Per these assertions, -2 and '8' step down and -1 and '2' step up, all wrapping over
        // rows 0 to 3.
        menu.keyPressed(-2);
        assertEquals(1, selected(menu));
        menu.keyPressed('8');
        menu.keyPressed(-2);
        assertEquals(3, selected(menu));
        menu.keyPressed(-2);
        assertEquals(0, selected(menu));
        menu.keyPressed(-1);
        assertEquals(3, selected(menu));
        menu.keyPressed('2');
        assertEquals(2, selected(menu));
        menu.keyPressed(-1);
        menu.keyPressed(-1);
        assertEquals(0, selected(menu));

        // a screen 176 px wide gets the text menu: its four rows, also after a wrap upwards
        menu.keyPressed(-1);
        Image img = Image.createImage(176, 220);
        // The size fields are forced through reflection and restored in finally, so a failing
        // paint does not leave the canvas at 176x220 for later tests.
        Field[] size = {Displayable.class.getDeclaredField("width"), Displayable.class.getDeclaredField("height")};
        int[] old = new int[2];
        for (int i = 0; i < 2; i++) {
            size[i].setAccessible(true);
            old[i] = size[i].getInt(menu);
            size[i].setInt(menu, i == 0 ? 176 : 220);
        }
        try {
            menu.paint(img.getGraphics());
        } finally {
            size[0].setInt(menu, old[0]);
            size[1].setInt(menu, old[1]);
        }
        // The top-left pixel is taken as the background colour that every row must differ from.
        int[] bg = new int[1];
        img.getRGB(bg, 0, 1, 0, 0, 1, 1);
        // Mirrors the menu's vertical layout: if the large bold font were 20 px high, top is (220
        // - 60) / 2 - 6 = 74, and rows 0 to 3 start at 74, 90, 106 and 122.
        int top = (220 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() * 3) / 2 - 6;
        for (int row = 0; row < 4; row++) {
            // Only the right half of each 16 px band, x 88 to 176, is checked.
            assertTrue("row " + row, differs(img, bg[0], 88, top + row * 16, 176, top + row * 16 + 16));
        }
        // Wraps the selection from 3 back to 0.
        menu.keyPressed(-2);
    }

    @Test
    public void textIsMeasuredInTheFontsWidthsAndWrapsAtSpacesAndKeepsVietnamese() {
        Emu.start();
        String s = "Đào vàng ở đáy biển";
        byte[] b = new byte[s.length()];
        // encode writes one byte per character into b, and decode must give back the Vietnamese
        // letters unchanged.
        TextRenderer.encode(s, b);
        assertEquals(s, TextRenderer.decode(b, 0, b.length));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assertEquals(font.stringWidth(s), TextRenderer.textWidth(s));
        // The byte form measures only the first three bytes, "Đào", and must agree with the font.
        assertEquals(font.stringWidth("Đào"), TextRenderer.textWidth(b, 0, 3, (byte) 0));

        // "aaa bbb ccc" in a box as wide as "aaa bbb": that on the first line, "ccc" alone on the second.
        int line = TextRenderer.textWidth("aaa bbb");
        int ccc = TextRenderer.textWidth("ccc");
        Image img = Image.createImage(100, 60);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 60);
        TextRenderer.drawTextBox(g, "aaa bbb ccc", 0, 0, 0, line, 60);
        // Ink between the width of "aaa " and the box width means "bbb" stayed on the first 15 px
        // line; nothing may lie beyond the box or below the second line.
        assertTrue(ink(img, TextRenderer.textWidth("aaa "), 0, line, 15));
        assertFalse(ink(img, line, 0, 100, 15));
        assertTrue(ink(img, 0, 15, ccc, 30));
        assertFalse(ink(img, ccc, 15, 100, 30));
        assertFalse(ink(img, 0, 30, 100, 60));
    }

    static boolean ink(Image img, int x0, int y0, int x1, int y1) {
        return differs(img, 0xFFFFFF, x0, y0, x1, y1);
    }

    /** Whether any pixel of the box is other than the colour rgb. */
    static boolean differs(Image img, int rgb, int x0, int y0, int x1, int y1) {
        // Reads the box row by row with a scan length equal to its width; an empty box reads
        // nothing and gives false.
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        img.getRGB(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off so that only the colour counts.
            if ((px[i] & 0xFFFFFF) != (rgb & 0xFFFFFF)) {
                return true;
            }
        }
        return false;
    }
}
