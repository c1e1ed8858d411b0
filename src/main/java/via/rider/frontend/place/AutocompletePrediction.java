/*
 * Pairs a display description with a place id. Jackson reads both from the description and
 * place_id keys, and the getters write them back under the same names.
 */
package via.rider.frontend.place;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AutocompletePrediction {

    private String mDescription;
    private String mPlaceId;

    @JsonCreator
    public AutocompletePrediction(@JsonProperty("description") String description,
                                  @JsonProperty("place_id") String placeId) {
        mDescription = description;
        mPlaceId = placeId;
    }

    @JsonProperty("place_id")
    public String getPlaceId() {
        return mPlaceId;
    }

    @JsonProperty("description")
    public String getDescription() {
        return mDescription;
    }
}
