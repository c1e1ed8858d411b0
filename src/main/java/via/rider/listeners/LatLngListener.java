/*
 * Delivers a map coordinate, which may be null.
 */
package via.rider.listeners;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngListener
{
    void onLocation(@Nullable LatLng latLng);
}
