/*
 * Builds the request that creates a ride: the RideRequest, a pricing scheme id, A/B test values
 * and a set of capability flags, sent with the session, city and client details. Jackson fills
 * every field once through the constructor and writes them back through the getters. Most flags
 * are boxed and marked NON_NULL, so they are sent only when given. The sandbox and support_flex
 * values are constants, written as true on every instance.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideRequest;

import java.util.Map;

public class RideRequestCreate extends ContextualRequest {
    private final RideRequest rideRequest;
    private final Long pricingSchemeId;
    /**
     * A primitive boolean, so unlike the boxed flags below it is always written. An absent
     * second_proposal_support key reads as false under Jackson's default handling of primitives.
     */
    private final boolean secondProposalSupport;
    /**
     * Boxed and NON_NULL, so null means the key is left out of the output rather than sent as
     * false.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final Boolean supportMultipleProposals;
    /**
     * A/B test values keyed by name. The wildcard value type accepts any map with String keys, and
     * Jackson writes each value with the serializer for its own type. The map reference is stored
     * as given, so changes the caller makes to it later show up in the output.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("ab_tests")
    private final Map<String, ? extends Object> mABValues;
    /**
     * These five support_ flags all follow the same rule: true or false is sent as given, and null
     * drops the key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("support_shared_taxi")
    private final Boolean supportSharedTaxi;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("support_via_express")
    private final Boolean supportViaExpress;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("support_announcement")
    private final Boolean supportAnnouncement;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("support_via_private")
    private final Boolean supportViaPrivate;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("support_mandatory_expense")
    private final Boolean supportMandatoryExpense;

    @JsonCreator
    public RideRequestCreate(@JsonProperty("whos_asking") AccountSession whos_asking,
                             @JsonProperty("city_id") Long city_id,
                             @JsonProperty("ride_request") RideRequest rideRequest,
                             @JsonProperty("pricing_scheme_id") Long pricingSchemeId,
                             @JsonProperty("client_details") ClientContext client_details,
                             @JsonProperty("second_proposal_support") boolean secondProposalSupport,
                             @JsonProperty("support_multiple_proposals") Boolean supportMultipleProposals,
                             @JsonProperty("ab_tests") Map<String, ? extends Object> mABValues,
                             @JsonProperty("support_shared_taxi") Boolean supportSharedTaxi,
                             @JsonProperty("support_via_express")Boolean supportViaExpress,
                             @JsonProperty("support_announcement") Boolean supportAnnouncement,
                             @JsonProperty("support_via_private") Boolean supportViaPrivate,
                             @JsonProperty("support_mandatory_expense") Boolean supportMandatoryExpense) {
        super(whos_asking, city_id, client_details);
        this.rideRequest = rideRequest;
        this.pricingSchemeId = pricingSchemeId;
        this.secondProposalSupport = secondProposalSupport;
        this.supportMultipleProposals = supportMultipleProposals == null ? null : supportMultipleProposals;
        this.mABValues = mABValues;
        this.supportSharedTaxi = supportSharedTaxi;
        this.supportViaExpress = supportViaExpress;
        this.supportAnnouncement = supportAnnouncement;
        this.supportViaPrivate = supportViaPrivate;
        this.supportMandatoryExpense = supportMandatoryExpense;
    }

    @JsonProperty("ride_request")
    public RideRequest getRideRequest() {
        return rideRequest;
    }

    @JsonProperty("pricing_scheme_id")
    public Long getPricingSchemeId() {
        return pricingSchemeId;
    }

    @JsonProperty("second_proposal_support")
    public boolean isSecondProposalSupported() {
        return secondProposalSupport;
    }

    @JsonProperty("support_multiple_proposals")
    public Boolean isSupportMultipleProposals() {
        return supportMultipleProposals;
    }

    @JsonProperty("ab_tests")
    public Map<String, ? extends Object> getABValues() {
        return mABValues;
    }

    @JsonProperty("support_shared_taxi")
    public Boolean isSharedTaxiSUpported() {return supportSharedTaxi;}

    @JsonProperty("support_via_express")
    public Boolean isViaExpressSupported() {return supportViaExpress;}

    @JsonProperty("support_announcement")
    public Boolean isAnnouncementSupported() {return supportAnnouncement;}

    @JsonProperty("support_via_private")
    public Boolean isViaPrivateSupported() {return supportViaPrivate;}

    @JsonProperty("support_mandatory_expense")
    public Boolean isMandatoryExpenseSupported() {return supportMandatoryExpense;}

    /**
     * Always true. No field or constructor parameter lies behind it, so every serialized instance
     * carries sandbox set to true.
     */
    @JsonProperty("sandbox")
    public boolean getSandbox() {
        return true;
    }

    /**
     * Likewise a constant true for support_flex, independent of the constructor arguments.
     */
    @JsonProperty("support_flex")
    public boolean getSupportFlex() {
        return true;
    }
}
