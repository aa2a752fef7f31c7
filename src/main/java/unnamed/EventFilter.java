package unnamed;

/**
 * Receives the soft keys (MessageItem) it owns when they are chosen; true when it handled one.
 */
public interface EventFilter {
    boolean accept(MessageItem item);
}
