package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the client's request bytes: big-endian numbers, flag = one byte, str16/str32 = short/int
 * length (-1 null) + UTF-8, bytes32 = int length (-1 null) + bytes.
 */
public final class In extends DataInputStream {

    public In(byte[] data) {
        super(new ByteArrayInputStream(data));
    }

    public boolean flag() throws IOException {
        return readByte() != 0;
    }

    public byte[] bytes16() throws IOException {
        return sized(readShort());
    }

    public byte[] bytes32() throws IOException {
        return sized(readInt());
    }

    public String str16() throws IOException {
        byte[] b = bytes16();
        return b == null ? null : new String(b, "UTF-8");
    }

    public String str32() throws IOException {
        byte[] b = bytes32();
        return b == null ? null : new String(b, "UTF-8");
    }

    private byte[] sized(int n) throws IOException {
        if (n == -1) {
            return null;
        }
        if (n < 0) {
            throw new IOException("negative length " + n);
        }
        byte[] b = new byte[n];
        readFully(b);
        return b;
    }
}
