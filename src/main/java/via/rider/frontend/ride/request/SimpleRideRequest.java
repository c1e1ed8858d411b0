/*
 * RideRequest with no extra properties, given its own @JsonCreator constructor. That constructor
 * forwards all five values in the same order, so the class serializes with the same properties as
 * RideRequest.
 */
package via.rider.frontend.ride.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class SimpleRideRequest extends RideRequest {

    @JsonCreator
    public SimpleRideRequest(@JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("client_details") ClientContext clientContextRequestor,
            @JsonProperty("city_id") Long cityId,
            @JsonProperty("api_version") String apiVersion,
            @JsonProperty("ride_id") Long rideId) {
        super(whosAsking, clientContextRequestor, cityId, apiVersion, rideId);
    }
}
