/*
 * Chooses one location from a GPS last-known fix and a second fix, which is either the network
 * provider's last-known fix or one the caller supplies. LocationChooser makes the choice, and it
 * can be swapped in through the first constructor.
 */
package me.dialer.DialerOne.ya.location;

import android.location.Location;
import android.location.LocationManager;

public class LocationControl {
    private final LocationManager mLocationManager;
    private final LocationChooser mLocationChooser;

    public LocationControl(LocationManager locationManager, LocationChooser locationChooser) {
        mLocationManager = locationManager;
        mLocationChooser = locationChooser;
    }

    public LocationControl(LocationManager locationManager) {
        mLocationManager = locationManager;
        mLocationChooser = new LocationChooser();
    }

    /**
     * The GPS fix is compared against the network provider's last-known fix.
     */
    public Location getLocation() {
        return mLocationChooser.choose(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                                       mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

    }

    /**
     * The caller's fix takes the place of the network fix.
     */
    public Location getLocation(Location gsmLocation) {
        return mLocationChooser.choose(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                                       gsmLocation);
    }

    public static class LocationChooser {
        // Prefers the second location only when it is newer and either at least as accurate
        // or far enough away that the two accuracy circles don't overlap
        public Location choose(Location gpsLocation, Location gsmLocation) {
        // With no GPS fix the second fix is returned as is, so the result is null when both are
        // null.
        if (gpsLocation != null) {
            if (gsmLocation == null) {
                return gpsLocation;
            }
            // GPS accurate to 20 m, a newer network fix accurate to 500 m, 600 m apart: 600 is at
            // least 520, so the network fix is chosen. At 300 m apart, with the network fix less
            // accurate, GPS is kept.
            if (((gsmLocation.getTime() > gpsLocation.getTime()) && (
                    (gsmLocation.getAccuracy() <= gpsLocation.getAccuracy()) || 
                    (gpsLocation.distanceTo(gsmLocation) >= gpsLocation.getAccuracy() + gsmLocation.getAccuracy())))) {
                return gsmLocation;
            }
            return gpsLocation;
        }
        return gsmLocation;
    }
    }
}
