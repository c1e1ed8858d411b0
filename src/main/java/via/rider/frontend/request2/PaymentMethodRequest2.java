/*
 * Identifies one payment method by numeric id, alongside the session, city id and client details
 * handed to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

/**
 * This request works together with whos_asking
 *
 */
public class PaymentMethodRequest2 extends ContextualRequest {

    /**
     * Primitive long, so the id can't be null; the constructor's cardId and getCardId both map to
     * payment_method_id.
     */
    private long mPaymentMethodId;

    @JsonCreator
    public PaymentMethodRequest2(@JsonProperty("whos_asking") AccountSession accountSession,
                                 @JsonProperty("payment_method_id") long cardId,
                                 @JsonProperty("city_id") Long cityId,
                                 @JsonProperty("client_details") ClientContext clientContext) {
        super(accountSession, cityId, clientContext);
        mPaymentMethodId = cardId;
    }

    @JsonProperty("payment_method_id")
    public long getCardId() {
        return mPaymentMethodId;
    }

}
