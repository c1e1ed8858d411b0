/*
 * Route point pairing a GeoPoint with a stop point id, read from the latlng and stop_point_id JSON
 * keys.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.util.GeoUtils;

public class RoutePoint {
    private GeoPoint mLatLng;
    private int mStopPointId;

    @JsonCreator
    public RoutePoint(@JsonProperty("latlng") GeoPoint latlng,
                      @JsonProperty("stop_point_id") int stopPointId) {
        mLatLng = latlng;
        mStopPointId = stopPointId;
    }

    public int getStopPointId() {
        return mStopPointId;
    }

    @JsonProperty("latlng")
    public GeoPoint getLatLng() {
        return mLatLng;
    }

    @JsonIgnore
    public LatLng getGoogleLatLng() {
        return GeoUtils.toLatLng(mLatLng);
    }

    /**
     * Prints the converted LatLng rather than the raw GeoPoint, so each call runs the same
     * conversion as getGoogleLatLng.
     */
    @Override
    public String toString() {
        return "RoutePoint{" + "mStopPointId=" + mStopPointId +
                ", mLatLng=" + getGoogleLatLng() +
                '}';
    }

}
