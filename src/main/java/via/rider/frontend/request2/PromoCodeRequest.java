/*
 * Submits a promo code with the session, city and client details. It also always tells the server
 * that it supports wav_multi_city_support.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class PromoCodeRequest extends ContextualRequest {
    /**
     * Held as received, with no trimming or case change.
     */
    private String promoCode;
    private final boolean mSupportWavMulticity;

    @JsonCreator
    public PromoCodeRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                            @JsonProperty("city_id") Long city_id,
                            @JsonProperty("promo_code") String promoCode,
                            @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        mSupportWavMulticity = true;
        this.promoCode = promoCode;
    }

    @JsonProperty("promo_code")
    public String getPromoCode() {
        return promoCode;
    }


    /**
     * Returns the literal true rather than the field, so every instance writes this flag as true.
     */
    @JsonProperty("wav_multi_city_support")
    public boolean isSupportWavMulticity() {
        return true;
    }
}
