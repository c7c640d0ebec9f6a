/*
 * Moves the main menu selection with -2 until MenuTest reports row 3, confirms it with -5, and
 * passes once the emulator's current MIDlet is no longer the one started.
 */
package main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        final DaoGiauVang m = Emu.start();
        MenuCanvas menu = m.menuCanvas;
        while (MenuTest.selected(menu) != 3) {
            menu.keyPressed(-2);
        }
        menu.keyPressed(-5);
        assertTrue(Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != m;
            }
        }));
    }
}
