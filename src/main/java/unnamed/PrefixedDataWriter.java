package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes "java.lang.String" and "byte[]" objects to an {@link java.io.OutputStream}, in the
 * encodings that {@link SizedDataReader} reads back.
 *
 * "java.lang.String" data format is "byte[]", encoded as UTF-8.
 *
 * "byte[]" data format is an int(4 bytes) sized array or a short(2 bytes) sized array,
 * where a size of -1 stands for null.
 */
public final class PrefixedDataWriter extends DataOutputStream {

    /**
     * Constructor for class {@link PrefixedDataWriter}.
     * @param out output stream
     */
    public PrefixedDataWriter(OutputStream out) {
        super(out);
    }

    /**
     * Writes a byte[] with an int(4 bytes) size; null is written as size -1.
     * Read back by {@link SizedDataReader#readIntSizedBytes()}.
     */
    public final void writeIntSizedBytes(byte[] data) throws IOException {
        if (data == null) {
            writeInt(-1);
        } else {
            writeInt(data.length);
            write(data, 0, data.length);
        }
    }

    /**
     * Writes a byte[] with a short(2 bytes) size; null is written as size -1.
     */
    public final void writeShortBytes(byte[] data) throws IOException {
        if (data == null) {
            writeShort(-1);
        } else {
            writeShort(data.length);
            write(data, 0, data.length);
        }
    }

    /**
     * Writes a string as UTF-8 bytes with an int size. Read back by
     * {@link SizedDataReader#readString()}.
     */
    public final void writeString(String s) throws IOException {
        writeIntSizedBytes(s == null ? null : s.getBytes("UTF-8"));
    }

    /**
     * Writes a string as UTF-8 bytes with a short size. Read back by
     * {@link SizedDataReader#readShortString()}.
     */
    public final void writeShortString(String s) throws IOException {
        writeShortBytes(s == null ? null : s.getBytes("UTF-8"));
    }

    /**
     * Writes a boolean as one byte, 1 or 0. Read back by {@link SizedDataReader#readFlag()}.
     */
    public final void writeFlag(boolean value) throws IOException {
        writeByte(value ? 1 : 0);
    }
}
