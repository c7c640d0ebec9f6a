package main;

import java.util.TimerTask;

import javax.microedition.media.Player;

/** Repaints the menu every 100 ms and keeps its music playing while musicOn is set. */
public class RefreshTask extends TimerTask {
    private final MenuCanvas canvas;

    RefreshTask(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.repaint();
        try {
            if (canvas.musicOn && canvas.midiPlayer != null && canvas.midiPlayer.getState() != Player.STARTED) {
                canvas.midiPlayer.start();
            }
        } catch (Exception e) {
        }
    }
}
