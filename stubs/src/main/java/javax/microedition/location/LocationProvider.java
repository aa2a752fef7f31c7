// Device stand-in for JSR-179's GPS (javax.microedition.location), which no registry serves.
// It reports the position given by the system properties location.latitude, location.longitude
// and location.altitude (optional) to its listener, once each interval; without them it has no provider.
package javax.microedition.location;

public class LocationProvider implements Runnable {
    private LocationListener listener;
    private int interval;

    public static LocationProvider getInstance(Object criteria) throws LocationException {
        if (System.getProperty("location.latitude") == null) {
            throw new LocationException("no location provider");
        }
        return new LocationProvider();
    }

    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        boolean start = this.listener == null && listener != null;
        this.listener = listener;
        this.interval = interval > 0 ? interval : 1;
        if (start) {
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void run() {
        while (true) {
            LocationListener target;
            synchronized (this) {
                target = listener;
            }
            if (target == null) {
                return;
            }
            String altitude = System.getProperty("location.altitude");
            QualifiedCoordinates coordinates = new QualifiedCoordinates(
                    Double.parseDouble(System.getProperty("location.latitude")),
                    Double.parseDouble(System.getProperty("location.longitude", "0")),
                    altitude == null ? Float.NaN : Float.parseFloat(altitude));
            target.locationUpdated(this, new Location(coordinates, System.currentTimeMillis(), Location.MTE_SATELLITE));
            try {
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
