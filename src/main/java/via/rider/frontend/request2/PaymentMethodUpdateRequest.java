/*
 * Pairs an existing payment method id with a new PaymentMethodRequest under new_payment_method,
 * along with the session, city id and client details handed to ContextualRequest. Both values are
 * fixed at construction and written out through the two getters.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentMethodRequest;

public class PaymentMethodUpdateRequest extends ContextualRequest {

    /**
     * Boxed Long, so unlike PaymentMethodRequest2 the id can be null.
     */
    private final Long mPaymentMethodId;
    /**
     * Kept by reference, not copied; its own serialization decides the shape of
     * new_payment_method.
     */
    private final PaymentMethodRequest mPaymentMethodForInit;

    @JsonCreator
    public PaymentMethodUpdateRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                                      @JsonProperty("city_id") Long cityId,
                                      @JsonProperty("client_details") ClientContext clientContext,
                                      @JsonProperty("payment_method_id") Long paymentMethodId,
                                      @JsonProperty("new_payment_method") PaymentMethodRequest paymentMethodForInit) {
        super(accountSession, cityId, clientContext);
        mPaymentMethodId = paymentMethodId;
        mPaymentMethodForInit = paymentMethodForInit;
    }

    @JsonProperty("payment_method_id")
    public Long getPaymentMethodId() {
        return mPaymentMethodId;
    }

    @JsonProperty("new_payment_method")
    public PaymentMethodRequest getPaymentMethodForInit() {
        return mPaymentMethodForInit;
    }
}
