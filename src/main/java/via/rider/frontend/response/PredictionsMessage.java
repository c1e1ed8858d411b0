/*
 * Response carrying autocomplete predictions together with a geocoding status. Jackson reads
 * status and predictions through the annotated constructor, and the getters write them back under
 * the same keys.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.place.AutocompletePrediction;
import via.rider.frontend.place.GeocodeStatus;

public class PredictionsMessage extends BaseResponse {
    private GeocodeStatus mStatus;
    /**
     * Holds AutocompletePrediction items; its getter is named getGeocodedAddressList, but the
     * annotation serializes it under predictions.
     */
    private List<AutocompletePrediction> mGeocodedAddresses;

    @JsonCreator
    public PredictionsMessage(@JsonProperty("uuid") String uuid,
                                @JsonProperty("status") GeocodeStatus status,
                                @JsonProperty("predictions") List<AutocompletePrediction> geocodedAddressList) {
        super(uuid);

        mStatus = status;
        mGeocodedAddresses = geocodedAddressList;
    }

    @JsonProperty("status")
    public GeocodeStatus getStatus() {
        return mStatus;
    }

    @JsonProperty("predictions")
    public List<AutocompletePrediction> getGeocodedAddressList() {
        return mGeocodedAddresses;
    }
}
