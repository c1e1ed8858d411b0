/*
 * Holds the part of a saved card that can be shown to the rider, such as cardholder name, last
 * digits, card type and several flags, mapped to snake_case JSON keys in both directions through
 * the constructor and the annotated getters.
 */
package via.rider.frontend.card;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.payment.CreditCardType;
import via.rider.frontend.profile.PersonName;

public class ViewableCardDetails implements Serializable {
    private final PersonName cardholderName;
    /**
     * billing_zip is left out of written JSON when null; the other fields are written even when
     * null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("billing_zip")
    private final String billingZip;
    private final String lastFourDigits;
    /**
     * Card id as sent under the key id; boxed so an absent id stays null rather than becoming 0.
     */
    private Long mCardId;
    private boolean isDefault;
    private boolean isCommuterBenefit;
    private CreditCardType mCreditCardType;
    /**
     * Boxed so JSON without is_corporate_only stays null here; isCorporateOnly() turns that null
     * into false.
     */
    private Boolean isCorporateOnly;
    private String ccName;


    /**
     * With default Jackson settings, the primitive is_default and is_commuter_benefits parameters
     * become false when their keys are missing, unlike the boxed id and corporate flag, which stay
     * null.
     */
    @JsonCreator
    public ViewableCardDetails(
            @JsonProperty("cardholder_name") PersonName cardholderName,
            @JsonProperty("billing_zip") String billingZip,
            @JsonProperty("last_four_digits") String lastFourDigits,
            @JsonProperty("id") Long id,
            @JsonProperty("is_default") boolean isDefault,
            @JsonProperty("is_commuter_benefits") boolean isCommuterBenefit,
            @JsonProperty("type") CreditCardType creditCardType,
            @JsonProperty("is_corporate_only") Boolean isCorporateOnly,
            @JsonProperty("cc_name") String ccName) {
        this.cardholderName = cardholderName;
        this.billingZip = billingZip;
        this.lastFourDigits = lastFourDigits;
        this.mCardId = id;
        this.isDefault = isDefault;
        this.isCommuterBenefit = isCommuterBenefit;
        this.mCreditCardType = creditCardType;
        this.isCorporateOnly = isCorporateOnly;
        this.ccName = ccName;
    }

    @JsonProperty("cardholder_name")
    public PersonName getCardholderName() { return cardholderName; }

    @JsonProperty("billing_zip")
    public String getBillingZip() { return billingZip; }

    @JsonProperty("last_four_digits")
    public String getLastFourDigits() { return lastFourDigits; }

    @JsonProperty("id")
    public Long getCardId() {
        return mCardId;
    }

    @JsonProperty("is_default")
    public boolean isDefault() {
        return isDefault;
    }

    @JsonProperty("is_commuter_benefits")
    public boolean isCommuterBenefit() {
        return isCommuterBenefit;
    }

    @JsonProperty("type")
    public CreditCardType getCreditCardType() {
        return mCreditCardType;
    }

    @JsonProperty("is_corporate_only")
    public boolean isCorporateOnly() {
        // A null flag reads as false: JSON with no is_corporate_only key gives false, while true
        // or false pass through. Because this getter drives output, the key is always written as a
        // boolean, never null.
        return isCorporateOnly != null ? isCorporateOnly.booleanValue() : false;
    }

    @JsonProperty("cc_name")
    public String getCCName() { return ccName;}
}
