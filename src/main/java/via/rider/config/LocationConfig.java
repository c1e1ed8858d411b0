/*
 * Map location defaults: a starting coordinate, a polygon border width and the service country,
 * each read from its snake_case key. The nested Country is built with its JSON constructor, so its
 * flag resource id stays 0 until it is set elsewhere. A missing width key reads as 0.0 rather than
 * null.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.place.Coordinate;

public class LocationConfig implements Serializable {

    private final Coordinate defaultLocation;
    private final float polygonBorderWidth;
    private final Country country;

    @JsonCreator
    public LocationConfig(@JsonProperty("default_location") Coordinate defaultLocation,
                          @JsonProperty("polygon_border_width") float polygonBorderWidth,
                          @JsonProperty("country") Country country) {
        this.defaultLocation = defaultLocation;
        this.polygonBorderWidth = polygonBorderWidth;
        this.country = country;
    }

    @JsonProperty("default_location")
    public Coordinate getDefaultLocation() {
        return defaultLocation;
    }

    @JsonProperty("polygon_border_width")
    public float getPolygonBorderWidth() {
        return polygonBorderWidth;
    }

    @JsonProperty("country")
    public Country getCountry() {
        return country;
    }
}
