/*
 * Reports the default payment choice: a credit card id, a payment method id and a message. The
 * annotated constructor reads them, and the getters write them back under the same keys.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DefaultPaymentInfo extends BaseResponse
{
    /**
     * Both ids are boxed Longs, so either can be null when its key ("default_credit_card_id" or
     * "default_payment_id") is absent.
     */
    private Long mCardId;
    private String mMessage;
    private Long mPaymentMethodId;

    @JsonCreator
    public DefaultPaymentInfo(@JsonProperty("uuid") String uuid,
                                      @JsonProperty("default_credit_card_id") Long cardId,
                                      @JsonProperty("message") String message,
                                      @JsonProperty("default_payment_id") Long paymentMethodId)
    {
        super(uuid);
        this.mCardId = cardId;
        this.mMessage = message;
        this.mPaymentMethodId = paymentMethodId;
    }

    @JsonProperty("default_credit_card_id") public Long getCardId() { return this.mCardId; }

    @JsonProperty("message") public String getMessage() { return this.mMessage; }

    @JsonProperty("default_payment_id") public Long getPaymentMethodId() { return this.mPaymentMethodId; }
}
