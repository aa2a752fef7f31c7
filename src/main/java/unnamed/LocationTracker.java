package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;

/**
 * Tracks the device's location through JSR-179 from its first use on and keeps the last fix.
 */
public final class LocationTracker {
    private static LocationTracker instance;

    private LocationInfo locationData = new LocationInfo();

    private LocationTracker() {
    }

    /**
     * The first call starts tracking with the provider's default interval, timeout and maximum
     * age. Throws LocationException when the device has no location provider (tried again on the
     * next call), and NoClassDefFoundError on a device without JSR-179.
     */
    public static synchronized LocationTracker getInstance() throws LocationException {
        if (instance == null) {
            LocationTracker tracker = new LocationTracker();
            LocationProvider provider = LocationProvider.getInstance(null);
            provider.setLocationListener(new LocationHandler(tracker), -1, -1, -1);
            instance = tracker;
        }
        return instance;
    }

    /**
     * The last fix; an empty LocationInfo until the first one arrives.
     */
    public synchronized LocationInfo getLocationData() {
        return locationData;
    }

    public synchronized void onLocationUpdate(Location location) {
        locationData = new LocationInfo(location);
    }
}
