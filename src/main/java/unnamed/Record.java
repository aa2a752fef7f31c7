/*
 * Plain data holder: a long key, a short kind, a flag and child messages.
 */
package unnamed;

public final class Record {
    public long key;
    public short kind;
    public boolean flagged;
    public Message[] children;
}
