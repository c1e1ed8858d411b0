/*
 * Updates a stored payment method. The constructor wraps session, city, client details, costumerId
 * and the payment-method request into one update body, and send() posts it through the shared API
 * object, expecting payment method info back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentMethodRequest;
import via.rider.frontend.request2.PaymentMethodUpdateRequest;
import via.rider.frontend.response.PaymentMethodInfo;

public class EditCreditCard
        extends ApiRequest<PaymentMethodInfo, PaymentMethodUpdateRequest> {
    public EditCreditCard(AccountSession whosAsking, Long cityId,
            ClientContext clientDetails, Long costumerId,
            PaymentMethodRequest request,
            ResponseListener<PaymentMethodInfo> responseListener, ErrorListener errorListener){
        // costumerId is passed through unchanged as the fourth body argument, between the client
        // details and the payment request.
        super(new PaymentMethodUpdateRequest(whosAsking,cityId, clientDetails, costumerId, request),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().editCreditCard(getRequestBody()));
    }
}
