/*
 * Response for a single place lookup: a geocoding status under status and one PlaceDetails object
 * under result. Jackson builds it through the annotated constructor and serializes it through the
 * matching getters.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.place.GeocodeStatus;
import via.rider.frontend.place.PlaceDetails;

public class PlaceDetailsMessage extends BaseResponse {
    private GeocodeStatus mStatus;
    /**
     * Holds a single result rather than a list, and is stored without checks, so it can be null
     * whatever the status is.
     */
    private PlaceDetails mResult;

    @JsonCreator
    public PlaceDetailsMessage(@JsonProperty("uuid") String uuid,
                              @JsonProperty("status") GeocodeStatus status,
                              @JsonProperty("result") PlaceDetails result) {
        super(uuid);

        mStatus = status;
        mResult = result;
    }

    @JsonProperty("status")
    public GeocodeStatus getStatus() {
        return mStatus;
    }

    @JsonProperty("result")
    public PlaceDetails getResult() {
        return mResult;
    }
}
