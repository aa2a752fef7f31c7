// Device stand-in for JSR-179 (javax.microedition.location), which no registry serves: only the members the client calls.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
