/*
 * Stand-in for the phone's SMS service: MicroEmulator opens "sms://" addresses through this class.
 * There is no network to send on, so every send fails and every purchase the game asks for stays
 * unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        throw new IOException("SMS cannot be sent from the emulator");
    }

    public void close() {
    }
}
