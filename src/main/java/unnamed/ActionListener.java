/*
 * Callback for objects notified of a byte-coded event, as AdLink is.
 */
package unnamed;

public interface ActionListener {

    void handleAction(byte event);
}
