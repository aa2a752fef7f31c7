package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads "java.lang.String" and "byte[]" objects from a {@link java.io.InputStream}.
 *
 * "java.lang.String" data format is "byte[]", decoded as UTF-8.
 *
 * "byte[]" data format is an int(4 bytes) sized array or a short(2 bytes) sized array,
 * where a size of -1 stands for null.
 */
public final class SizedDataReader extends DataInputStream {

    // This member variable holds the input stream.
    public InputStream stream;
    
    /** 
     * Creates a new {@link SizedDataReader} and wraps a byte-array.
     * @param  in data array to be wrapped
     * @return wrapper, or null if the array is null
     */
    public static SizedDataReader wrap(byte[] in) {
        // A null array gives null rather than a reader, so callers must check the result before
        // reading.
        SizedDataReader wrapper = null;
        if (in != null) {
            wrapper = new SizedDataReader(new ByteArrayInputStream(in));
        }
        return wrapper;
    }
    
    /**
     * Constructor for class {@link SizedDataReader}.
     * 
     * Stores the input stream and calls the superclass {@link DataInputStream} constructor.
     * @param in input stream
     */
    public SizedDataReader(InputStream in) {
        super(in);
        stream = in;
    }
    
    /**
     * Reads a byte[] from the stream. The byte[] is of int(4 bytes) size.
     * 
     * @return byte[] that was read
     */
    public final byte[] readIntSizedBytes() throws IOException {
        // The size is a big-endian 4-byte int. -1 gives null, 0 gives an empty array, and any
        // other negative size throws EOFException.
        byte[] ret;
        int count;
        // read int-sized count of bytes to be read
        if ((count = readInt()) == -1) {
            ret = null;
        }
        else {
            // read count bytes and store them in an array
            ret = readSizedBytes(count, "failed to read the entire int-data array");
        }
        return ret;
    }
    
    /**
     * Reads a short sized byte[] from the stream.
     * 
     * @return byte[] that was read
     */
    private byte[] readShortSizedBytes() throws IOException {
        byte[] ret;
        int count;
        // readShort is signed, so only sizes 0 to 32767 are read. -1 gives null, and other
        // negative values, including encoded sizes above 32767, throw EOFException.
        if ((count = readShort()) == -1) {
            ret = null;
        } else {
            ret = readSizedBytes(count, "failed to read the entire short-data array");
        }
        return ret;
    }
    
    /**
     * Reads a string from the stream. UTF-8 encoding is assumed for reading the string.
     * 
     * @return string that was read
     */
    public final String readString() throws IOException {
        byte[] arr;
        String ret;
        // A null array gives a null string, and an empty array gives the empty string.
        if ((arr = readIntSizedBytes()) == null) {
            ret = null;
        } else {
            ret = new String(arr, "UTF-8");
        }
        return ret;
    }
    
    /**
     * Reads a short-sized string from the stream. UTF-8 encoding is assumed for reading the string.
     * 
     * @return string that was read
     */
    public final String readShortString() throws IOException {
        byte[] arr;
        String ret;
        if ((arr = readShortSizedBytes()) == null) {
            ret = null;
        } else {
            ret = new String(arr, "UTF-8");
        }
        return ret;
    }
    
    /**
     * Reads a boolean specified as byte from the stream.
     * 
     * @return boolean that was read
     */
    public final boolean readFlag() throws IOException {
        boolean ret = true;
        byte value;
        // Any non-zero byte reads as true, not only 1.
        if ((value = readByte()) == 0) { // a zero byte means false
            ret = false;
        }
        return ret;
    }

    /**
     * Reads and returns an array of the specified size from the stream.
     * Throws an EOFException when the stream ends before the array is filled.
     * @param count number of bytes to be read
     * @param failMessage message in exception when read fails
     * @return byte[] that was read
     */
    private byte[] readSizedBytes(int count, String failMessage) throws IOException, EOFException {
        int bytesRead;
        byte[] ret = null;
        int offset;
        
        // If count is negative, throw an EOFException.
        if (count < 0) {
            throw new EOFException("Error in reading negative size array");
        }
        
        try {
            // Allocate the byte[], at most 1MB at first; it grows as the data arrives.
            ret = new byte[count < 1024*1024 ? count : 1024*1024];
            offset = 0;
        } catch (OutOfMemoryError e) {
            // Handle OutOfMemoryError, throw an IOException with a specific message.
            if (count > 1024*1024) {
                throw new IOException(
                    "Illogical server data! OutOfMemoryError happend " +
                    "because the alloc size was - " + count + " bytes!"
                );
            } else {
                // OutOfMemoryError trying to allocate the byte[]
                throw new OutOfMemoryError("Trying to allocate byte[" + count + "] while reading data array");
            }
        }
        
        // Loop until offset is less than count
        while (offset < count) {
            // Grow the byte[] once it is full and more data is expected.
            if (offset == ret.length) {
                // Doubles until the next doubling would pass count, then jumps straight to count,
                // so the final array is exactly count long. For count = 3 MB: 1 MB, 2 MB, then 3
                // MB.
                byte[] grown = new byte[count - ret.length < ret.length ? count : ret.length * 2];
                // Only the filled prefix is copied; offset equals the old length here.
                System.arraycopy(ret, 0, grown, 0, offset);
                ret = grown;
            }
            // Read from the stream to the byte[].
            if ((bytesRead = read(ret, offset, ret.length - offset)) == -1) {
                // If read returns -1, throw an EOFException with the specified message.
                throw new EOFException(failMessage);
            }
            // Increment offset by the amount read.
            offset += bytesRead;
        }
        
        // Return the byte[].
        return ret;
    }
}
