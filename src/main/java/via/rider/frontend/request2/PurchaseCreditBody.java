/*
 * Body for buying credit: a purchase option id, an optional auto-renew flag and an optional
 * payment nonce, on top of the shared session, city and client context.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;

public class PurchaseCreditBody extends ContextualRequest {
    private Integer creditPurchaseOptionId;
    /**
     * NON_NULL drops auto_renew from the JSON when the caller passes null, rather than sending
     * false or null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean autoRenew;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    private PaymentNonce mNonceDetails;

    @JsonCreator
    public PurchaseCreditBody(@JsonProperty("whos_asking") AccountSession whosAsking,
            @JsonProperty("city_id") Long cityId, @JsonProperty("purchase_option_id") Integer creditPurchaseOptionId,
            @JsonProperty("auto_renew") Boolean autoRenew, @JsonProperty("client_details") ClientContext clientContext,
            @JsonProperty("nonce_details") PaymentNonce nonceDetails) {
        super(whosAsking, cityId, clientContext);
        this.creditPurchaseOptionId = creditPurchaseOptionId;
        // Null is kept as null and not turned into false, so a choice the caller did not make
        // stays absent.
        this.autoRenew = autoRenew == null ? null : autoRenew;
        this.mNonceDetails = nonceDetails;
    }

    @JsonProperty("purchase_option_id")
    public Integer getPurchaseOptionId() {
        return creditPurchaseOptionId;
    }

    @JsonProperty("auto_renew")
    public Boolean getAutoRenew() {
        return autoRenew;
    }

    /**
     * The nonce is annotated on both field and getter with the same name and rule, so
     * nonce_details appears only when a nonce is given.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("nonce_details")
    public PaymentNonce getNonceDetails() {
        return mNonceDetails;
    }


}
