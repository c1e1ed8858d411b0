package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.listener.ErrorListener;
import via.rider.frontend.listener.ResponseListener;
import via.rider.frontend.request.body.RideDataRequest;
import via.rider.frontend.response.FeedbackAndTippingParams;

/**
 * Loads the feedback and tipping parameters shown after a ride ends.
 */
public class PostRideDataRequest extends ApiRequest<FeedbackAndTippingParams, RideDataRequest> {

    public PostRideDataRequest(AccountSession accountSession,
                               Long rideId,
                               ClientContext clientContext,
                               Long riderId,
                               ResponseListener<FeedbackAndTippingParams> responseListener,
                               ErrorListener errorListener) {
        // RideDataRequest takes riderId before rideId, the reverse of this constructor. Swapping
        // them compiles silently because both are Long.
        super(new RideDataRequest(accountSession, riderId, rideId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Called again by retries, so it must build a fresh Call every time.
        send(ApiManager.getInstance().getViaAPI().getPostRideData(getRequestBody()));
    }
}
