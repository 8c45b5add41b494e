/*
 * Stand-in for the phone's SMS service (not the phone network): MicroEmulator opens the "sms"
 * scheme with this class. It keeps the number from the URL and delivers a sent text message by
 * printing "SMS to NUMBER: TEXT" on standard output; like a phone, it refuses an address that is
 * not a phone number (digits, an optional leading + and :port). Only what SmsSender calls does real work.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String number;

    public javax.microedition.io.Connection open(String url) throws IOException {
        number = url.substring(url.indexOf("://") + 3);
        if (!number.matches("\\+?[0-9]+(:[0-9]+)?")) {
            throw new IllegalArgumentException("not a phone number: " + number);
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + number);
    }

    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public int numberOfSegments(Message message) {
        // This is fixed at 1 here, while a MessageConnection counts the segments a long text
        // needs.
        return 1;
    }

    public Message receive() throws IOException {
        // This throws here, whereas the API's receive waits for a message.
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        if (number == null) {
            throw new IOException("connection closed");
        }
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
        number = null;
    }

    private static class Text implements TextMessage {
        private String address;
        private String payload;

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return null;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
