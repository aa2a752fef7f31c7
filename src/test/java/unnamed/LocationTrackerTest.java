/*
 * Checks LocationTracker against positions given through system properties, and LocationInfo's XML
 * for a fix depending on its age. Without a latitude property getInstance throws
 * LocationException; once the properties are set, the tracker's XML follows each new value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

/**
 * Location: LocationTracker starts tracking the stand-in GPS (system properties
 * location.latitude/longitude) and keeps its last fix as the XML the server gets.
 */
public class LocationTrackerTest {

    /**
     * Polls every 50 ms for up to 10 seconds until the XML contains part, and returns the last XML
     * read either way, so a timeout shows up as an assertEquals mismatch with the XML that was
     * there.
     */
    private static String awaitXml(LocationTracker tracker, String part) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000L;
        String xml = tracker.getLocationData().toXml();
        while (xml.indexOf(part) == -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            xml = tracker.getLocationData().toXml();
        }
        return xml;
    }

    @Test
    public void keepsTheLastFixOfTheGps() throws Exception {
        System.clearProperty("location.latitude");
        try {
            LocationTracker.getInstance();
            fail("a device without a position has no provider");
        } catch (LocationException expected) {
        }

        // the GPS reads its position at each report, so the tracker stays running for later tests
        System.setProperty("location.latitude", "32.08");
        System.setProperty("location.longitude", "34.78");
        LocationTracker tracker = LocationTracker.getInstance();
        assertEquals("<Location><Coordinate latitude=\"32.08\" longitude=\"34.78\" provider=\"GPS\"/></Location>",
                awaitXml(tracker, "32.08"));

        // Only the latitude changes here; the longitude 34.78 set before must carry over into the
        // next XML.
        System.setProperty("location.latitude", "31.5");
        assertEquals("<Location><Coordinate latitude=\"31.5\" longitude=\"34.78\" provider=\"GPS\"/></Location>",
                awaitXml(tracker, "31.5"));
    }

    @Test
    public void sendsNoFixOlderThanThreeHours() {
        // A fix one minute inside the three-hour limit is written with its altitude (10.0 from
        // 10f) and provider NETWORK for a cell-id fix; one minute past the limit gives an empty
        // Location element.
        long threeHours = 3L * 60L * 60L * 1000L;
        QualifiedCoordinates where = new QualifiedCoordinates(32.08, 34.78, 10f);
        long now = System.currentTimeMillis();
        assertEquals("<Location><Coordinate latitude=\"32.08\" longitude=\"34.78\" altitude=\"10.0\" provider=\"NETWORK\"/></Location>",
                new LocationInfo(new Location(where, now - threeHours + 60000L, Location.MTE_CELLID)).toXml());
        assertEquals("<Location></Location>",
                new LocationInfo(new Location(where, now - threeHours - 60000L, Location.MTE_CELLID)).toXml());
    }
}
