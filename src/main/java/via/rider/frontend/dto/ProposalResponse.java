/*
 * Response wrapper pairing a Proposal with its supplier, proposal type, optional announcement,
 * currency, labels, info message and drop-off ETA, all read from JSON through one annotated
 * constructor. Every field is final and set once there, and each getter returns the stored
 * reference unchanged, so nested objects are shared with the caller. Primitive flags default to
 * false when their keys are absent, while every object field stays null.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProposalResponse {

    private final ScheduleStatus proposalType;
    private final Proposal proposal;
    private final RideSupplier rideSupplier;
    private final Announcement announcement;
    private final boolean isSecondProposal;
    private final String currency;
    protected final String categoryLabel;
    private final boolean isWav;
    private final String rideCategoryLabel;
    private final InfoMessage proposalInfoText;
    private final DropoffEta doEtaInfo;

    /**
     * The two booleans are primitives, so an absent is_2nd_proposal or is_wav_private yields false
     * rather than null. Every other argument is stored exactly as given, null included.
     */
    @JsonCreator
    public ProposalResponse(@JsonProperty("proposal_type") ScheduleStatus proposalType,
                            @JsonProperty("proposal") Proposal proposal,
                            @JsonProperty("ride_supplier") RideSupplier rideSupplier,
                            @JsonProperty("announcement") Announcement announcement,
                            @JsonProperty("is_2nd_proposal") boolean isSecondProposal,
                            @JsonProperty("currency") String currency,
                            @JsonProperty("category_label") String categoryLabel,
                            @JsonProperty("is_wav_private") boolean isWav,
                            @JsonProperty("ride_category_label") String rideCategoryLabel,
                            @JsonProperty("proposal_info_text") InfoMessage proposalInfoText,
                            @JsonProperty("dropoff_eta_info") DropoffEta doEtaInfo) {
        this.proposalType = proposalType;
        this.proposal = proposal;
        this.rideSupplier = rideSupplier;
        this.announcement = announcement;
        this.isSecondProposal = isSecondProposal;
        this.currency = currency;
        this.categoryLabel = categoryLabel;
        this.isWav = isWav;
        this.rideCategoryLabel = rideCategoryLabel;
        this.proposalInfoText = proposalInfoText;
        this.doEtaInfo = doEtaInfo;
    }

    @JsonProperty("proposal")
    public Proposal getProposal() {
        return proposal;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier() {
        return rideSupplier;
    }

    @JsonProperty("proposal_type")
    public ScheduleStatus getProposalType() {
        return proposalType;
    }

    @JsonProperty("announcement")
    public Announcement getAnnouncement() {
        return announcement;
    }

    /**
     * Backed by the is_2nd_proposal key. The Java name spells out Second where the JSON key uses a
     * digit, so search by key when tracing it.
     */
    @JsonProperty("is_2nd_proposal")
    public boolean isSecondProposal() {
        return isSecondProposal;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("category_label")
    public String getCategoryLabel() {
        return categoryLabel;
    }

    /**
     * Reads and writes the is_wav_private key. The getter name drops the private part, so trace
     * this flag by its JSON key.
     */
    @JsonProperty("is_wav_private")
    public boolean isWav() {
        return isWav;
    }

    @JsonProperty("ride_category_label")
    public String getRideCategoryLabel() {
        return rideCategoryLabel;
    }

    @JsonProperty("proposal_info_text")
    public InfoMessage getProposalInfoText() {
        return proposalInfoText;
    }

    /**
     * Holds the dropoff_eta_info object, which is null when the JSON has no such key.
     */
    @JsonProperty("dropoff_eta_info")
    public DropoffEta getDoEtaInfo() {
        return doEtaInfo;
    }
}
