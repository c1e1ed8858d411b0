/*
 * Fetches a SpreadTheLoveResponse through the getEnjoyTheRideScreenStrings call of the API from
 * ApiManager; the constructor builds the ContextualRequest body from session, user ID and client
 * context.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.SpreadTheLoveResponse;

public class GetEnjoyTheRideScreenStrings extends ApiRequest<SpreadTheLoveResponse, ContextualRequest> {
    public GetEnjoyTheRideScreenStrings(AccountSession session,
                                        Long userId,
                                        ClientContext context,
                                        ResponseListener<SpreadTheLoveResponse> listener,
                                        ErrorListener errorListener) {
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);
    }

    /**
     * Uses the same ContextualRequest body shape as GetAccount, GetPopup and LogOut; only the API
     * method called here differs.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getEnjoyTheRideScreenStrings(getRequestBody()));
    }
}
