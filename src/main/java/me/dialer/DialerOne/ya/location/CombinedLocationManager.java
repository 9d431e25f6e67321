/*
 * Combines LocationManager's GPS and network providers behind one object. Each listener passed to
 * requestLocationUpdates is registered with both providers and recorded in the list, so
 * removeUpdates can unregister all of them at once. At most one GPS status listener is held at a
 * time, and the last known location prefers GPS.
 */
package me.dialer.DialerOne.ya.location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

// Wraps LocationManager so that updates and last known locations come from both the GPS and network providers
public class CombinedLocationManager {
    private final LocationManager mLocationManager;
    /**
     * The list is the caller's own instance, not a copy. removeUpdates empties it, and the caller
     * sees that too.
     */
    private final ArrayList<LocationListener> mLocationListeners;
    private GpsStatus.Listener mGpsStatusListener;

    public CombinedLocationManager(LocationManager locationManager, ArrayList<LocationListener> locationListeners) {
        mLocationManager = locationManager;
        mLocationListeners = locationListeners;
    }

    /**
     * True when at least one of the two providers is on.
     */
    public boolean isProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void removeUpdates() {
        for (LocationListener listener : mLocationListeners) {
            mLocationManager.removeUpdates(listener);
        }
        // Cleared after unregistering, so a second call does nothing for listeners already
        // removed.
        mLocationListeners.clear();
        if (mGpsStatusListener != null) {
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            mGpsStatusListener = null;
        }
    }

    public void requestLocationUpdates(int minTimeMs, int minDistanceM, LocationListener listener) {
        // The same listener receives fixes from both providers, in whatever order they arrive.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceM, listener);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceM, listener);
        mLocationListeners.add(listener);
    }

    public void addGpsStatusListener(GpsStatus.Listener listener) {
        // A new status listener replaces the previous one instead of adding to it.
        if (mGpsStatusListener != null) {
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        }
        mLocationManager.addGpsStatusListener(listener);
        mGpsStatusListener = listener;
    }

    public Location getLastKnownLocation() {
        // A GPS fix wins whatever its age; the network fix is used only when GPS has none.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
