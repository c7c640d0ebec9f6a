/* Stand-in for the Wireless Messaging API (JSR 120): a message that carries bytes. */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
