// Stand-in for MicroEmulator's SMS radio (org.microemu.cldc.sms.Connection, microemu-jsr-120),
// whose open() returns no connection, so Connector.open("sms://...") fails. It shadows that class
// from the stubs jar, which comes first on the emulator's launch classpath; MicroEmulator opens a
// protocol p through org.microemu.cldc.p.Connection. Sent text messages are appended, one line
// each (time, address, text with \, tab and line breaks escaped), to the file named by the system
// property sms.outbox (default sms-outbox.txt in the working directory), where a test or a user
// reads them. Nothing is ever received.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String url;
    private boolean closed;

    /** url is sms://[number][:port]; the number is where newMessage addresses its messages. */
    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type) {
        String host = url.substring("sms://".length());
        return newMessage(type, host.startsWith(":") ? null : url);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        Text message = new Text();
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        int length = text == null ? 0 : text.length();
        return length <= 160 ? 1 : (length + 152) / 153;
    }

    public Message receive() throws IOException {
        throw new IOException("the stand-in radio receives nothing");
    }

    /** The address must be sms://<number>, the number an optional + and digits. */
    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (message == null) {
            throw new NullPointerException("message");
        }
        String address = message.getAddress();
        if (address == null || !address.startsWith("sms://") || !address.substring(6).matches("\\+?[0-9]+(:[0-9]+)?")) {
            throw new IllegalArgumentException("address " + address);
        }
        String text = ((TextMessage) message).getPayloadText();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = time.format(new Date()) + "\t" + address + "\t" + escape(text == null ? "" : text) + "\n";
        synchronized (Connection.class) {
            Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
            try {
                out.write(line);
            } finally {
                out.close();
            }
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the stand-in radio receives nothing");
    }

    public void close() throws IOException {
        closed = true;
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
