package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.listener.ErrorListener;
import via.rider.frontend.listener.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.model.payment.CreditCardDetails;
import via.rider.frontend.request.body.PaymentMethodRequest;
import via.rider.frontend.response.PaymentMethodInfo;

public class AddCreditCard extends ApiRequest<PaymentMethodInfo, PaymentMethodRequest> {
    public AddCreditCard(AccountSession session,
                         Long userId,
                         ClientContext context,
                         CreditCardDetails paymentMethod,
                         ResponseListener<PaymentMethodInfo> listener,
                         ErrorListener errorListener) {
        // The card details go into PaymentMethodRequest from the request.body package, not the
        // request2 package used by most bodies here.
        super(new PaymentMethodRequest(session, userId, context, paymentMethod),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().addCreditCard(getRequestBody()));
    }
}
