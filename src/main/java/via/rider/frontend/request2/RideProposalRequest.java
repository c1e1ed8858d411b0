/*
 * Carries a single proposal id, which may be null, together with the session, city id and client
 * details handed to ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

/**
 * This request carries an accountSession and a proposal id
 *
 */

public class RideProposalRequest extends ContextualRequest {

    private final Long proposalId;

    @JsonCreator
    public RideProposalRequest(@JsonProperty("whos_asking") AccountSession accountSession,
                               @JsonProperty("proposal_id") Long proposalId,
                               @JsonProperty("city_id") Long cityId,
                               @JsonProperty("client_details") ClientContext clientContext) {
        // The creator takes session, proposal id, city, client details in that order; the
        // ContextualRequest call reorders them to session, city, client.
        super(accountSession, cityId, clientContext);
        this.proposalId = proposalId;
    }

    @JsonProperty("proposal_id")
    public Long getProposalId() {
        return proposalId;
    }

}
