/*
 * Wraps one fare breakdown read from pricing_breakdown. The constructor forwards uuid to
 * BaseResponse, and the final field cannot be reassigned afterwards.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.FareBreakdown;

public class PricingBreakdownResponse extends BaseResponse {

    /**
     * Null if the JSON carries no pricing_breakdown key.
     */
    private final FareBreakdown mPricingBreakdown;

    @JsonCreator
    public PricingBreakdownResponse(@JsonProperty("uuid") String uuid,
                                    @JsonProperty("pricing_breakdown") FareBreakdown pricingBreakdown) {
        super(uuid);
        mPricingBreakdown = pricingBreakdown;
    }

    @JsonProperty("pricing_breakdown")
    public FareBreakdown getPricingBreakdown() {
        return mPricingBreakdown;
    }

}
