/*
 * Sends a free-text explanation tied to one ride id, along with the session, city and client
 * details from ContextualRequest. Both values are final and are set once by the constructor that
 * Jackson uses.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class RideExplanationRequest extends ContextualRequest {
    /**
     * Boxed Long, unlike the primitive id in RideIdRequest, so a missing ride_id stays null here.
     */
    private final Long rideId;
    private final String explanation;

    @JsonCreator
    public RideExplanationRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                  @JsonProperty("ride_id") Long rideId,
                                  @JsonProperty("explanation") String explanation,
                                  @JsonProperty("client_details") ClientContext client_details,
                                  @JsonProperty("city_id") Long city_id) {
        super(whos_asking, city_id, client_details);
        this.rideId = rideId;
        this.explanation = explanation;
    }

    @JsonProperty("ride_id")
    public Long getRideId() {
        return rideId;
    }

    @JsonProperty("explanation")
    public String getExplanation() {
        return explanation;
    }
}
