/*
 * Proposal built from five JSON fields: an id, a RideInfo and three Double timing values.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RideProposal extends Proposal {

    @JsonCreator
    public RideProposal(@JsonProperty("proposal_id") Long proposalId,
                        @JsonProperty("ride_info") RideInfo rideInfo,
                        @JsonProperty("issue_ts") Double issueMillis,
                        @JsonProperty("expiry_ts") Double expiryMillis,
                        @JsonProperty("time_to_expiry") Double timeToExpiryMillis) {
        // The superclass takes nine arguments; the last four are always passed null, so a
        // RideProposal never sets them from JSON.
        super(proposalId, rideInfo, issueMillis, expiryMillis,
                timeToExpiryMillis, null, null, null, null);
    }
}
