/*
 * Wraps a RideFeedback object in a request that also carries the session, city and client details
 * from ContextualRequest. Jackson builds it from the feedback key and writes the same key back
 * through getFeedback.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideFeedback;

public class FeedbackRequest extends ContextualRequest {
    /**
     * Held as received; this class does not inspect the contents of the feedback.
     */
    private RideFeedback feedback;

    @JsonCreator
    public FeedbackRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                           @JsonProperty("city_id") Long city_id,
                           @JsonProperty("feedback") RideFeedback feedback,
                           @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        this.feedback = feedback;
    }

    @JsonProperty("feedback")
    public RideFeedback getFeedback() {
        return feedback;
    }
}
