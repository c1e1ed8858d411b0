/*
 * Carries a pricing scheme, a popup description, a pricing type string and a currency string from
 * one JSON response. The constructor forwards uuid to BaseResponse and stores the four values,
 * which the getters return unchanged.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.pricing.PopupInfo;
import via.rider.frontend.pricing.PriceChange;

public class PricingSchemeInfo extends BaseResponse {

    private PriceChange mScheme;
    private PopupInfo mPopup;

    private String mPricingType;
    private String mCurrency;

    @JsonCreator
    public PricingSchemeInfo(@JsonProperty("uuid") String uuid,
                             @JsonProperty("pricing_scheme") PriceChange scheme,
                             @JsonProperty("pricing_popup") PopupInfo popup,
                             @JsonProperty("pricing_type") String pricingType,
                             @JsonProperty("currency") String currency) {

        super(uuid);

        mScheme = scheme;
        mPopup = popup;
        mPricingType = pricingType;
        mCurrency = currency;
    }

    /**
     * The method names getScheme and getPopup differ from the keys, so these explicit names keep
     * the getters on the constructor's keys.
     */
    @JsonProperty("pricing_scheme")
    public PriceChange getScheme() {
        return mScheme;
    }

    @JsonProperty("pricing_popup")
    public PopupInfo getPopup() {
        return mPopup;
    }

    @JsonProperty("pricing_type")
    public String getPricingType() {
        return mPricingType;
    }

    /**
     * This getter has no annotation, so Jackson's default naming derives "currency" from it, which
     * matches the constructor key.
     */
    public String getCurrency() {
        return mCurrency;
    }
}
