/*
 * An immutable latitude/longitude pair used as the shared point type across these DTOs. It
 * converts to and from the Google Maps LatLng type.
 */
package via.rider.frontend.common.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class GeoPoint implements Serializable {
    private final Double lat;
    private final Double lng;

    @JsonCreator
    public GeoPoint (
            @JsonProperty("lat") Double lat,
            @JsonProperty("lng") Double lng
    ){
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * The primitive latitude and longitude are autoboxed, so a point built this way never holds
     * null.
     */
    public GeoPoint(LatLng gmsLatLng)
    {
        this.lat = gmsLatLng.latitude;
        this.lng = gmsLatLng.longitude;
    }

    @JsonProperty("lat")
    public Double getLat() {
        return lat;
    }

    @JsonProperty("lng")
    public Double getLng() {
        return lng;
    }

    /**
     * Unboxes both fields. A point read from JSON without "lat" or "lng" holds null there, and
     * this call then throws NullPointerException.
     */
    public LatLng getGoogleStyleLatLng()
    {
        return new LatLng(lat,lng);
    }
}
