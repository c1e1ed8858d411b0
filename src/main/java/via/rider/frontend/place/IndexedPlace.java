/*
 * Pairs a Coordinate and place id with an integer index kept from the input. Its JSON keys are
 * camelCase (originalIndex, placeId) rather than snake_case, read by the constructor and written
 * by the getters. All fields are final.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class IndexedPlace implements Serializable {

    private final Coordinate location;
    /**
     * A boxed Integer, so it is null when the key is missing, and unboxing it needs a check first.
     */
    private final Integer originalIndex;
    private final String placeId;

    @JsonCreator
    public IndexedPlace(
            @JsonProperty("location")
            Coordinate location,
            @JsonProperty("originalIndex")
            Integer originalIndex,
            @JsonProperty("placeId")
            String placeId) {
        this.location = location;
        this.originalIndex = originalIndex;
        this.placeId = placeId;
    }

    @JsonProperty("location")
    public Coordinate getLocation() {
        return location;
    }

    @JsonProperty("originalIndex")
    public Integer getOriginalIndex() {
        return originalIndex;
    }

    @JsonProperty("placeId")
    public String getPlaceId() {
        return placeId;
    }
}
