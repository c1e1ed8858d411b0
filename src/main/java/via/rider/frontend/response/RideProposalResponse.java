/*
 * Holds ride proposal data returned by the server: a single proposal, two proposal lists, a fare
 * breakdown, a supplier, a flex proposal, pricing and currency text, a zoom time and expense code
 * requirements. Jackson builds it through the annotated constructor, which passes uuid to
 * BaseResponse and stores every other argument once, and the getters then return the stored
 * values. Every field except the pricing message is final. Five fields are protected, so
 * subclasses and classes in this package can read them directly.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.dto.CodeEntryPrompt;
import via.rider.frontend.dto.FareBreakdown;
import via.rider.frontend.dto.Proposal;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RequirementLevel;
import via.rider.frontend.dto.RideProposal;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;

public class RideProposalResponse extends BaseResponse {
    /**
     * The two proposal lists come from different keys: proposals holds ProposalResponse items and
     * proposal_list holds Proposal items. The constructor stores each as received, and neither is
     * copied.
     */
    private final List<ProposalResponse> proposals;
    protected final ScheduleStatus proposalType;
    protected final Proposal proposal;
    protected final FareBreakdown pricingBreakDown;
    protected final RideSupplier rideSupplier;
    protected final RideProposal flexProposal;
    private final List<Proposal> proposalList;

    /**
     * NON_NULL drops pricing_message from the written JSON when this field is null. The field and
     * the getter carry the same key, so Jackson treats them as one property.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("pricing_message")
    private String mPricingMessage;

    private final String currencyCode;

    /**
     * Primitive int, so if zoom_time_in_seconds is missing Jackson's default passes 0, which
     * cannot be told apart from an explicit zero.
     */
    private final int zoomTimeInSeconds;

    /**
     * The expense code type and its entry details come in under separate keys, and either may be
     * null on its own.
     */
    private final RequirementLevel expenseCodeType;

    private final CodeEntryPrompt expenseCodeDetails;

    @JsonCreator
    public RideProposalResponse(@JsonProperty("uuid") String uuid,
                                @JsonProperty("proposal_type") ScheduleStatus proposalType,
                                @JsonProperty("proposal") Proposal proposal,
                                @JsonProperty("pricing_breakdown") FareBreakdown pricingBreakDown,
                                @JsonProperty("proposals") List<ProposalResponse> proposals,
                                @JsonProperty("proposal_list") List<Proposal> proposalList,
                                @JsonProperty("ride_supplier") RideSupplier rideSupplier,
                                @JsonProperty("flex_proposal") RideProposal flexProposal,
                                @JsonProperty("pricing_message") String pricingMessage,
                                @JsonProperty("currency_code") String currencyCode,
                                @JsonProperty("zoom_time_in_seconds") int zoomTimeInSeconds,
                                @JsonProperty("expense_code_type") RequirementLevel expenseCodeType,
                                @JsonProperty("expense_code_details") CodeEntryPrompt expenseCodeDetails) {
        // Jackson matches arguments by their annotated names, not by their position in the JSON.
        // Each value is stored as given, with no checks or defaults.
        super(uuid);
        this.proposals = proposals;
        this.proposalType = proposalType;
        this.proposal = proposal;
        this.pricingBreakDown = pricingBreakDown;
        this.rideSupplier = rideSupplier;
        this.flexProposal = flexProposal;
        this.proposalList = proposalList;
        mPricingMessage = pricingMessage;
        this.currencyCode = currencyCode;
        this.zoomTimeInSeconds = zoomTimeInSeconds;
        this.expenseCodeType = expenseCodeType;
        this.expenseCodeDetails = expenseCodeDetails;
    }

    @JsonProperty("proposals")
    public List<ProposalResponse> getProposals() {
        return proposals;
    }

    public List<Proposal> getProposalList() {
        return proposalList;
    }

    @JsonProperty("proposal")
    public Proposal getProposal() {
        return proposal;
    }

    @JsonProperty("pricing_breakdown")
    public FareBreakdown getPricingBreakDown() {
        return pricingBreakDown;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

    @JsonProperty("flex_proposal")
    public RideProposal getFlexProposal() {
        return flexProposal;
    }

    @JsonProperty("proposal_type")
    public ScheduleStatus getProposalType() {
        return proposalType;
    }

    @JsonProperty("pricing_message")
    public String getPricingMessage() {
        return mPricingMessage;
    }

    @JsonProperty("currency_code")
    public String getCurrencyCode() {
        return currencyCode;
    }

    @JsonProperty("zoom_time_in_seconds")
    public int getZoomTimeInSeconds() {
        return zoomTimeInSeconds;
    }

    @JsonProperty("expense_code_type")
    public RequirementLevel getExpenseCodeType() {
        return expenseCodeType;
    }

    @JsonProperty("expense_code_details")
    public CodeEntryPrompt getExpenseCodeDetails() {
        return expenseCodeDetails;
    }
}
