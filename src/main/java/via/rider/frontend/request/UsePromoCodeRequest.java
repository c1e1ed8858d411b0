/*
 * Applies a promo code for a rider and delivers the WavCodeInfo the backend returns. The
 * PromoCodeRequest body holds the session, rider id, the code string and client context.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PromoCodeRequest;
import via.rider.frontend.response.WavCodeInfo;

public class UsePromoCodeRequest extends ApiRequest<WavCodeInfo, PromoCodeRequest> {

    public UsePromoCodeRequest(AccountSession accountSession,
                               Long riderId,
                               String code,
                               ClientContext clientContext,
                               ResponseListener<WavCodeInfo> responseListener,
                               ErrorListener errorListener) {
        // The code string goes into the body unchanged, in this constructor's argument order.
        super(new PromoCodeRequest(accountSession, riderId, code, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // A new usePromoCode call is made on each send; failures are handled by ApiRequest.
        send(ApiManager.getInstance().getViaAPI().usePromoCode(getRequestBody()));
    }
}
