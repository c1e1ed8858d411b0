/*
 * Refers to one ride by id, along with the session, city and client details.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class RideIdRequest extends ContextualRequest {
    /**
     * A primitive long, so it can never be null; if the ride_id key is absent, Jackson's default
     * handling of primitives gives 0.
     */
    private long mRideId;

    @JsonCreator
    public RideIdRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                         @JsonProperty("client_details") ClientContext client_details,
                         @JsonProperty("ride_id") long rideId,
                         @JsonProperty("city_id") Long city_id) {
        super(whos_asking, city_id, client_details);
        this.mRideId = rideId;
    }

    @JsonProperty("ride_id")
    public long getRideId() {
        return mRideId;
    }
}
