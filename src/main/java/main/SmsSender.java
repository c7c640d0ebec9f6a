package main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Sends the shop's purchase SMS to the short code in port; only a sent message grants the item. */
public class SmsSender implements Runnable {
    String text;
    String port;
    private final MenuCanvas canvas;

    SmsSender(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + port);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            // Reached only when send returns without throwing; any failure drops into the empty
            // catch, so nothing is granted.
            canvas.buyItem();
        } catch (Exception e) {
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
