/*
 * Fetches rider settings for the payment method types the client supports: the constructor wraps
 * session, user, context and the type list in a SupportedPaymentMethodsRequest and attaches a
 * retry policy, and send() posts that body through the featureToggle call.
 */
package via.rider.frontend.request;

import java.util.List;

import via.rider.frontend.ApiManager;
import via.rider.frontend.RetryPolicy;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.request2.SupportedPaymentMethodsRequest;
import via.rider.frontend.response.RiderSettingsResponse;

public class FeatureToggle extends ApiRequest<RiderSettingsResponse, SupportedPaymentMethodsRequest> {
    public FeatureToggle(AccountSession session,
                         Long userId,
                         ClientContext context,
                         List<PaymentMethodType> allowedPaymentMethodsTypes,
                         ResponseListener<RiderSettingsResponse> listener,
                         ErrorListener errorListener) {
        super(new SupportedPaymentMethodsRequest(
                session,
                userId,
                context,
                allowedPaymentMethodsTypes),
                listener,
                errorListener);

        // Add retry policy.
        setRetryPolicy(RetryPolicy.newBuilder()
                .withInitialDelay(4)
                .withMaxRetries(7)
                .withRetryMultiplier(2)
                .build());
    }

    /**
     * The retry policy is attached in the constructor after the required super call, so it is
     * already set whenever send() runs; its values (initial delay 4, multiplier 2, at most 7
     * retries) match GetAccount and GetRiderConfigurations.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().featureToggle(getRequestBody()));
    }
}
