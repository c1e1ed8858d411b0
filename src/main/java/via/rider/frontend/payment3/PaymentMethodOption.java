package via.rider.frontend.payment3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Help passing payment method from and to the server
 */
public class PaymentMethodOption implements Serializable{


    /**
     * The payment method type
     */
    private final PaymentMethodType mPaymentMethodType;

    /**
     * Holds the payment method name
     */
    private final String mName;


    @JsonCreator
    public PaymentMethodOption(@JsonProperty("payment_method_type") PaymentMethodType paymentMethodType, @JsonProperty ("payment_method_name") String name) {
        mPaymentMethodType = paymentMethodType;
        mName = name;
    }

    @JsonProperty("payment_method_type")
    public PaymentMethodType getPaymentMethodType() { return mPaymentMethodType;}

    @JsonProperty("payment_method_name")
    public String getName() {
        return mName;
    }

    @JsonIgnore
    @Override
    public boolean equals(Object object) {
        // Two options are equal when their types are equal. The name plays no part in equality.
        if (object == this) return true;
        if (!(object instanceof PaymentMethodOption)) return false;
        // A null type is equal only to another null type.
        PaymentMethodType otherType = ((PaymentMethodOption)object).getPaymentMethodType();
        return mPaymentMethodType == null ? otherType == null : mPaymentMethodType.equals(otherType);
    }
}
