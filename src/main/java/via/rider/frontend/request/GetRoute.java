/*
 * Fetches a route's stops as a RouteStopsMessage for the route ID passed as mTgmRouteId, which the
 * constructor wraps with session, user ID and context in a RouteIdentifierBody before attaching a
 * retry policy.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.RetryPolicy;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.RouteIdentifierBody;
import via.rider.frontend.response.RouteStopsMessage;

public class GetRoute extends ApiRequest<RouteStopsMessage, RouteIdentifierBody> {
    public GetRoute(AccountSession session,
                    Long userId,
                    String mTgmRouteId,
                    ClientContext context,
                    ResponseListener<RouteStopsMessage> listener,
                    ErrorListener errorListener) {
        super(new RouteIdentifierBody(session,
                        userId,
                        mTgmRouteId,
                        context),
                listener,
                errorListener);

        // Add retry policy.
        setRetryPolicy(RetryPolicy.newBuilder()
                .withInitialDelay(3)
                .withRetryMultiplier(2)
                .withMaxRetries(3)
                .build());
    }

    /**
     * The policy here is shorter than the 4, 2, 7 one used by GetRiderConfigurations: initial
     * delay 3, multiplier 2 and at most 3 retries.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getRoute(getRequestBody()));
    }
}
