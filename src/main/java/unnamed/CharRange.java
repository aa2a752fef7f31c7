/*
 * Describes a run of character codes with a kind, a flag and its character sets.
 */
package unnamed;

public final class CharRange {

    public int start;
    public int length;
    public byte kind;
    public byte flag;
    public CharSet[] items;

    /**
     * Half-open: start 65 with length 26 matches codes 65 to 90, but not 91.
     */
    public final boolean contains(char c) {
        return c >= this.start && c < this.start + this.length;
    }

    public final boolean sameAs(CharRange other) {
        return this.kind == other.kind && this.start == other.start && this.length == other.length && this.flag == other.flag;
    }
}
