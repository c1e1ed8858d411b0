/*
 * Logs the session out by posting a ContextualRequest, built from session, user ID and client
 * context, through the logOut call; the reply is typed EmptyMessage.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.EmptyMessage;

public class LogOut extends ApiRequest<EmptyMessage, ContextualRequest> {
    public LogOut(AccountSession session,
                  Long userId,
                  ClientContext context,
                  ResponseListener<EmptyMessage> listener,
                  ErrorListener errorListener) {
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);
    }

    /**
     * The session goes into the body at construction, so the session current at that time is the
     * one sent.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().logOut(getRequestBody()));
    }
}
