/*
 * Requests configuration values for a list of API keys, returned as a ShareConfigResponse, by
 * posting an ApiKeysRequest through the getConfiguration call.
 */
package via.rider.frontend.request;

import java.util.List;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ApiKeysRequest;
import via.rider.frontend.response.ShareConfigResponse;

public class GetConfiguration extends ApiRequest<ShareConfigResponse, ApiKeysRequest> {
    public GetConfiguration(AccountSession session,
                            Long userId,
                            ClientContext context,
                            List<String> apiKeys,
                            ResponseListener<ShareConfigResponse> listener,
                            ErrorListener errorListener) {
        // ApiKeysRequest takes the context before the user ID, the reverse of this constructor's
        // parameters, so the two must not be swapped when editing this call.
        super(new ApiKeysRequest(session, context, userId, apiKeys),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getConfiguration(getRequestBody()));
    }
}
