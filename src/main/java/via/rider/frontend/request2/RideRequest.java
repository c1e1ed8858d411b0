/*
 * Identifies one ride by a primitive long id, sent with the session, city id and client details
 * handed to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

/**
 * Encapsulate a rider object with a ride Id
 *
 */
public class RideRequest extends ContextualRequest {

    /**
     * Primitive, so ride_id is always written, 0 if the caller passed 0; it can't be omitted or
     * null.
     */
    private long mRideId;

    @JsonCreator
    public RideRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                       @JsonProperty("ride_id") long rideId,
                       @JsonProperty("city_id") Long cityId,
                       @JsonProperty("client_details") ClientContext clientContext) {
        super(accountSession, cityId, clientContext);
        mRideId = rideId;
    }

    @JsonProperty("ride_id")
    public long getRideId() {
        return mRideId;
    }
}
