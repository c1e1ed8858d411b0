/*
 * Holds one prescheduled recurring series together with a list of its rides, as read from one JSON
 * response. The constructor forwards uuid to BaseResponse and stores both values, and the getters
 * expose them under the same keys used for reading.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import via.rider.frontend.recurring.PrescheduledRecurringSeries;
import via.rider.frontend.recurring.PrescheduledRide;

public class PrescheduledRecurringSeriesInfo extends BaseResponse {
    private PrescheduledRecurringSeries mPrescheduledRecurringSeries;
    /**
     * Declared as ArrayList, so Jackson builds an ArrayList for this parameter. The getter returns
     * that same instance, not a copy, so any change a caller makes to it also shows here.
     */
    private ArrayList<PrescheduledRide> mPrescheduledRecurringSeriesRides;

    @JsonCreator
    public PrescheduledRecurringSeriesInfo(@JsonProperty("uuid") final String uuid,
                                           @JsonProperty("prescheduled_recurring_series") final PrescheduledRecurringSeries series,
                                           @JsonProperty("prescheduled_recurring_series_rides") final ArrayList<PrescheduledRide> prescheduledRecurringSeriesRides) {

        super(uuid);

        mPrescheduledRecurringSeries = series;
        mPrescheduledRecurringSeriesRides = prescheduledRecurringSeriesRides;

    }

    @JsonProperty("prescheduled_recurring_series")
    public PrescheduledRecurringSeries getPrescheduledRecurringSeries() {
        return mPrescheduledRecurringSeries;
    }

    @JsonProperty("prescheduled_recurring_series_rides")
    public ArrayList<PrescheduledRide> getPrescheduledRecurringSeriesRides() {
        return mPrescheduledRecurringSeriesRides;
    }
}
