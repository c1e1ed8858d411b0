/*
 * Holds the "feedback_response_text" string and a Survey read from "feedback_details", plus the
 * uuid kept by BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import via.rider.frontend.dto.Survey;

public class FeedbackResponse2 extends BaseResponse
{
    private String feedbackResponseText;
    private Survey feedbackDetails;

    @JsonCreator
    public FeedbackResponse2(@JsonProperty("uuid") String uuid,
                                     @JsonProperty("feedback_response_text") String feedbackResponseText,
                                     @JsonProperty("feedback_details") Survey feedbackDetails)
    {
        super(uuid);
        this.feedbackResponseText = feedbackResponseText;
        this.feedbackDetails = feedbackDetails;
    }

    @JsonProperty("feedback_response_text") public String getFeedbackResponseText() { return this.feedbackResponseText; }

    /**
     * The getter's name differs from the field's, but this getter and the constructor both use the
     * "feedback_details" key, so renaming the getter leaves the JSON unchanged.
     */
    @JsonProperty("feedback_details") public Survey getRiderFeedbackDetailsOptions() { return this.feedbackDetails; }
}
