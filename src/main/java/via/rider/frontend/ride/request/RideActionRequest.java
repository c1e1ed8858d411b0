/*
 * Ride request body carrying an optional action_id on top of the RideRequest properties. The first
 * five constructor arguments go to RideRequest unchanged, and only the action id is stored here.
 * It has the same shape as ActionRideRequest.
 */
package via.rider.frontend.ride.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class RideActionRequest extends RideRequest {

    /**
     * The field and the getter are both mapped to action_id with the same NON_NULL rule, so a null
     * action id produces no action_id property at all.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("action_id")
    private String mActionId;

    public RideActionRequest(
            @JsonProperty("whos_asking") AccountSession accountSession,
            @JsonProperty("client_details") ClientContext pContext,
            @JsonProperty("city_id") Long pCityId,
            @JsonProperty("api_version") String pApiVersion,
            @JsonProperty("ride_id") Long pRideId,
            @JsonProperty("action_id") String actionId) {

        super(accountSession, pContext, pCityId, pApiVersion, pRideId);

        mActionId = actionId;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("action_id")
    public String getActionId(){
        return mActionId;
    }
}
