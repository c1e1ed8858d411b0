/*
 * Holds a trimmed security code whose required length comes from the card type set on it; validity
 * and completeness are the same check, an exact match of that length.
 */
package via.rider.card;

import android.text.TextUtils;

import via.rider.components.payment.creditcard.CardField;

public class SecurityCode implements CardField {
    private String text;
    /**
     * Stays UNKNOWN until setCardType is called, so the length check then uses the library's value
     * for an unknown brand.
     */
    private com.braintreepayments.cardform.utils.CardType cardType = com.braintreepayments.cardform.utils.CardType.UNKNOWN;
    
    public SecurityCode(String text) {
        this.text = text.trim();
    }

    public void setCardType(com.braintreepayments.cardform.utils.CardType cardType) {
        this.cardType = cardType;
    }

    @Override
    public boolean isValid() {
        return isComplete();
    }

    @Override
    public String getFormattedValue() {
        return text;
    }
    
    @Override
    public boolean isComplete() {
        return !TextUtils.isEmpty(this.text) && text.length() == cardType.getSecurityCodeLength();
    }

    @Override
    public String toString() {
        return text;
    }
}
