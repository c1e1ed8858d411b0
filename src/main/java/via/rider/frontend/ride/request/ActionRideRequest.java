/*
 * Ride request body that adds an optional action_id to the properties RideRequest sends. The
 * constructor hands the first five arguments to RideRequest in the same order and keeps only the
 * action id itself. Its fields and constructor match RideActionRequest member for member.
 */
package via.rider.frontend.ride.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class ActionRideRequest extends RideRequest {

    /**
     * Field and getter share the property name and the NON_NULL rule, so action_id is written once
     * and omitted entirely when null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("action_id")
    private String mActionId;

    public ActionRideRequest(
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
    public String getActionId() {
        return mActionId;
    }
}
