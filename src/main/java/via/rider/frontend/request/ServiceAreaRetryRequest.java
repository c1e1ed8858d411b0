/*
 * Service-area lookup that retries transport failures on its own. It builds the
 * ManualSelectionRequest body and, at construction, installs a RetryPolicy, so ApiRequest's
 * failure handler schedules another send() until the policy says to stop.
 */
package via.rider.frontend.request;

import via.rider.frontend.RetryPolicy;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.ManualSelectionRequest;
import via.rider.frontend.response.ServicePolygonsResponse;

public class ServiceAreaRetryRequest extends ServiceAreaRequest {

    public ServiceAreaRetryRequest(AccountSession accountSession,
                                   Long riderId,
                                   ClientContext clientContext,
                                   ResponseListener<ServicePolygonsResponse> responseListener,
                                   ErrorListener errorListener) {
        // ManualSelectionRequest takes clientContext before riderId, the reverse of this
        // constructor's order.
        super(new ManualSelectionRequest(accountSession, clientContext, riderId), responseListener, errorListener);
        // Configured with a retry multiplier of 2, at most 7 retries and an initial delay of 4;
        // setting it in the constructor ensures the first send() is already counted.
        setRetryPolicy(RetryPolicy.newBuilder()
                .withRetryMultiplier(2)
                .withMaxRetries(7)
                .withInitialDelay(4)
                .build());
    }
}
