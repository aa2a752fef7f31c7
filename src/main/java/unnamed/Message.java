package unnamed;

/**
 * One child of an action Record, as RequestBuilder.buildDoActionsRequest writes it: id, type,
 * value, then data raw with no length prefix.
 */
public final class Message {
    public short id;
    public short type;
    public long value;
    public byte[] data;
}
