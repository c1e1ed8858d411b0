/*
 * Holds one billing flag read from the can_add_payment_method key. The parameter is a primitive
 * boolean, so with Jackson's defaults a missing key yields false.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BillingConfig implements Serializable {

    private final boolean showSignupAddPaymentMethod;

    @JsonCreator
    public BillingConfig(@JsonProperty("can_add_payment_method") boolean showSignupAddPaymentMethod) {
        this.showSignupAddPaymentMethod = showSignupAddPaymentMethod;
    }

    /**
     * The annotation is needed because Jackson does not recognise a method named
     * canAddPaymentMethod as a property getter on its own.
     */
    @JsonProperty("can_add_payment_method")
    public boolean canAddPaymentMethod() {
        return showSignupAddPaymentMethod;
    }
}
