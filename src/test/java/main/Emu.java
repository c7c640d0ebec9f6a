package main;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet once per JVM in MicroEmulator's headless host, 240x320, and waits. */
final class Emu {
    private static DaoGiauVang midlet;

    interface Condition {
        boolean holds();
    }

    /**
     * The host is started only once per JVM; every later test gets the same MIDlet.
     */
    static synchronized DaoGiauVang start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "main.DaoGiauVang"});
            // Waits until this MIDlet is current and has shown its first screen.
            waitFor(new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() instanceof DaoGiauVang
                        && ((DaoGiauVang) MIDletBridge.getCurrentMIDlet()).display.getCurrent() != null;
                }
            });
            midlet = (DaoGiauVang) MIDletBridge.getCurrentMIDlet();
            // The headless host draws nothing: paint the menu once, as the screen does before any key.
            midlet.menuCanvas.paint(Image.createImage(240, 320).getGraphics());
        }
        return midlet;
    }

    /** Waits up to 5 s for the condition; false if it never held. */
    static boolean waitFor(Condition c) {
        // 100 checks 50 ms apart make the 5 s limit. An interrupt returns false at once.
        for (int i = 0; i < 100; i++) {
            if (c.holds()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the final sleep.
        return c.holds();
    }

    /** The MIDlet back at its main menu: a run an earlier test left ends first. */
    static DaoGiauVang atMenu() {
        final DaoGiauVang m = start();
        // Ends a game an earlier test left running, so the menu comes back.
        if (m.myCanvas != null) {
            m.myCanvas.gameOver();
        }
        if (!waitFor(new Condition() {
            public boolean holds() {
                return m.display.getCurrent() == m.menuCanvas;
            }
        })) {
            throw new AssertionError("the main menu did not show");
        }
        return m;
    }

    /** Ends the canvas's loop, so that the test steps the frames itself. */
    static void ownLoop(GameScreen c) throws InterruptedException {
        Thread t = c.loop;
        // Clearing the field ends the loop. The join means no loop frame runs alongside the test's
        // own frames.
        c.loop = null;
        if (t != null) {
            t.join();
        }
    }
}
