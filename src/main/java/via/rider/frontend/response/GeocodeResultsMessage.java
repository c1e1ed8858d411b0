/*
 * Response holding a geocoding status and a list of geocode results under the JSON keys status and
 * results. Jackson builds it through the annotated constructor, and the getters write the same
 * keys back out.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.place.GeocodeResult;
import via.rider.frontend.place.GeocodeStatus;

public class GeocodeResultsMessage extends BaseResponse {

    /**
     * Kept apart from the result list and never compared with it here, so an empty or null list
     * can arrive with any status.
     */
    private GeocodeStatus mStatus;
    private List<GeocodeResult> mGeocodedAddresses;

    @JsonCreator
    public GeocodeResultsMessage(@JsonProperty("uuid") String uuid,
                              @JsonProperty("status") GeocodeStatus status,
                              @JsonProperty("results") List<GeocodeResult> geocodedAddressList) {
        super(uuid);

        mStatus = status;
        mGeocodedAddresses = geocodedAddressList;
    }

    @JsonProperty("status")
    public GeocodeStatus getStatus() {
        return mStatus;
    }

    @JsonProperty("results")
    public List<GeocodeResult> getGeocodedAddressList() {
        return mGeocodedAddresses;
    }
}
