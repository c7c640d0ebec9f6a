/*
 * Drives the in-game shop through MenuCanvas key presses, painting after each one, and checks what
 * each purchase grants on the DaoGiauVang object. Purchases go through the stub SMS connection,
 * whose static paid flag decides whether the premium send succeeds. Tests set that flag, and
 * unpaid() resets it after each test so the shared value does not leak into the next. The last
 * test sends text and binary messages to the shop port and reads the menu's private statusMessage.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class ShopTest {
    /**
     * Reads a private MenuCanvas field by name; int fields come back boxed as Integer.
     */
    static Object field(MenuCanvas menu, String name) throws Exception {
        Field f = MenuCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(menu);
    }

    /** Opens the shop from the main menu as a player does: row 3, then 5. */
    static MenuCanvas openShop(DaoGiauVang m) throws Exception {
        MenuCanvas menu = m.menuCanvas;
        // Stepping down wraps over the four menu rows, so this stops on index 2 from any start.
        while (((Integer) field(menu, "selectedItem")).intValue() != 2) {
            menu.keyPressed(-2);
        }
        menu.keyPressed('5');
        assertTrue(menu.shopOpen);
        return menu;
    }

    static void key(MenuCanvas menu, int raw) {
        menu.keyPressed(raw);
        // Painting after every key runs the draw code on each shop state at a 240x320 size.
        menu.paint(Image.createImage(240, 320).getGraphics());
    }

    @After
    public void unpaid() {
        Connection.setPaid(false);
    }

    @Test
    public void tabsAndRowsWrapAndCloseReturnsToMenu() throws Exception {
        MenuCanvas menu = openShop(Emu.start());
        // -3 and -4 move left and right over four tabs with wrapping; -1 and -2 move over rows.
        key(menu, -3);
        assertEquals(3, field(menu, "shopTab"));
        key(menu, -4);
        assertEquals(0, field(menu, "shopTab"));
        key(menu, -1);
        assertEquals(3, field(menu, "shopItem"));
        key(menu, -2);
        assertEquals(0, field(menu, "shopItem"));
        key(menu, -4);
        key(menu, -4);
        key(menu, -4);
        // Tab 3 has two rows, so moving up from row 0 lands on row 1.
        key(menu, -1);
        assertEquals(1, field(menu, "shopItem"));
        key(menu, -4);
        // Changing tab resets the row to 0.
        assertEquals(0, field(menu, "shopTab"));
        assertEquals(0, field(menu, "shopItem"));
        // -7 closes the shop and returns to the main menu.
        key(menu, -7);
        assertFalse(menu.shopOpen);
        assertTrue(menu.menuVisible);
    }

    /** Buys row `row` of tab `tab`; true once `granted` holds, false if it never does. */
    static boolean buy(MenuCanvas menu, int tab, int row, Emu.Condition granted) throws Exception {
        // One forced tab change first resets the row to 0, even when the shop already shows the
        // target tab, so the row count below starts from the top.
        key(menu, -4);
        while (((Integer) field(menu, "shopTab")).intValue() != tab) {
            key(menu, -4);
        }
        for (int i = 0; i < row; i++) {
            key(menu, -2);
        }
        // -5 confirms the row, which sends the premium message.
        menu.keyPressed(-5);
        return Emu.waitFor(granted);
    }

    @Test
    public void unpaidPurchaseGrantsNothing() throws Exception {
        final DaoGiauVang m = Emu.start();
        MenuCanvas menu = openShop(m);
        final int lives = m.lives;
        // The paid flag is false here, so the send fails and neither lives nor the invincible flag
        // may change.
        assertFalse(buy(menu, 0, 0, () -> m.lives != lives));
        assertFalse(buy(menu, 1, 2, () -> m.invincibleBought));
        key(menu, -7);
    }

    @Test
    public void paidPurchasesGrantEachRow() throws Exception {
        final DaoGiauVang m = Emu.start();
        MenuCanvas menu = openShop(m);
        Connection.setPaid(true);
        final int lives = m.lives;
        // Expected values are cumulative: the later purchase of tab 3 row 0 brings lives to six
        // above the start.
        assertTrue(buy(menu, 0, 0, () -> m.lives == lives + 3));
        assertTrue(buy(menu, 0, 1, () -> m.pendingBonus == 30000));
        assertTrue(buy(menu, 0, 2, () -> m.bread == 10));
        assertTrue(buy(menu, 0, 3, () -> m.fish == 5));
        assertTrue(buy(menu, 1, 1, () -> m.bonusOxygen == 30));
        assertTrue(buy(menu, 1, 2, () -> m.invincibleBought));
        assertTrue(buy(menu, 1, 3, () -> m.slowBought));
        assertTrue(buy(menu, 2, 1, () -> m.viewUnlocked));
        assertTrue(buy(menu, 2, 2, () -> m.pendingGold == 5));
        assertTrue(buy(menu, 3, 1, () -> m.pendingBonus == 60000));
        assertTrue(buy(menu, 3, 0, () -> m.lives == lives + 6));
        key(menu, -7);
    }

    @Test
    public void messagesToTheShopPortLandInStatus() throws Exception {
        MenuCanvas menu = Emu.start().menuCanvas;
        // The send finds the server connection registered for port 6511 during start and delivers
        // to it; with no such port open, send throws IOException.
        MessageConnection conn = (MessageConnection) Connector.open("sms://+84900000000:6511");
        TextMessage text = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
        text.setPayloadText("Xin chào");
        conn.send(text);
        // The stub calls the listener inside send, and the status is read straight after with no
        // wait.
        assertEquals("Xin chào", field(menu, "statusMessage"));
        BinaryMessage bin = (BinaryMessage) conn.newMessage(MessageConnection.BINARY_MESSAGE);
        bin.setPayloadData("QQDGV".getBytes());
        conn.send(bin);
        // The binary payload's bytes are expected back as the same text.
        assertEquals("QQDGV", field(menu, "statusMessage"));
        conn.close();
    }
}
