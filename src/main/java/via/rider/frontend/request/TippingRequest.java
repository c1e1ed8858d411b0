/*
 * Requests tipping options for a ride from the ride total and tip percentage, and delivers
 * TippingOptions. It builds the same PaymentChoiceRequest as PostRideTippingRequest but always
 * with no payment nonce, and sends it to the getTipping endpoint instead.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PaymentChoiceRequest;
import via.rider.frontend.response.TippingOptions;

public class TippingRequest extends ApiRequest<TippingOptions, PaymentChoiceRequest> {
    public TippingRequest(AccountSession accountSession,
                          Long rideId,
                          ClientContext clientContext,
                          Integer totalMinor,
                          Integer tipPercentage,
                          ResponseListener<TippingOptions> responseListener,
                          ErrorListener errorListener) {
        // The last PaymentChoiceRequest argument, the payment nonce, is always null here.
        super(new PaymentChoiceRequest(accountSession, rideId, totalMinor, clientContext, tipPercentage, null), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Targets getTipping, not the post-ride tipping endpoint.
        send(ApiManager.getInstance().getViaAPI().getTipping(getRequestBody()));
    }
}
