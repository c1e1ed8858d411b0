/*
 * Bundles a feedback object and a tipping options object, each read from its own key in one JSON
 * response. The constructor hands uuid to BaseResponse and keeps both parts, and the getters
 * return them unchanged.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FeedbackAndTippingParams extends BaseResponse {
    /**
     * Either field is null when its key is absent from the JSON, and one being set says nothing
     * about the other.
     */
    private RideFeedbackResponse mFeedbackParams;
    private TippingOptions mTippingParams;

    @JsonCreator
    public FeedbackAndTippingParams(@JsonProperty("uuid") String uuid,
                                    @JsonProperty("feedback_params") RideFeedbackResponse feedbackParams,
                                    @JsonProperty("tipping_params") TippingOptions tippingParams) {
        super(uuid);
        mFeedbackParams = feedbackParams;
        mTippingParams = tippingParams;
    }

    @JsonProperty("feedback_params")
    public RideFeedbackResponse getFeedbackParams() {
        return mFeedbackParams;
    }

    @JsonProperty("tipping_params")
    public TippingOptions getTippingParams() {
        return mTippingParams;
    }
}
