/*
 * Fetches the account for a session and user by posting a ContextualRequest through the getAccount
 * call on the API from ApiManager, with an AccountResponse expected back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.RetryPolicy;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.AccountResponse;

public class GetAccount extends ApiRequest<AccountResponse, ContextualRequest> {
    public GetAccount(AccountSession session,
                      Long userId,
                      ClientContext context,
                      boolean isRetry,
                      ResponseListener<AccountResponse> listener,
                      ErrorListener errorListener) {
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);

        // Only when isRetry is true does the request get a policy of initial delay 4, multiplier 2
        // and at most 7 retries; otherwise none is set here and whatever ApiRequest holds by
        // default applies.
        if (isRetry) {
            // Add retry policy.
            setRetryPolicy(RetryPolicy.newBuilder()
                    .withInitialDelay(4)
                    .withMaxRetries(7)
                    .withRetryMultiplier(2)
                    .build());
        }
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getAccount(getRequestBody()));
    }
}
