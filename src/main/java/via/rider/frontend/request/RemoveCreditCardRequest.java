/*
 * Removes a stored payment method for a rider and delivers the DefaultPaymentInfo the server
 * returns. A PaymentMethodRequest2 body carries session, payment method id, rider id and client
 * context.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PaymentMethodRequest2;
import via.rider.frontend.response.DefaultPaymentInfo;

public class RemoveCreditCardRequest extends ApiRequest<DefaultPaymentInfo, PaymentMethodRequest2> {

    /**
     * paymentMethodId is a primitive long, so a null id can't reach this point; riderId is a boxed
     * Long and may be null.
     */
    public RemoveCreditCardRequest(AccountSession accountSession, long paymentMethodId, Long riderId, ClientContext clientContext, ResponseListener<DefaultPaymentInfo> responseListener, ErrorListener errorListener) {
        super(new PaymentMethodRequest2(accountSession, paymentMethodId, riderId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Goes to the removeCreditCard endpoint with the stored body.
        send(ApiManager.getInstance().getViaAPI().removeCreditCard(getRequestBody()));
    }
}
