/*
 * Carries a pricing message and a Proposal. The JSON creator reads them from "pricing_message" and
 * "proposal", and the getters write them back under those keys; the uuid goes to BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.dto.Proposal;
import via.rider.frontend.dto.ScheduledRide;

public class PricingProposal extends BaseResponse
{
    ScheduledRide prescheduledRide;
    List<ScheduledRide> prescheduledRides;
    /**
     * Both final fields are set only in the constructor, so a missing key leaves them null for the
     * life of the instance.
     */
    private final String mPricingMessage;
    private final Proposal proposal;

    @JsonCreator
    public PricingProposal(@JsonProperty("uuid") String uuid,
                           @JsonProperty("pricing_message") String pricingMessage,
                           @JsonProperty("proposal") Proposal proposal) {

        super(uuid);
        this.mPricingMessage = pricingMessage;
        this.proposal = proposal;
    }

    @JsonProperty("proposal") public Proposal getProposal() { return this.proposal; }

    @JsonProperty("pricing_message") public String getPricingMessage() { return this.mPricingMessage; }

}
