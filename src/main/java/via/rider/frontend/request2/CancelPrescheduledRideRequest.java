/*
 * Carries a prescheduled ride id and a cancel_all flag, together with the session, city id and
 * client details handed to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class CancelPrescheduledRideRequest extends ContextualRequest {

    /**
     * Boxed Long; a null id is stored and serialized as is, with no check here.
     */
    private Long mPrescheduledRideId;
    /**
     * Boxed Boolean, so it has three states: true, false, or null when cancel_all is absent from
     * the JSON or passed as null.
     */
    private Boolean mCancelAll;

    @JsonCreator
    public CancelPrescheduledRideRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                                         @JsonProperty("city_id") Long cityId,
                                         @JsonProperty("prescheduled_ride_id") Long prescheduledRideId,
                                         @JsonProperty("cancel_all") Boolean cancelAll,
                                         @JsonProperty("client_details") ClientContext clientDetails) {
        super(accountSession, cityId, clientDetails);
        mPrescheduledRideId = prescheduledRideId;
        mCancelAll = cancelAll;
    }

    @JsonProperty("prescheduled_ride_id")
    public Long getPrescheduledRideId() {
        return mPrescheduledRideId;
    }

    @JsonProperty("cancel_all")
    public Boolean getCancelAll() {
        return mCancelAll;
    }
}
