package via.rider.frontend.payment3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Nonce of a payment method together with its type
 */
public class PaymentNonce{

    /**
     * Holds the payment method nonce
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("nonce")
    private String mNonce;

    /**
     * The type of the payment method
     */
    private PaymentMethodType mPaymentMethodType;


    /**
     * Jackson builds this from the "nonce" and "payment_type" keys. Either key may be absent, and
     * its value then stays null.
     */
    @JsonCreator
    public PaymentNonce(@JsonProperty("nonce") String nonce, @JsonProperty("payment_type")
            PaymentMethodType paymentMethodType) {
        mNonce = nonce;
        mPaymentMethodType = paymentMethodType;
    }

    /**
     * Get the nonce
     * @return The nonce
     */
    @JsonProperty("nonce")
    @JsonInclude (JsonInclude.Include.NON_NULL)
    public String getNonce() {
        return mNonce;
    }

    /**
     * Returns the payment method type
     */
    @JsonProperty("payment_type")
    public PaymentMethodType mPaymentMethod() {
        // Only this getter writes the "payment_type" key, because the field has no annotation. It
        // carries no NON_NULL, so the key is written even when null.
        return mPaymentMethodType;
    }
}
