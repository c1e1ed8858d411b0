/*
 * Holds an immutable pair of boxed coordinates that Jackson builds from JSON and writes back under
 * the keys latitude and longitude. Either value is null when its key is absent, because the fields
 * are Double rather than double.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A latitude/longitude pair with the long key names (Roads API snapped points, the location
 * config's default location), unlike GeoPoint's lat/lng.
 */
public class Coordinate implements Serializable {

    private final Double latitude;
    private final Double longitude;

    @JsonCreator
    public Coordinate(@JsonProperty("latitude") Double latitude,
                      @JsonProperty("longitude") Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The getters carry the same property names the constructor reads, so a serialize and parse
     * round trip keeps the same keys.
     */
    @JsonProperty("latitude")
    public Double getLatitude() {
        return latitude;
    }

    @JsonProperty("longitude")
    public Double getLongitude() {
        return longitude;
    }
}
