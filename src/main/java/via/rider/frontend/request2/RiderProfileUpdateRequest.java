/*
 * Wraps a ProfileUpdateRequest that holds changes to the rider's profile, together with the
 * session, city and client details from ContextualRequest. Jackson reads and writes it under
 * updated_rider_profile.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.account2.ProfileUpdateRequest;

public class RiderProfileUpdateRequest extends ContextualRequest {
    /**
     * Final and set once by the constructor; the object is held as passed, so its contents are
     * whatever the caller built.
     */
    private final ProfileUpdateRequest riderProfile;

    @JsonCreator
    public RiderProfileUpdateRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                     @JsonProperty("city_id") Long city_id,
                                     @JsonProperty("updated_rider_profile") ProfileUpdateRequest riderProfile,
                                     @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        this.riderProfile = riderProfile;
    }

    @JsonProperty("updated_rider_profile")
    public ProfileUpdateRequest getRiderProfile() {
        return riderProfile;
    }

}
