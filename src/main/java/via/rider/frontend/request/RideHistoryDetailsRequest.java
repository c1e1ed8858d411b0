/*
 * Fetches the details of one past ride and delivers a RideHistoryDetailsResponse. It builds a
 * RideIdRequest from session, client context, ride id and user id, and send() passes the
 * getRideHistoryDetails call for it to ApiRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RideIdRequest;
import via.rider.frontend.response.RideHistoryDetailsResponse;

public class RideHistoryDetailsRequest extends ApiRequest<RideHistoryDetailsResponse, RideIdRequest> {

    public RideHistoryDetailsRequest(AccountSession accountSession,
                                     Long rideId,
                                     Long userId,
                                     ClientContext clientContext,
                                     ResponseListener<RideHistoryDetailsResponse> responseListener,
                                     ErrorListener errorListener) {
        // RideIdRequest takes clientContext second, ahead of the ids, while this constructor takes
        // it after userId; rideId and userId are both Long.
        super(new RideIdRequest(accountSession, clientContext, rideId, userId), responseListener, errorListener);
    }

    @Override
    public void send() {
        // The stored body is reused on every send.
        send(ApiManager.getInstance().getViaAPI().getRideHistoryDetails(getRequestBody()));
    }
}
