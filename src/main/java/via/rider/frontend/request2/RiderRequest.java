/*
 * Names a rider by an optional id, together with the session, city and client details held by
 * ContextualRequest. Unlike the ride id in RideIdRequest, this id may be left out.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class RiderRequest extends ContextualRequest {
    /**
     * Boxed and NON_NULL, so a request built with a null id writes no rider_id key at all.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private Long riderId;
    @JsonCreator
    public RiderRequest(@JsonProperty("rider_id") Long riderId,
                        @JsonProperty("whos_asking") AccountSession whos_asking,
                        @JsonProperty("client_details") ClientContext client_details,
                        @JsonProperty("city_id") Long city_id) {
        super(whos_asking, city_id, client_details);
        this.riderId = riderId;
    }

    @JsonProperty("rider_id")
    public Long getRiderId() {
        return riderId;
    }
}
