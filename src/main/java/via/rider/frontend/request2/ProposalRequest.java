/*
 * Refers to one proposal by its id, sent with the session, city and client details from
 * ContextualRequest.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;

public class ProposalRequest extends ContextualRequest {
    /**
     * Boxed and NON_NULL, so when no proposal_id is given the field stays null and the key is left
     * out of the written JSON.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final Long proposalId;

    @JsonCreator
    public ProposalRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                           @JsonProperty("city_id") Long city_id,
                           @JsonProperty("client_details") ClientContext client_details,
                           @JsonProperty("proposal_id") Long proposalId) {
        super(whos_asking, city_id, client_details);
        this.proposalId = proposalId;
    }

    @JsonProperty("proposal_id")
    public Long getProposalId() {
        return proposalId;
    }
}
