/*
 * Carries a payment method in a request to the server, written by Jackson from the getters under
 * the same keys the constructor reads. Compared with PaymentMethod, it holds full CardDetails
 * rather than ViewableCardDetails and a boxed Boolean for is_default, and it adds nonce and
 * voucher_code. Every value except payment_method_type is marked NON_NULL. A caller can therefore
 * pass null for whatever does not apply, and that key is dropped from the JSON.
 */
package via.rider.frontend.payment3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.card.CardDetails;

/**
 * Describes a payment method for a request to the server
 */
public class PaymentMethodRequest implements Serializable{


    /**
     * The payment method type (Id)
     */
    private PaymentMethodType mPaymentMethodType;


    /**
     * The details of the credit card
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("credit_card_details")
    private CardDetails mCreditCardDetailsForInit;

    /**
     * Is this card default
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("is_default")
    private Boolean mIsDefault;

    /**
     * Holds the payment method id
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("id")
    private Long mId;

    /**
     * Holds the nonce
     */
    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("nonce")
    private String mNonce;

    @JsonInclude (JsonInclude.Include.NON_NULL) @JsonProperty("voucher_code")
    private String mVoucherCode;

    /**
     * The six parameters are positional. For example, passing only a type and an id, with null for
     * the other four, leaves credit_card_details, is_default, nonce and voucher_code out of the
     * JSON.
     */
    @JsonCreator
    public PaymentMethodRequest(
            @JsonProperty("payment_method_type") PaymentMethodType paymentMethodType,
            @JsonProperty("credit_card_details") CardDetails creditCardDetailsForInit,
            @JsonProperty("is_default") Boolean isDefault, @JsonProperty("id") Long id,
            @JsonProperty("nonce") String paymentNonce,
            @JsonProperty("voucher_code") String voucherCode) {
        mPaymentMethodType = paymentMethodType;
        mCreditCardDetailsForInit = creditCardDetailsForInit;
        mIsDefault = isDefault;
        mId = id;
        mNonce = paymentNonce;
        mVoucherCode = voucherCode;
    }

    @JsonProperty("payment_method_type")
    public PaymentMethodType getPaymentMethod() { return mPaymentMethodType;}

    @JsonProperty("credit_card_details")
    @JsonInclude (JsonInclude.Include.NON_NULL)
    public CardDetails getCreditCardDetailsForInit(){
        return mCreditCardDetailsForInit;
    }

    /**
     * Because this is a boxed Boolean, a null leaves out the key rather than sending false, unlike
     * is_default in PaymentMethod.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL)
    @JsonProperty("is_default")
    public Boolean isDefault() {
        return mIsDefault;
    }

    @JsonInclude (JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    public Long getId() {
        return mId;
    }

    /**
     * Written under the same nonce key that PaymentNonce uses.
     */
    @JsonInclude (JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce")
    public String getNonce() {
        return mNonce;
    }

    @JsonInclude (JsonInclude.Include.NON_NULL)
    @JsonProperty("voucher_code")
    public String getVoucherCode() {
        return mVoucherCode;
    }

}
