/*
 * Carries a rider's payment choice on top of the session, city and client details of
 * ContextualRequest. The three parts are a chosen index, a custom amount in cents and nonce
 * details for a payment method. Each of the three is optional on the wire.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;

public class PaymentChoiceRequest extends ContextualRequest {
    /**
     * Each NON_NULL field here is left out of the written JSON when null, so a request may carry
     * any mix of the three. For example, it may send only chosen_index and leave the other two
     * keys out.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("chosen_index")
    private Integer chosenIndex;
    /**
     * Boxed Integer, so "no amount given" (null) stays distinct from an amount of 0.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("custom_cents_amount")
    private Integer customCentsAmount;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    private PaymentNonce mNonceDetails;

    @JsonCreator
    public PaymentChoiceRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                @JsonProperty("city_id") Long city_id,
                                @JsonProperty("chosen_index") Integer chosenIndex,
                                @JsonProperty("client_details") ClientContext client_details,
                                @JsonProperty("custom_cents_amount") Integer customCentsAmount,
                                @JsonProperty("nonce_details") PaymentNonce nonceDetails) {
        super(whos_asking, city_id, client_details);
        this.chosenIndex = chosenIndex;
        this.customCentsAmount = customCentsAmount;
        this.mNonceDetails = nonceDetails;
    }

    @JsonProperty("chosen_index")
    public Integer getChosenIndex() {
        return chosenIndex;
    }

    @JsonProperty("custom_cents_amount")
    public Integer getCustomCentsAmount() {
        return customCentsAmount;
    }

    /**
     * Carries the same NON_NULL rule as its field, so a missing nonce writes no nonce_details key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    public PaymentNonce getNonceDetails() {return mNonceDetails;}
}
