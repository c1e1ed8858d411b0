/*
 * Wraps payment method details, given as a payment3.PaymentMethodRequest, in a request that also
 * carries the session, city and client details. Jackson reads and writes them under
 * payment_method_details.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class PaymentMethodRequest extends ContextualRequest {
    /**
     * The type has to be written with its full package name because this class has the same simple
     * name and would otherwise hide it.
     */
    private via.rider.frontend.payment3.PaymentMethodRequest mPaymentMethodDetails;

    @JsonCreator
    public PaymentMethodRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                @JsonProperty("city_id") Long city_id,
                                @JsonProperty("client_details") ClientContext client_details,
                                @JsonProperty("payment_method_details") via.rider.frontend.payment3.PaymentMethodRequest paymentMethodDetails) {
        super(whos_asking, city_id, client_details);
        this.mPaymentMethodDetails = paymentMethodDetails;
    }

    @JsonProperty("payment_method_details")
    public via.rider.frontend.payment3.PaymentMethodRequest getPaymentMethodDetails() {
        return mPaymentMethodDetails;
    }
}
