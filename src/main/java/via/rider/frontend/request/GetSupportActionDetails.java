/*
 * Fetches the details of one support action for a ride, returned as a RideSummaryCardMessage, by
 * posting an ActionRideRequest through getSupportActionDetails on the API from ApiManager.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.ride.request.ActionRideRequest;
import via.rider.frontend.response.RideSummaryCardMessage;

public class GetSupportActionDetails extends ApiRequest<RideSummaryCardMessage, ActionRideRequest> {
    public GetSupportActionDetails(AccountSession session,
                                   Long userId,
                                   ClientContext context,
                                   String actionId,
                                   Long rideId,
                                   String extId,
                                   ResponseListener<RideSummaryCardMessage> listener,
                                   ErrorListener errorListener) {
        // ActionRideRequest takes context before user ID, then action ID, ride ID and external ID;
        // userId and rideId are both Long, so swapping them would compile unnoticed.
        super(new ActionRideRequest(session, context, userId, actionId, rideId, extId),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getSupportActionDetails(getRequestBody()));
    }
}
