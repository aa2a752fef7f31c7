package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes what the client's ActionHandler and SizedDataReader read: the mirror of In.
 */
public final class Out extends DataOutputStream {

    private final ByteArrayOutputStream buffer;

    public Out() {
        this(new ByteArrayOutputStream());
    }

    private Out(ByteArrayOutputStream buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    public Out flag(boolean v) throws IOException {
        writeByte(v ? 1 : 0);
        return this;
    }

    public Out bytes32(byte[] b) throws IOException {
        if (b == null) {
            writeInt(-1);
        } else {
            writeInt(b.length);
            write(b);
        }
        return this;
    }

    public Out str16(String s) throws IOException {
        if (s == null) {
            writeShort(-1);
        } else {
            byte[] b = s.getBytes("UTF-8");
            writeShort(b.length);
            write(b);
        }
        return this;
    }

    public Out str32(String s) throws IOException {
        return bytes32(s == null ? null : s.getBytes("UTF-8"));
    }
}
