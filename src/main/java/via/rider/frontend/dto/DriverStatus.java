/*
 * Driver state plus title and subtitle, parsed from JSON with the state defaulting to assigned
 * when absent or null.
 */
package via.rider.frontend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DriverStatus implements Serializable {

    private final DriverStateType mDriverStateType;

    private final String mTitle;

    /**
     * Unlike the other two fields this one is not final, though nothing here reassigns it after
     * construction.
     */
    private String mSubTitle;

    @JsonCreator
    public DriverStatus(@JsonProperty("state") DriverStateType driverStateType, @JsonProperty("title") String title,
                        @JsonProperty("sub_title") String subTitle)
    {
        // Example: a payload with only "title" yields state assigned, so getDriverStateType never
        // returns null.
        mDriverStateType = driverStateType == null ? DriverStateType.assigned : driverStateType;
        mTitle = title;
        mSubTitle = subTitle;
    }

    @JsonProperty("state")
    public DriverStateType getDriverStateType() {
        return mDriverStateType;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("sub_title")
    public String getSubTitle() {
        return mSubTitle;
    }

}
