/*
 * Holds the card number, expiry, security code and postal code entered so far, replacing the
 * matching value object on each update and judging the card as a whole. The card type comes from
 * the number and is pushed into the security code whenever either one changes, so CVV checks
 * follow the current type. Overall validity waives the CVV for Maestro cards and checks the postal
 * code only when it is required, while a list of number prefixes marks commuter benefit cards.
 */
package via.rider.components.payment.creditcard;

import com.braintreepayments.cardform.utils.CardType;

import java.util.List;

import via.rider.card.CardNumber;
import via.rider.card.ExpiryDate;
import via.rider.card.PostalCode;
import via.rider.card.SecurityCode;

public class CreditCardForm {
    //Credit Card Form
    private CardNumber cardNumber = new CardNumber("");
    private ExpiryDate expiry = new ExpiryDate("");
    private SecurityCode cvv = new SecurityCode("");
    private PostalCode zip = new PostalCode("");
    private List<String> commuterBins;
    private boolean zipRequired = false;

    public CardNumber getCardNumber() {
        return cardNumber;
    }

    public ExpiryDate getExpiry() {
        return expiry;
    }

    public SecurityCode getCvv() {
        return cvv;
    }

    public PostalCode getZip() {
        return zip;
    }

    public CardNumber updateCardNumber(String number) {
        cardNumber = new CardNumber(number);
        // The existing CVV is given the new type, so its validity follows a number change without
        // the code being typed again.
        cvv.setCardType(getCardType());

        return cardNumber;
    }

    public ExpiryDate updateExpiry(String date,  boolean isDeleting) {
        expiry = new ExpiryDate(date, isDeleting);
        return expiry;
    }

    public SecurityCode updateCvv(String cvv) {
        this.cvv = new SecurityCode(cvv);
        this.cvv.setCardType(getCardType());

        return this.cvv;
    }

    public PostalCode updateZip(String zip) {
        this.zip = new PostalCode(zip);
        return this.zip;
    }

    public CardType getCardType() {
        if(cardNumber == null)
            return CardType.UNKNOWN;

        return cardNumber.getCardType();
    }

    public void setCommuterBins(List<String> bins) {
        commuterBins = bins;
    }

    /**
     * This is a plain prefix match on the raw number. For example, with bins ["1234"], any number
     * starting 1234 matches. A null or empty list never matches.
     */
    public boolean matchesCommuterBin() {
        if (commuterBins == null || commuterBins.isEmpty()) {
            return false;
        }

        if (cardNumber == null) {
            return false;
        }

        for (String bin : commuterBins) {
            if (cardNumber.getRawNumber().startsWith(bin)) {
                return true;
            }
        }

        return false;
    }

    public boolean isNotMaestro() {
        return !getCardType().equals(CardType.MAESTRO);
    }

    public String toString() {
        CardField field = cardNumber;

        if(field == null)
            return "";

        return  field.toString();
    }

    /**
     * Example: a Maestro card with a valid number and expiry but an invalid CVV passes when the
     * zip is not required; with the zip required, it also needs a valid postal code.
     */
    public boolean isValid() {
        if(zipRequired){
            return  cardNumber != null && expiry != null && cvv != null && zip != null && cardNumber.isValid() &&
                    expiry.isValid() && (cvv.isValid() || !isNotMaestro()) && zip.isValid();
        } else {
            return cardNumber != null && expiry != null && cvv != null && cardNumber.isValid() &&
                    expiry.isValid() && (cvv.isValid() || !isNotMaestro());
        }
    }

    /**
     * Sets whether the ZIP code is part of the validation.
     */
    public void setZipRequired(boolean zipRequired) {
        this.zipRequired = zipRequired;
    }

    /**
     * @return  true if this credit card has ZIP as one of the requirement. false otherwise.
     */
    public boolean isZipRequired() {
        return zipRequired;
    }
}
