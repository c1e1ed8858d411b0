/*
 * Wraps a single text reply to feedback, read from and written to the key feedback_response_text.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FeedbackResponse extends BaseResponse {

    private final String feedbackResponseText;

    @JsonCreator
    public FeedbackResponse(@JsonProperty("uuid") String uuid,
                            @JsonProperty("feedback_response_text") String feedbackResponseText) {
        super(uuid);
        this.feedbackResponseText = feedbackResponseText;
    }

    /**
     * The explicit name keeps this getter on the constructor's key; without it Jackson would name
     * the property feedbackText.
     */
    @JsonProperty("feedback_response_text")
    public String getFeedbackText() {
        return feedbackResponseText;
    }
}
