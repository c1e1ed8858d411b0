/*
 * Checks an email address for use with a persona and delivers an Ack. The EmailRequest body holds
 * session, email, rider id and client context in this constructor's order, and send() hands the
 * validateEmailForPersonaRequest call to ApiRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.EmailRequest;
import via.rider.frontend.response.Ack;

public class ValidateEmailForPersonaRequest extends ApiRequest<Ack, EmailRequest> {

    public ValidateEmailForPersonaRequest(AccountSession accountSession,
                                          String email,
                                          Long riderId,
                                          ClientContext clientContext,
                                          ResponseListener<Ack> responseListener,
                                          ErrorListener errorListener) {
        // The email string goes into the body as given.
        super(new EmailRequest(accountSession, email, riderId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Success delivers the Ack to the response listener; a non-2xx reply comes back as an
        // APIError through the error listener.
        send(ApiManager.getInstance().getViaAPI().validateEmailForPersonaRequest(getRequestBody()));
    }
}
