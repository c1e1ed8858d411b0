/*
 * Describes a rider's payment method as returned by the server: a viewable card, a message and
 * fuller payment method details, each under its own JSON key. Jackson builds it through the
 * annotated constructor, which passes uuid to BaseResponse, and afterwards the final fields are
 * only read through the getters.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.card.ViewableCardDetails;
import via.rider.frontend.payment3.PaymentMethod;

public class PaymentMethodInfo extends BaseResponse implements Serializable {

    /**
     * Final fixes these references once the constructor has run, and any of them may be null when
     * the JSON omits its key.
     */
    private final ViewableCardDetails creditCard;

    private final String message;

    private final PaymentMethod mPaymentMethodDetails;

    @JsonCreator
    public PaymentMethodInfo(@JsonProperty("uuid") String uuid,
                             @JsonProperty("credit_card") ViewableCardDetails creditCard,
                             @JsonProperty("message") String message,
                             @JsonProperty("payment_method_details") PaymentMethod paymentMethodDetails) {
        super(uuid);
        this.creditCard = creditCard;
        this.message = message;
        mPaymentMethodDetails = paymentMethodDetails;
    }

    @JsonProperty("credit_card")
    public ViewableCardDetails getCreditCard() {
        return creditCard;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("payment_method_details")
    public PaymentMethod getPaymentMethodDetails() {
        return mPaymentMethodDetails;
    }
}
