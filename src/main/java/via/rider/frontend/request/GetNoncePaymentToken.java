/*
 * Obtains a ClientTokenMessage through the getNoncePaymentToken call, posting a ClientOnlyBody
 * built from session, user ID and client context.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ClientOnlyBody;
import via.rider.frontend.response.ClientTokenMessage;

public class GetNoncePaymentToken extends ApiRequest<ClientTokenMessage, ClientOnlyBody> {
    public GetNoncePaymentToken(AccountSession session,
                                Long userId,
                                ClientContext context,
                                ResponseListener<ClientTokenMessage> listener,
                                ErrorListener errorListener) {
        // ClientOnlyBody takes the same three values in the same order as ContextualRequest
        // elsewhere, but is a distinct body type tied to this call.
        super(new ClientOnlyBody(session, userId, context),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getNoncePaymentToken(getRequestBody()));
    }
}
