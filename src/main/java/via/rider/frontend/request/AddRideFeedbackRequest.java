/*
 * Submits a rider's feedback for a ride and reports the FeedbackResponse2 result, or an APIError,
 * through the listeners. The body is a FeedbackRequest built once in the constructor. Each send()
 * obtains a new addRideFeedback call for it and passes that call to ApiRequest, which queues it
 * and dispatches the outcome.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideFeedback;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.FeedbackRequest;
import via.rider.frontend.response.FeedbackResponse2;

public class AddRideFeedbackRequest extends ApiRequest<FeedbackResponse2, FeedbackRequest> {

    public AddRideFeedbackRequest(AccountSession accountSession,
                                  Long riderId,
                                  RideFeedback rideFeedback,
                                  ClientContext clientContext,
                                  ResponseListener<FeedbackResponse2> responseListener,
                                  ErrorListener errorListener) {
        // The arguments go to FeedbackRequest in the same order this constructor receives them,
        // with riderId ahead of the feedback object.
        super(new FeedbackRequest(accountSession, riderId, rideFeedback, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().addRideFeedback(getRequestBody()));
    }
}
