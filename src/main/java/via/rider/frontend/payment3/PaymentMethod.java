/*
 * Holds one payment method as exchanged with the server in JSON through Jackson. The constructor
 * takes all five values by JSON key, and the annotated getters write them back under the same
 * keys. No method reassigns a field after construction, so an instance keeps the values it was
 * built with. A key appears both on a field or constructor parameter and on the matching getter,
 * so renaming a key means changing every place that names it.
 */
package via.rider.frontend.payment3;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.card.ViewableCardDetails;

/**
 * Help passing payment method from and to the server
 */
public class PaymentMethod implements Serializable{


    /**
     * The payment method type (Id)
     */
    @NonNull
    private PaymentMethodType mPaymentMethodType;


    /**
     * The details of the credit card
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("credit_card_details")
    private ViewableCardDetails mCreditCardDetailsForInit;

    /**
     * Is this card default
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("is_default")
    private boolean mIsDefault;

    /**
     * Holds the payment method id
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("id")
    private Long mId;

    /**
     * Holds the payment method name
     */
    @JsonInclude(JsonInclude.Include.NON_NULL) @JsonProperty("payment_method_name")
    private final String mName;



    /**
     * Jackson builds instances through this constructor, matching each parameter to the JSON key
     * in its annotation. A key missing from the JSON arrives as null, except is_default, which is
     * a primitive boolean and so defaults to false.
     */
    @JsonCreator
    public PaymentMethod(@JsonProperty("payment_method_type") PaymentMethodType paymentMethodType,
            @JsonProperty("credit_card_details") ViewableCardDetails creditCardDetailsForInit,
            @JsonProperty("is_default") boolean isDefault, @JsonProperty("id") Long id,
            @JsonProperty("payment_method_name") String name) {
        // payment_method_type is turned into a constant by PaymentMethodType.forValue, so a code
        // that method does not match is stored here as null.
        mPaymentMethodType = paymentMethodType;
        mCreditCardDetailsForInit = creditCardDetailsForInit;
        mIsDefault = isDefault;
        mId = id;
        mName = name;
    }

    @JsonProperty("payment_method_type")
    public PaymentMethodType getPaymentMethod() { return mPaymentMethodType;}

    @JsonProperty("credit_card_details")
    @JsonInclude (JsonInclude.Include.NON_NULL)
    public ViewableCardDetails getViewableCardDetails(){
        // This field is read and written under "credit_card_details" as a ViewableCardDetails.
        return mCreditCardDetailsForInit;
    }

    /**
     * NON_NULL has no effect on a primitive boolean, so is_default is always written, false
     * included.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL)
    @JsonProperty("is_default")
    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * Unlike is_default, id is a boxed Long and is left out of the output when null.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    public Long getId() {
        return mId;
    }

    /**
     * The name is the only field declared final.
     */
    @JsonProperty("payment_method_name")
    public String getName() {
        return mName;
    }

}
