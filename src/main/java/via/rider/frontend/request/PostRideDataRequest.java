/*
 * Fetches the post-ride data used for feedback and tipping and delivers it as
 * FeedbackAndTippingParams. The constructor builds a RideRequest body (the request2 type, not the
 * dto class of the same name used by ProposalsRequest). send() passes the getPostRideData call to
 * ApiRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RideRequest;
import via.rider.frontend.response.FeedbackAndTippingParams;

public class PostRideDataRequest extends ApiRequest<FeedbackAndTippingParams, RideRequest> {

    public PostRideDataRequest(AccountSession accountSession,
                               Long rideId,
                               ClientContext clientContext,
                               Long riderId,
                               ResponseListener<FeedbackAndTippingParams> responseListener,
                               ErrorListener errorListener) {
        // RideRequest takes riderId before rideId, the reverse of this constructor. Swapping
        // them compiles silently because both are Long.
        super(new RideRequest(accountSession, riderId, rideId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // The body is reused unchanged on every send, so a retry sends the same rider and ride
        // ids.
        send(ApiManager.getInstance().getViaAPI().getPostRideData(getRequestBody()));
    }
}
