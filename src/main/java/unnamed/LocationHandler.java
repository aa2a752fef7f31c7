package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

// JOB: receive location updates from the location provider
// IMPLEMENTS: LocationListener
public final class LocationHandler implements LocationListener {

   // JOB: callback for location updates
   public LocationTracker callback;

   // JOB: create object
   // PARAMS: [IN]  tracker => callback to notify
   // RETURNS: N/A
   public LocationHandler (LocationTracker tracker) {
      super ();
      this.callback = tracker;
   }

   // JOB: pass updated location to the callback
   // PARAMS: [IN]  loc => new location
   // RETURNS: N/A
   public final void locationUpdated (LocationProvider locP, Location loc) {
      // With a null callback, updates are dropped.
      if (callback != null) {
	 this.callback.onLocationUpdate (loc);
      }
   }

   // JOB: handle provider state changes
   // PARAMS: N/A
   // RETURNS: N/A
   public final void providerStateChanged (LocationProvider locP, int state) {

   }
}
