package main;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

/**
 * The MIDlet: holds the display, the screens, the shared assets, the saved progress and what the
 * shop sold, which the levels take when they start.
 */
public class DaoGiauVang extends MIDlet {
    Display display;
    MenuCanvas menuCanvas;
    GameScreen myCanvas;
    GameAssets assets;
    GameInfo gameInfo;
    int lives;
    // true: music may play
    boolean soundEnabled = true;

    // Bought in the shop, taken by the levels
    int bonusOxygen;
    int pendingGold;
    int pendingBonus; // ms
    int bread;
    int fish;
    boolean invincibleBought;
    boolean slowBought;
    boolean viewUnlocked;

    private MessageConnection smsServer;

    protected void startApp() {
        // startApp runs again on every resume after pauseApp. This guard keeps the first start's
        // assets, loaded progress, menu and SMS connection, so the port is opened only once.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        assets = new GameAssets();
        gameInfo = new GameInfo();
        gameInfo.load();
        menuCanvas = new MenuCanvas(this);
        try {
            // Messages sent to this phone's port 6511 (sms://:6511) land in the menu's statusMessage.
            smsServer = (MessageConnection) Connector.open("sms://:6511");
            // The listener is the menu canvas, so a message reaches it whichever screen is
            // showing.
            smsServer.setMessageListener(menuCanvas);
        } catch (IOException e) {
        }
        showMenu();
    }

    /** Shows the main menu; its music plays while sound is enabled. */
    void showMenu() {
        display.setCurrent(menuCanvas);
        menuCanvas.musicOn = soundEnabled;
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        try {
            if (smsServer != null) {
                smsServer.close();
            }
        } catch (IOException e) {
        }
        // notifyDestroyed is reached even when closing the connection throws.
        notifyDestroyed();
    }
}
