/*
 * Response wrapping a list of Place objects under the JSON key points_of_interest, built by
 * Jackson through the annotated constructor.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.common.listeners.Place;

public class PointsOfInterestMessage extends BaseResponse {

    private List<Place> mPointOfInterests;

    @JsonCreator
    public PointsOfInterestMessage(@JsonProperty("uuid") String uuid,
                                   @JsonProperty("points_of_interest") List<Place> mPointOfInterests) {
        super(uuid);
        // The constructor parameter has the same name as the field, so this. is what makes the
        // assignment reach the field instead of the parameter.
        this.mPointOfInterests = mPointOfInterests;
    }

    @JsonProperty("points_of_interest")
    public List<Place> getPointOfInterests() {
        return mPointOfInterests;
    }
}
