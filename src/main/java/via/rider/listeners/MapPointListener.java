/*
 * Reports the map coordinate of a point that was selected.
 */
package via.rider.listeners;

import com.google.android.gms.maps.model.LatLng;

public interface MapPointListener
{
    void onPointSelected(LatLng latLng);
}
