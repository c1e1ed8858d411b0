/*
 * Filters location updates so subclasses hear only about larger moves. The first non-null fix
 * becomes the reference without a callback, and null fixes are ignored. A later fix triggers
 * onSignificantLocation and becomes the new reference only when its distance from the reference,
 * less its accuracy radius, reaches 50 m, so small jumps keep being measured against the same
 * point.
 */
package via.rider.map;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import via.rider.util.ViaLogger;

public abstract class WalkingLocationListener implements LocationListener {

    private static final ViaLogger log = ViaLogger.forClass(WalkingLocationListener.class);
    private Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        log.debug("Walking map: location updates: onLocationChanged(" + location + ")");
        if (location != null) {
            if (lastLocation == null) {
                lastLocation = location;
            } else {
                if (isSignificantMove(location)) {
                    log.debug("Walking map: update new location = " + location);
                    onSignificantLocation(location);
                    lastLocation = location;
                }
            }
        }
    }

    private boolean isSignificantMove(@NonNull Location current) {
        double distance = SphericalUtil.computeDistanceBetween(toLatLng(current), toLatLng(lastLocation));
        log.debug("Walking map: location updates: distance = " + distance + "; accuracy = " + current.getAccuracy());
        // Subtracting the accuracy means noisy fixes need a larger jump: 70 m with 15 m accuracy
        // gives 55 and fires, while 60 m with 15 m gives 45 and does not.
        return distance - current.getAccuracy() >= 50d; // 50m
    }

    protected LatLng toLatLng(@NonNull Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public abstract void onSignificantLocation(Location location);
}
