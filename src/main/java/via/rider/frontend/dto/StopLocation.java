/*
 * Stop location wrapping one GeoPoint, read from and written to the latlng JSON key.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.common.listeners.GeoPoint;

public class StopLocation {

    private GeoPoint mLatLng;

    public StopLocation(@JsonProperty("latlng") GeoPoint latlng) {
        mLatLng = latlng;
    }

    @JsonProperty("latlng")
    public GeoPoint getLatLng() {
        return mLatLng;
    }

}
