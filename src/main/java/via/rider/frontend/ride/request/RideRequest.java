/*
 * Base request body for ride calls. Identity, city and client details go to ContextualRequest, and
 * this class adds api_version and an optional ride_id. Subclasses add further properties, and
 * Jackson can also build it from JSON through the annotated constructor.
 */
package via.rider.frontend.ride.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;

public class RideRequest extends ContextualRequest {

    /**
     * Written through its getter even when null, unlike ride_id, which is omitted when null.
     */
    private String mApiVersion;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("ride_id")
    private Long mRideId;

    @JsonCreator
    public RideRequest(
            @JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("client_details") ClientContext clientContextock,
            @JsonProperty("city_id") Long cityId, @JsonProperty("api_version") String apiVersion,
            @JsonProperty("ride_id") Long rideId) {

        // The superclass takes city before client context, the reverse of this constructor's
        // parameter order, so the arguments are swapped here.
        super(whosAsking, cityId, clientContextock);
        mApiVersion = apiVersion;
        mRideId = rideId;
    }

    @JsonProperty("api_version")
    public String getApiVersion() {
        return mApiVersion;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("ride_id")
    public Long getRideId() {
        return mRideId;
    }
}
