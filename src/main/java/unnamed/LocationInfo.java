/*
 * Renders a device position as a `<Location>` XML element, or as an empty `<Location></Location>`
 * when no position is known or the stored timestamp is more than three hours old. The data comes
 * from a `Location` object through `setLocation`, which takes its timestamp from the fix, or from
 * a ready-made fragment through `setLocationXml`, which stamps the current time. `toXml` checks
 * expiry first and then prefers the structured location over the fragment. `buildXml` formats the
 * coordinates and names the provider from the location method bits.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

public final class LocationInfo {
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, the age beyond which `toXml` stops reporting a position.
     */
    private long maxAgeMillis = 3L * 60L * 60L * 1000L;

    private Location location = null;
    private String locationXml = null;

    /**
     * With the default 0, `isExpired` is true for any current clock past three hours after the
     * epoch, so a fresh instance renders the empty element.
     */
    private long timestamp = 0L;
    private boolean hasLocation = false;

    public LocationInfo() {
    }

    public LocationInfo(Location newLocation) {
        setLocation(newLocation);
    }

    public void setLocation(Location newLocation) {
        location = newLocation;
        if (location != null) {
            timestamp = location.getTimestamp();
            hasLocation = true;
        } else {
            timestamp = 0L;
            hasLocation = false;
        }
    }

    public void setLocationXml(String newLocationXml) {
        locationXml = newLocationXml;
        // This replaces any timestamp taken from a `Location`, and `hasLocation` stays as it was,
        // so a set location still wins in `toXml` but now expires three hours after this call.
        timestamp = System.currentTimeMillis();
    }

    public String toXml() {
        String ret = null;
        if (!isExpired()) {
            if (hasLocation) {
                ret = buildXml();
            } else if (locationXml != null) {
                ret = "<Location>" + locationXml + "</Location>";
            }
        }
        if (ret == null) {
            /*
             * No location known.
             */
            ret = "<Location></Location>";
        }
        return ret;
    }

    private String buildXml() {
        String ret = "<Location></Location>";
        if (location != null) {
            QualifiedCoordinates qc = location.getQualifiedCoordinates();
            float altitude = qc.getAltitude();
            /*
             * Find the location provider.
             */
            String provider = "OTHER";
            // Bit 1 is tested before bit 8, so a method value with both bits set, e.g. 9, reports
            // GPS.
            if ((location.getLocationMethod() & 1) == 1) {
                provider = "GPS";
            } else if ((location.getLocationMethod() & 8) == 8) {
                provider="NETWORK";
            }
            // A NaN altitude drops the altitude attribute entirely instead of printing "NaN".
            if (!Float.isNaN(altitude)) {
                ret = "<Location>"
                    + "<Coordinate latitude=\"" + qc.getLatitude() + "\" "
                    + "longitude=\"" + qc.getLongitude() + "\" "
                    + "altitude=\"" + qc.getAltitude() + "\" "
                    + "provider=\"" + provider + "\"/>"
                    + "</Location>";
            } else {
                ret = "<Location>"
                    + "<Coordinate latitude=\"" + qc.getLatitude() + "\" "
                    + "longitude=\"" + qc.getLongitude() + "\" "
                    + "provider=\"" + provider + "\"/>"
                    + "</Location>";
            }
        }
        return ret;
    }

    private boolean isExpired() {
        boolean ret = false;
        // Expiry is strict: a timestamp of 1,000,000 stays valid up to a clock of 11,800,000 and
        // expires at 11,800,001.
        if (timestamp + maxAgeMillis < System.currentTimeMillis()) {
            ret = true;
        }
        return ret;
    }
}
/* vim:set ts=4 sw=4: */
