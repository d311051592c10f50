/*
 * Reads the last known location once, in the constructor: GPS first, then the network provider.
 * The getters return that fix's coordinates or 0. Nothing requests updates, so the values are only
 * as recent as the cached fix when the object was built.
 */
package prirario.main.network;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, from GPS or else the network provider; 0 when none is known
 * or location is not allowed.
 */
public class GPSTracker {
    private Location location;

    public GPSTracker(Context context) {
        // getLastKnownLocation throws SecurityException when location permission is missing. It is
        // caught so that both getters fall back to 0 rather than the constructor failing.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            location = null;
        }
    }

    public double getLatitude() {
        // Without a fix both getters return 0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
