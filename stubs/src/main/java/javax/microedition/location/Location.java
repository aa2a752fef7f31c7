// Device stand-in for JSR-179 (javax.microedition.location), which no registry serves: only the members the client calls.
package javax.microedition.location;

public class Location {
    public static final int MTE_SATELLITE = 1;
    public static final int MTE_CELLID = 8;

    private final QualifiedCoordinates coordinates;
    private final long timestamp;
    private final int method;

    public Location(QualifiedCoordinates coordinates, long timestamp, int method) {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
        this.method = method;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLocationMethod() {
        return method;
    }
}
