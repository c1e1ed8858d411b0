/*
 * Response for a ride summary card: header, sub header and action button title strings, a
 * RideReceipt under ride_summary and an ExecuteActionInfo under execute_action. Jackson builds it
 * through the annotated constructor, and each getter writes its value back under the same key.
 * Because it implements Serializable, the types it holds must also be serializable for a populated
 * instance to be written with Java serialization.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import via.rider.frontend.support.model.ExecuteActionInfo;
import via.rider.frontend.support.model.RideReceipt;

public class RideSummaryCardMessage extends BaseResponse implements Serializable {
    private String mHeader;
    private String mSubHeader;
    /**
     * The button title arrives separately from execute_action, and nothing here checks that one is
     * present when the other is.
     */
    private String mActionButtonTitle;
    private RideReceipt mRideSummary;
    private ExecuteActionInfo mExecuteAction;


    @JsonCreator
    public RideSummaryCardMessage(@JsonProperty("uuid")         String uuid,
                                  @JsonProperty("header")        String header,
                                  @JsonProperty("sub_header")    String subHeader,
                                  @JsonProperty("action_button_title")   String actionButtonTitle,
                                  @JsonProperty("ride_summary")  RideReceipt rideSummary,
                                  @JsonProperty("execute_action")ExecuteActionInfo executeAction) {
        super(uuid);
        mHeader = header;
        mSubHeader = subHeader;
        mActionButtonTitle = actionButtonTitle;
        mRideSummary = rideSummary;
        mExecuteAction = executeAction;
    }

    @JsonProperty("header")
    public String getHeader() {
        return mHeader;
    }

    @JsonProperty("sub_header")
    public String getSubHeader() {
        return mSubHeader;
    }

    @JsonProperty("action_button_title")
    public String getActionButtonTitle() {
        return mActionButtonTitle;
    }

    @JsonProperty("ride_summary")
    public RideReceipt getRideSummary() {
        return mRideSummary;
    }

    @JsonProperty("execute_action")
    public ExecuteActionInfo getExecuteAction() {
        return mExecuteAction;
    }
}
