package main;

import java.util.TimerTask;

import javax.microedition.media.Player;

/** Repaints the menu every 100 ms; its music plays while musicOn is set, and only then. */
public class RefreshTask extends TimerTask {
    private final MenuCanvas canvas;

    RefreshTask(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
        // Failures are swallowed because an exception escaping run would end the Timer's thread
        // and stop every later repaint.
        try {
            if (canvas.midiPlayer == null) {
                return;
            }
            // Checked on every tick, so a missed start or stop is retried on the next one.
            boolean started = canvas.midiPlayer.getState() == Player.STARTED;
            if (canvas.musicOn && !started) {
                canvas.midiPlayer.start();
            } else if (!canvas.musicOn && started) {
                // a start that raced with the menu being left
                canvas.midiPlayer.stop();
            }
        } catch (Exception e) {
        }
    }
}
