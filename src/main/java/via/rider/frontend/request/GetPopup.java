/*
 * Fetches a PopupMessage for the user by posting a ContextualRequest, built from session, user ID
 * and client context, through the getPopup call on the API from ApiManager.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.PopupMessage;

public class GetPopup extends ApiRequest<PopupMessage, ContextualRequest> {
    public GetPopup(AccountSession session,
                    Long userId,
                    ClientContext context,
                    ResponseListener<PopupMessage> listener,
                    ErrorListener errorListener) {
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);
    }

    /**
     * Each call to send() builds a new API call from the same stored body.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getPopup(getRequestBody()));
    }
}
