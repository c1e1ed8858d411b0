/*
 * Wraps the details of one past ride, read from ride_details. The constructor passes uuid to
 * BaseResponse, and the getter writes the value back under the same key.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.payment2.RideDetails;

public class RideHistoryDetailsResponse extends BaseResponse {
    /**
     * Null when ride_details is absent.
     */
    private RideDetails mRideHistoryDetails;

    @JsonCreator
    public RideHistoryDetailsResponse(@JsonProperty("uuid") String uuid,
                                      @JsonProperty("ride_details") RideDetails rideHistoryDetails) {
        super(uuid);
        mRideHistoryDetails = rideHistoryDetails;
    }

    @JsonProperty("ride_details")
    public RideDetails getRideHistoryDetails() {
        return mRideHistoryDetails;
    }
}
