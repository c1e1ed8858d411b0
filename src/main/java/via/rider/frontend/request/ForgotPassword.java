/*
 * Starts a forgotten-password flow for an e-mail address; unlike most requests here it carries no
 * account session or user ID, only the e-mail, a back query parameter name, the client context and
 * a reference ID wrapped in a ContactRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContactRequest;
import via.rider.frontend.response.MessageResponse2;

public class ForgotPassword extends ApiRequest<MessageResponse2, ContactRequest> {
    public ForgotPassword(String email,
                          String backQueryParamName,
                          ClientContext context,
                          Long referenceId,
                          ResponseListener<MessageResponse2> listener,
                          ErrorListener errorListener) {
        super(new ContactRequest(email, backQueryParamName, context, referenceId),
              listener,
              errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().forgotPassword(getRequestBody()));
    }
}
