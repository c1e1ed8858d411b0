/*
 * Buys credit with a payment nonce: the constructor packs session, user ID, the old count, the
 * buy-pass flag, context and nonce into a PurchaseCreditBody, and send() posts it through
 * makePurchase, expecting an AccountMessageUpdate.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.request2.PurchaseCreditBody;
import via.rider.frontend.response.AccountMessageUpdate;

public class MakePurchase extends ApiRequest<AccountMessageUpdate, PurchaseCreditBody> {
    public MakePurchase(AccountSession session,
                        Long userId,
                        Integer oldCount,
                        Boolean buyPass,
                        ClientContext context,
                        PaymentNonce nonce,
                        ResponseListener<AccountMessageUpdate> listener,
                        ErrorListener errorListener) {
        // oldCount and buyPass are boxed types passed without checks, so a null reaches the body
        // as null; the order matches the constructor's parameters.
        super(new PurchaseCreditBody(session,
                        userId,
                        oldCount,
                        buyPass,
                        context,
                        nonce),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().makePurchase(getRequestBody()));
    }
}
