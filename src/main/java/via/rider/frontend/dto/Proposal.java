/*
 * Proposal payload mapped to and from snake_case JSON through an annotated constructor and
 * annotated getters. The fields are protected and final, so subclasses can read them but nothing
 * reassigns them after construction. The flags are stored boxed, so an absent key stays null
 * instead of becoming false. Two getters collapse that null to false, while the highway flag
 * passes null through.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Proposal{
    protected final Long proposalId;
    protected final RideInfo rideInfo;
    protected final Double issueTime;
    protected final Double expiryTime;
    protected final Double timeToExpiry;
    /**
     * NON_NULL on these optional members keeps nulls out of serialized output instead of writing
     * JSON null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected final Boolean isSharedTaxiBeta;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected final Boolean isNew;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("is_highway")
    protected final Boolean isHighWay;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected final String mDescriptionLabel;

    @JsonCreator
    public Proposal(@JsonProperty("proposal_id") Long proposalId,
                    @JsonProperty("ride_info") RideInfo rideInfo,
                    @JsonProperty("issue_ts") Double issueTime,
                    @JsonProperty("expiry_ts") Double expiryTime,
                    @JsonProperty("time_to_expiry") Double timeToExpiry,
                    @JsonProperty("is_shared_taxi_beta") Boolean isSharedTaxiBeta,
                    @JsonProperty("is_new") Boolean isNew,
                    @JsonProperty("is_highway") Boolean isHighWay,
                    @JsonProperty("description_label") String descriptionLabel) {


        this.proposalId = proposalId;
        this.rideInfo = rideInfo;
        this.issueTime = issueTime;
        this.expiryTime = expiryTime;
        this.timeToExpiry = timeToExpiry;
        this.isSharedTaxiBeta = isSharedTaxiBeta;
        this.isNew = isNew;
        this.isHighWay = isHighWay;
        this.mDescriptionLabel = descriptionLabel;
    }

    @JsonProperty("proposal_id")
    public Long getProposalId() {
        return proposalId;
    }

    @JsonProperty("ride_info")
    public RideInfo getRideInfo() {
        return rideInfo;
    }

    @JsonProperty("issue_ts")
    public Double getIssueTime() {
        return issueTime;
    }

    @JsonProperty("expiry_ts")
    public Double getExpiryTime() {
        return expiryTime;
    }

    @JsonProperty("time_to_expiry")
    public Double getTimeToExpiry() {
        return timeToExpiry;
    }

    /**
     * A null flag, as left by an absent is_shared_taxi_beta key, reads as false, so this getter
     * never unboxes null.
     */
    @JsonProperty("is_shared_taxi_beta")
    public boolean isSharedTaxiBeta() {
        return isSharedTaxiBeta != null ? isSharedTaxiBeta : false;
    }

    /**
     * Uses the same null-to-false rule as isSharedTaxiBeta, so a proposal without is_new is
     * treated as not new.
     */
    @JsonProperty("is_new")
    public boolean isNew() {
        return isNew != null ? isNew : false;
    }

    /**
     * Unlike the two flags above, this returns the boxed value unchanged, so callers must check
     * for null before unboxing it.
     */
    @JsonProperty("is_highway")
    public Boolean isHighWay() {
        return isHighWay;
    }

    @JsonProperty("description_label")
    public String getDescriptionLabel() { return mDescriptionLabel; }

}
