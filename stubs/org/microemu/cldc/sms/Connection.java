/*
 * Stand-in for the SMS network, which MicroEmulator does not have. MicroEmulator's Connector opens
 * "sms://..." through this class. "sms://:port" is a server connection of this phone: messages sent
 * to that port are queued for it and its listener is told. "sms://number" with no port is a message
 * to the premium short code, that is a payment: the stand-in billing answers unpaid (the send fails
 * with an IOException) unless a test's own call to setPaid(true) says otherwise.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
    private static final Hashtable servers = new Hashtable();
    private static boolean paid;

    /** Only tests call this: the billing answer for premium messages. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring("sms://".length());
        int colon = address.indexOf(':');
        if (colon == 0) {
            SmsConnection server = new SmsConnection(address);
            servers.put(address.substring(1), server);
            return server;
        }
        return new SmsConnection(address);
    }

    static final class SmsConnection implements MessageConnection {
        private final String address;
        private final Vector inbox = new Vector();
        private MessageListener listener;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            SmsMessage m = BINARY_MESSAGE.equals(type) ? (SmsMessage) new BinarySms() : new TextSms();
            m.setAddress("sms://" + address);
            return m;
        }

        public void send(Message msg) throws IOException {
            String to = msg.getAddress().substring("sms://".length());
            int colon = to.indexOf(':');
            if (colon < 0) {
                if (!paid) {
                    throw new IOException("premium message refused: unpaid");
                }
                return;
            }
            // The number before the colon is ignored, and the sent object itself is queued, so
            // getAddress gives the recipient, not the sender as in JSR 120.
            SmsConnection server = (SmsConnection) servers.get(to.substring(colon + 1));
            if (server == null) {
                throw new IOException("no listener on " + to);
            }
            server.deliver(msg);
        }

        private void deliver(Message msg) {
            MessageListener l;
            synchronized (this) {
                inbox.addElement(msg);
                notifyAll();
                l = listener;
            }
            if (l != null) {
                l.notifyIncomingMessage(this);
            }
        }

        public synchronized Message receive() throws IOException {
            while (inbox.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            Message m = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return m;
        }

        public void setMessageListener(MessageListener l) {
            listener = l;
        }

        public void close() {
            if (address.startsWith(":")) {
                servers.remove(address.substring(1));
            }
        }
    }

    static class SmsMessage implements Message {
        private String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    static final class TextSms extends SmsMessage implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static final class BinarySms extends SmsMessage implements BinaryMessage {
        private byte[] data;

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
