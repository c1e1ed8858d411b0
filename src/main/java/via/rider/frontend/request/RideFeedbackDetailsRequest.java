/*
 * Fetches feedback details for a ride and delivers a FeedbackResponse. A RideExplanationRequest
 * body holds the session, numeric ride id, ride UUID string, client context and rider id, built
 * once in the constructor.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RideExplanationRequest;
import via.rider.frontend.response.FeedbackResponse;

public class RideFeedbackDetailsRequest extends ApiRequest<FeedbackResponse, RideExplanationRequest> {

    public RideFeedbackDetailsRequest(AccountSession accountSession,
                                      Long rideId,
                                      String rideUuid,
                                      ClientContext clientContext,
                                      Long riderId,
                                      ResponseListener<FeedbackResponse> responseListener,
                                      ErrorListener errorListener) {
        // The body keeps this constructor's argument order exactly, with riderId last.
        super(new RideExplanationRequest(accountSession, rideId, rideUuid, clientContext, riderId), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Uses getRideFeedbackDetails, a different endpoint from AddRideFeedbackRequest, which
        // submits feedback instead of reading it.
        send(ApiManager.getInstance().getViaAPI().getRideFeedbackDetails(getRequestBody()));
    }
}
