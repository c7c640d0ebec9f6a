package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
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
    }

    @Test
    public void textIsMeasuredInTheFontsWidthsAndWrapsAtSpacesAndKeepsVietnamese() {
        Emu.start();
        String s = "Đào vàng ở đáy biển";
        byte[] b = new byte[s.length()];
        TextRenderer.encode(s, b);
        assertEquals(s, TextRenderer.decode(b, 0, b.length));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assertEquals(font.stringWidth(s), TextRenderer.textWidth(s));
        assertEquals(font.stringWidth("Đào"), TextRenderer.textWidth(b, 0, 3, (byte) 0));

        // "aaa bbb ccc" in a box as wide as "aaa bbb": that on the first line, "ccc" alone on the second.
        int line = TextRenderer.textWidth("aaa bbb");
        int ccc = TextRenderer.textWidth("ccc");
        Image img = Image.createImage(100, 60);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 100, 60);
        TextRenderer.drawTextBox(g, "aaa bbb ccc", 0, 0, 0, line, 60);
        assertTrue(ink(img, TextRenderer.textWidth("aaa "), 0, line, 15));
        assertFalse(ink(img, line, 0, 100, 15));
        assertTrue(ink(img, 0, 15, ccc, 30));
        assertFalse(ink(img, ccc, 15, 100, 30));
        assertFalse(ink(img, 0, 30, 100, 60));
    }

    static boolean ink(Image img, int x0, int y0, int x1, int y1) {
        int[] px = new int[(x1 - x0) * (y1 - y0)];
        img.getRGB(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }
}
