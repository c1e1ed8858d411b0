/*
 * One selectable series type with its display title and subtitle, as received in JSON.
 * isOneTimeType applies the same OT check as RecurringRide.isSingleRide.
 */
package via.rider.frontend.recurring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SeriesOption implements Serializable {

    private RecurringSeriesType mType;
    private String mTitle;
    private String mSubTitle;

    @JsonCreator
    public SeriesOption(@JsonProperty("type") RecurringSeriesType type,
                        @JsonProperty("title") String title,
                        @JsonProperty("subtitle") String subtitle) {
        mType = type;
        mTitle = title;
        mSubTitle = subtitle;
    }

    @JsonProperty("type")
    public RecurringSeriesType getType() {
        return mType;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("subtitle")
    public String getSubTitle() {
        return mSubTitle;
    }

    @JsonIgnore
    public boolean isOneTimeType() {
        return RecurringSeriesType.OT.equals(mType);
    }
}
