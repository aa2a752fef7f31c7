package unnamed;

public final class LongPair {
    public long major;
    public long minor;

    public LongPair() {
    }

    public LongPair(long major, long minor) {
        this.major = major;
        this.minor = minor;
    }

    public final void set(long major, long minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Hashes the formatKey string, so (3, 7) hashes like "3.7".
     */
    public final int hashCode() {
        return Stage.formatKey(major, minor).hashCode();
    }

    /**
     * Equal when both values are, in step with hashCode, so equal pairs find the same table entry.
     */
    public final boolean equals(Object other) {
        return other instanceof LongPair && ((LongPair) other).major == major && ((LongPair) other).minor == minor;
    }
}
