/*
 * Carries the texts for the "above_cc_text" and "below_cc_text" keys, the "bt_public_key" string
 * and a "should_verify_phone" flag. All are final and set once by the JSON creator, and the uuid
 * is passed to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CreditCardSetup extends BaseResponse{
    private final String aboveCreditCardText;
    private final String belowCreditCardText;
    private final String braintreePublicKey;
    /**
     * A primitive boolean, so when "should_verify_phone" is missing, Jackson's default leaves it
     * false rather than null, unlike the boxed flag in CancelledResponse.
     */
    private final boolean mShouldVerifyPhone;

    @JsonCreator
    public CreditCardSetup(@JsonProperty("uuid") String uuid,
                           @JsonProperty("above_cc_text") String aboveCreditCardText,
                           @JsonProperty("below_cc_text") String belowCreditCardText,
                           @JsonProperty("bt_public_key") String braintreePublicKey,
                           @JsonProperty("should_verify_phone") boolean mShouldVerifyPhone)
    {
        super(uuid);
        this.aboveCreditCardText = aboveCreditCardText;
        this.belowCreditCardText = belowCreditCardText;
        this.braintreePublicKey = braintreePublicKey;
        this.mShouldVerifyPhone = mShouldVerifyPhone;
    }

    @JsonProperty("above_cc_text") public String getAboveCreditCardText() { return aboveCreditCardText; }

    @JsonProperty("below_cc_text") public String getBelowCreditCardText() { return belowCreditCardText; }

    @JsonProperty("bt_public_key") public String getBraintreePublicKey() { return braintreePublicKey; }

    /**
     * The getter uses the "is" prefix but keeps the explicit key, so the output is still
     * "should_verify_phone".
     */
    @JsonProperty("should_verify_phone") public boolean isShouldVerifyPhone() { return this.mShouldVerifyPhone; }
}
