/*
 * Carries the card number, CVV and expiry month and year as four opaque strings under
 * encrypted_card_* keys; the class performs no encryption or decryption itself, only storing and
 * returning what Jackson or a caller passes in.
 */
package via.rider.frontend.card;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class EncryptedCardDetails implements Serializable {

    private final String encryptedCardNumber;
    private final String encryptedCardCvv;
    private final String encryptedCardExpirationYear;
    private final String encryptedCardExpirationMonth;

    /**
     * Parameter order is number, CVV, month, year, while the fields are declared year before
     * month; a caller using this constructor directly must pass month third and year fourth, or
     * the two values swap.
     */
    @JsonCreator
    public EncryptedCardDetails(
            @JsonProperty("encrypted_card_number") String encryptedCardNumber,
            @JsonProperty("encrypted_card_cvv") String encryptedCardCvv,
            @JsonProperty("encrypted_card_expiration_month") String encryptedCardExpirationMonth,
            @JsonProperty("encrypted_card_expiration_year") String encryptedCardExpirationYear
    ) {
        this.encryptedCardNumber = encryptedCardNumber;
        this.encryptedCardCvv = encryptedCardCvv;
        this.encryptedCardExpirationYear = encryptedCardExpirationYear;
        this.encryptedCardExpirationMonth = encryptedCardExpirationMonth;

    }

    @JsonProperty("encrypted_card_number")
    public String getEncryptedCardNumber() { return encryptedCardNumber; }

    @JsonProperty("encrypted_card_cvv")
    public String getEncryptedCardCvv() { return encryptedCardCvv; }

    @JsonProperty("encrypted_card_expiration_month")
    public String getEncryptedCardExpirationMonth() { return encryptedCardExpirationMonth; }

    @JsonProperty("encrypted_card_expiration_year")
    public String getEncryptedCardExpirationYear() { return encryptedCardExpirationYear; }
}
