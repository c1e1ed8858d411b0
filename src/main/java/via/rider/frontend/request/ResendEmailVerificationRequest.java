/*
 * Asks the backend to send the email verification message again and delivers an
 * EmailVerificationResponse. The body is a ContextualRequest of session, rider id and client
 * context, so no email address is sent with it.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.EmailVerificationResponse;

public class ResendEmailVerificationRequest extends ApiRequest<EmailVerificationResponse, ContextualRequest> {

    public ResendEmailVerificationRequest(AccountSession accountSession,
                                          Long riderId,
                                          ClientContext clientContext,
                                          ResponseListener<EmailVerificationResponse> responseListener,
                                          ErrorListener errorListener) {
        // The same three-field ContextualRequest is used by PrescheduledTimeslotsRequest; only the
        // endpoint differs.
        super(new ContextualRequest(accountSession, riderId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Each send makes a new resendEmailVerification call; without a retry policy, a transport
        // failure reaches the error listener once.
        send(ApiManager.getInstance().getViaAPI().resendEmailVerification(getRequestBody()));
    }
}
