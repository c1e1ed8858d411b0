/*
 * Requests tipping options for a finished ride, including a payment nonce, and delivers
 * TippingOptions. It shares PaymentChoiceRequest and TippingOptions with TippingRequest; what sets
 * the two apart is the nonce argument and the getPostRideTipping endpoint.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PaymentChoiceRequest;
import via.rider.frontend.response.TippingOptions;

public class PostRideTippingRequest extends ApiRequest<TippingOptions, PaymentChoiceRequest> {
    public PostRideTippingRequest(AccountSession accountSession,
                                  Long rideId,
                                  ClientContext clientContext,
                                  Integer totalMinor,
                                  Integer tipPercentage,
                                  PaymentNonce paymentNonce,
                                  ResponseListener<TippingOptions> responseListener,
                                  ErrorListener errorListener) {
        // PaymentChoiceRequest wants totalMinor before clientContext and tipPercentage after it;
        // totalMinor and tipPercentage are both Integer, so swapping them would still compile.
        super(new PaymentChoiceRequest(accountSession, rideId, totalMinor, clientContext, tipPercentage, paymentNonce), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Uses the post-ride tipping endpoint, not the getTipping endpoint that TippingRequest
        // uses with a null nonce.
        send(ApiManager.getInstance().getViaAPI().getPostRideTipping(getRequestBody()));
    }
}
