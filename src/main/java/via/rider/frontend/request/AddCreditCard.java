/*
 * Adds a credit card: the constructor wraps a payment3 method description in the request2
 * PaymentMethodRequest body, and send() submits that body through the addCreditCard call on the
 * API from ApiManager, with a PaymentMethodInfo expected back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.PaymentMethodRequest;
import via.rider.frontend.response.PaymentMethodInfo;

public class AddCreditCard extends ApiRequest<PaymentMethodInfo, PaymentMethodRequest> {
    public AddCreditCard(AccountSession session,
                         Long userId,
                         ClientContext context,
                         via.rider.frontend.payment3.PaymentMethodRequest paymentMethod,
                         ResponseListener<PaymentMethodInfo> listener,
                         ErrorListener errorListener) {
        // The payment3 details are wrapped in the request2 PaymentMethodRequest body, which adds
        // the session, city and client context.
        super(new PaymentMethodRequest(session, userId, context, paymentMethod),
                listener,
                errorListener);
    }

    /**
     * The body is built once in the constructor, so calling send() again submits the same card
     * details with the same session.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().addCreditCard(getRequestBody()));
    }
}
