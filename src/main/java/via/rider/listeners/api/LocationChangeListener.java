/*
 * Reports a change of location along with its weighted location. The weighted location is marked
 * non-null, while the old and new coordinates may be null.
 */
package via.rider.listeners.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import via.rider.model.WeightedLocation;

public interface LocationChangeListener
{
    void onLocationChanged(@NonNull WeightedLocation weightedLocation, @Nullable LatLng oldLocation, @Nullable LatLng newLocation);
}
