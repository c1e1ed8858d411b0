/*
 * Identifies one ride within a prescheduled recurring series by its own id and its series id, with
 * time-slot details nested. equals compares both ids while hashCode uses the id alone, which stays
 * consistent because equal rides always share an id.
 */
package via.rider.frontend.recurring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PrescheduledRide implements Serializable {
    private Long mId;
    private PrescheduledRideDetails mPrescheduledRecurringSeriesRideDetails;
    private Long mSeriesId;

    @JsonCreator
    public PrescheduledRide(@JsonProperty("id") Long id,
                            @JsonProperty("prescheduled_recurring_series_ride_details") PrescheduledRideDetails details,
                            @JsonProperty("prescheduled_recurring_series_id") Long seriesId) {
        mId = id;
        mPrescheduledRecurringSeriesRideDetails = details;
        mSeriesId = seriesId;
    }

    @JsonProperty("id")
    public Long getId() {
        return mId;
    }

    @JsonProperty("prescheduled_recurring_series_ride_details")
    public PrescheduledRideDetails getPrescheduledRecurringSeriesRideDetails() {
        return mPrescheduledRecurringSeriesRideDetails;
    }

    @JsonProperty("prescheduled_recurring_series_id")
    public Long getSeriesId() {
        return mSeriesId;
    }

    @Override
    public int hashCode() {
        // Needs a non-null id, else NullPointerException; intValue keeps only the low 32 bits, so
        // ids 1 and 4294967297 both hash to 1.
        return mId.intValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PrescheduledRide))
            return false;
        PrescheduledRide other = (PrescheduledRide) obj;
        // Calls equals on the other ride's ids, so both rides need a non-null id and series id;
        // the nested details are not compared.
        return other.getId().equals(getId()) && other.getSeriesId().equals(getSeriesId());
    }
}
