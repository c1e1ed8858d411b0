/*
 * Pairs a ride cancellation fee with a follow-up survey. Jackson fills both from the
 * "cancellation" and "feedback_details" keys and writes them back under the same keys, while
 * BaseResponse holds the uuid.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.RideCancellationFee;
import via.rider.frontend.dto.Survey;

public class CancellationFeedback extends BaseResponse
{
    private RideCancellationFee cancellation;
    /**
     * Uses the same Survey type and key as FeedbackResponse2, so both responses parse survey data
     * the same way.
     */
    private Survey feedbackDetails;

    @JsonCreator
    public CancellationFeedback(@JsonProperty("uuid") String uuid,
                                @JsonProperty("cancellation") RideCancellationFee cancellation,
                                @JsonProperty("feedback_details") Survey feedbackDetails)
    {
        super(uuid);
        this.cancellation = cancellation;
        this.feedbackDetails = feedbackDetails;
    }

    @JsonProperty("cancellation") public RideCancellationFee getCancellation() { return this.cancellation; }

    @JsonProperty("feedback_details") public Survey getFeedbackDetails() { return this.feedbackDetails; }
}
