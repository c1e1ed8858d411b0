/*
 * Retrieves the payment methods available to the user: the constructor wraps session, user ID and
 * client context in a ContextualRequest, and send() posts it through the
 * getAvailablePaymentMethods call on the API from ApiManager, with a PaymentMethodsResponse
 * expected.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.PaymentMethodsResponse;

public class GetAvailablePaymentMethods extends ApiRequest<PaymentMethodsResponse, ContextualRequest> {
    public GetAvailablePaymentMethods(AccountSession session,
                                      Long userId,
                                      ClientContext context,
                                      ResponseListener<PaymentMethodsResponse> listener,
                                      ErrorListener errorListener) {
        // No retry policy is set here, unlike GetAccount when isRetry is true.
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getAvailablePaymentMethods(getRequestBody()));
    }
}
