/*
 * Carries what the server returns for rating a ride: the ride supplier, the dialog content under
 * feedback_info, and a list of forms under stars_details. Jackson fills all three through the
 * constructor, and the getters write them back under the same keys; uuid is handed to
 * BaseResponse.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.dto.DialogContent;
import via.rider.frontend.dto.FeedbackForm;
import via.rider.frontend.dto.RideSupplier;

public class RideFeedbackResponse extends BaseResponse
{
    private RideSupplier mRideSupplier;
    private DialogContent mFeedbackInfo;
    private List<FeedbackForm> mFeedbackStarsDetailsList;

    /**
     * Values are assigned as received, and a missing key leaves its field null;
     * getFeedbackStarsDetailsList returns the stored list itself, not a copy.
     */
    @JsonCreator
    public RideFeedbackResponse(@JsonProperty("uuid") String uuid,
                                @JsonProperty("ride_supplier") RideSupplier rideSupplier,
                                @JsonProperty("feedback_info") DialogContent feedbackInfo,
                                @JsonProperty("stars_details") List<FeedbackForm> feedbackStarsDetailsList)
    {
        super(uuid);
        mRideSupplier = rideSupplier;
        mFeedbackInfo = feedbackInfo;
        mFeedbackStarsDetailsList = feedbackStarsDetailsList;
    }

    @JsonProperty("ride_supplier")
    public RideSupplier getRideSupplier()
    {
        return mRideSupplier;
    }

    @JsonProperty("feedback_info")
    public DialogContent getFeedbackInfo()
    {
        return mFeedbackInfo;
    }

    @JsonProperty("stars_details")
    public List<FeedbackForm> getFeedbackStarsDetailsList()
    {
        return mFeedbackStarsDetailsList;
    }
}
