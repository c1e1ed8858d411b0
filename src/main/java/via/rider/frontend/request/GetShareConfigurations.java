/*
 * Fetches a ShareConfigMessage by posting a BaseOnlyBody, built from session, user ID and client
 * context, through the getShareConfigurations call on the API from ApiManager.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.BaseOnlyBody;
import via.rider.frontend.response.ShareConfigMessage;

public class GetShareConfigurations extends ApiRequest<ShareConfigMessage, BaseOnlyBody> {
    public GetShareConfigurations(AccountSession session,
                                  Long userId,
                                  ClientContext context,
                                  ResponseListener<ShareConfigMessage> listener,
                                  ErrorListener errorListener) {
        // BaseOnlyBody takes the same three values in the same order as ContextualRequest, yet it
        // is a separate type that getShareConfigurations takes.
        super(new BaseOnlyBody(session, userId, context),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getShareConfigurations(getRequestBody()));
    }
}
