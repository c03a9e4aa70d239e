/*
 * Stand-in for the phone operator's SMS service, which the game uses to sell its activation. This
 * machine has no operator network: the stand-in takes the place of microemu-jsr-120's "sms://"
 * connection (it comes first on the class path) and refuses every message with an IOException,
 * as an unpaid purchase. Only a test's own call to setDelivering(true) lets messages through; they
 * are then kept in delivered() as "address: text".
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private static boolean delivering;
    private static final Vector DELIVERED = new Vector();
    private String address;

    /** For tests only: true lets the operator deliver the messages sent from now on. */
    public static void setDelivering(boolean deliver) {
        delivering = deliver;
    }

    public static Vector delivered() {
        return DELIVERED;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) throw new IOException("not an sms address: " + name);
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
        return new Text(to);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("the operator delivers no messages here");
    }

    public void send(Message message) throws IOException {
        if (!delivering) throw new IOException("refused by the operator: not paid");
        DELIVERED.addElement(message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the operator delivers no messages here");
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
