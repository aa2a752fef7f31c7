// Device stand-in for JSR-179 (javax.microedition.location), which no registry serves: only the members the client calls.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
