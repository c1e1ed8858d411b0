/*
 * Loads rider configuration links as a LinksMessage: the constructor builds a ContextualRequest
 * and attaches a retry policy, and send() posts the body through getRiderConfigurations on the API
 * from ApiManager.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.RetryPolicy;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.LinksMessage;

public class GetRiderConfigurations extends ApiRequest<LinksMessage, ContextualRequest> {

    public GetRiderConfigurations(AccountSession session,
                                  Long userId,
                                  ClientContext context,
                                  ResponseListener<LinksMessage> listener,
                                  ErrorListener errorListener) {
        super(new ContextualRequest(session,
                userId,
                context),
                listener,
                errorListener);


        // Add retry policy.
        setRetryPolicy(RetryPolicy.newBuilder()
                .withInitialDelay(4)
                .withMaxRetries(7)
                .withRetryMultiplier(2).build());
    }

    /**
     * The retry policy, initial delay 4, multiplier 2 and at most 7 retries, is set
     * unconditionally in the constructor, unlike GetAccount where it depends on isRetry.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getRiderConfigurations(getRequestBody()));
    }
}
