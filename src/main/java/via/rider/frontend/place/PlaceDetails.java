/*
 * Holds a resolved place's Geometry, name and place id, set once through the Jackson constructor
 * and kept in final fields. The getters write back the same keys, geometry, name and place_id, so
 * a serialized instance can be read again by the constructor.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PlaceDetails implements Serializable {
    private final Geometry geometry;
    private final String name;
    private final String placeId;

    @JsonCreator
    public PlaceDetails(@JsonProperty("geometry") Geometry geometry,
                        @JsonProperty("name") String name,
                        @JsonProperty("place_id") String placeId) {
        this.geometry = geometry;
        this.name = name;
        this.placeId = placeId;
    }

    @JsonProperty("geometry")
    public Geometry getGeometry() {
        return geometry;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("place_id")
    public String getPlaceId() {
        return placeId;
    }
}
