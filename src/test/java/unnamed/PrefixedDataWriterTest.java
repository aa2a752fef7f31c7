package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Every encoding of PrefixedDataWriter is read back by the matching SizedDataReader method.
 */
public class PrefixedDataWriterTest {

    private interface Body {
        void write(PrefixedDataWriter w) throws IOException;
    }

    private static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrefixedDataWriter w = new PrefixedDataWriter(out);
        body.write(w);
        w.flush();
        return out.toByteArray();
    }

    @Test
    public void encodingsAreReadBackBySizedDataReader() throws IOException {
        final byte[] big = new byte[3 * 1024 * 1024 + 5]; // past the reader's 1 MB first block
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31);
        }
        final StringBuffer longest = new StringBuffer();
        for (int i = 0; i < 32767; i++) {
            longest.append((char) ('a' + i % 26));
        }
        // Hebrew, a NUL and a character outside the BMP: real UTF-8, not writeUTF's modified form.
        final String text = "\u05D5x\u0000\uD83D\uDE00";

        byte[] data = bytes(new Body() {
            public void write(PrefixedDataWriter w) throws IOException {
                w.writeIntSizedBytes(null);
                w.writeIntSizedBytes(new byte[0]);
                w.writeIntSizedBytes(new byte[] { 1, -2, 3 });
                w.writeIntSizedBytes(big);
                w.writeString(null);
                w.writeString("");
                w.writeString(text);
                w.writeShortString(null);
                w.writeShortString("");
                w.writeShortString(text);
                w.writeShortString(longest.toString());
                w.writeShortBytes("abc".getBytes("UTF-8"));
                w.writeFlag(true);
                w.writeFlag(false);
                w.writeLong(-1L);
            }
        });

        SizedDataReader r = SizedDataReader.wrap(data);
        assertNull(r.readIntSizedBytes());
        assertArrayEquals(new byte[0], r.readIntSizedBytes());
        assertArrayEquals(new byte[] { 1, -2, 3 }, r.readIntSizedBytes());
        assertArrayEquals(big, r.readIntSizedBytes());
        assertNull(r.readString());
        assertEquals("", r.readString());
        assertEquals(text, r.readString());
        assertNull(r.readShortString());
        assertEquals("", r.readShortString());
        assertEquals(text, r.readShortString());
        assertEquals(longest.toString(), r.readShortString());
        assertEquals("abc", r.readShortString());
        assertTrue(r.readFlag());
        assertFalse(r.readFlag());
        assertEquals(-1L, r.readLong());
        assertEquals(-1, r.read());

        // The exact bytes: big-endian sizes, -1 for null, UTF-8 (4 bytes for U+1F600, 0x00 for NUL).
        assertArrayEquals(new byte[] { -1, -1, -1, -1, 0, 0, 0, 0 }, bytes(new Body() {
            public void write(PrefixedDataWriter w) throws IOException {
                w.writeString(null);
                w.writeString("");
            }
        }));
        assertArrayEquals(new byte[] { -1, -1, 0, 2, 0, 0x41, 1, 0 }, bytes(new Body() {
            public void write(PrefixedDataWriter w) throws IOException {
                w.writeShortString(null);
                w.writeShortString("\u0000A");
                w.writeFlag(true);
                w.writeFlag(false);
            }
        }));
        assertArrayEquals(new byte[] { 0, 0, 0, 4, (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80 },
                bytes(new Body() {
                    public void write(PrefixedDataWriter w) throws IOException {
                        w.writeString("\uD83D\uDE00");
                    }
                }));
    }
}
