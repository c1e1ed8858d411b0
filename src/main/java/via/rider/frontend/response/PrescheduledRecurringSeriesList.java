/*
 * Gathers several prescheduled recurring series, a flat list of rides and a pricing message from
 * one JSON response. Jackson fills all three through the annotated constructor, which passes uuid
 * on to BaseResponse, and each getter returns its value under the key it was read from.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.recurring.PrescheduledRecurringSeries;
import via.rider.frontend.recurring.PrescheduledRide;

public class PrescheduledRecurringSeriesList extends BaseResponse {

    /**
     * Both lists are stored and returned as received, not copied.
     */
    private List<PrescheduledRecurringSeries> mPrescheduledRecurringSeries;
    /**
     * Rides are kept in a single list, apart from the series list. Nothing here groups them by
     * series, so any pairing is left to the caller.
     */
    private List<PrescheduledRide> mPrescheduledRecurringSeriesRides;
    /**
     * Null when pricing_message is missing.
     */
    private String mPricingMessage;

    @JsonCreator
    public PrescheduledRecurringSeriesList(@JsonProperty("uuid") final String uuid,
                                           @JsonProperty("prescheduled_recurring_series") final List<PrescheduledRecurringSeries> prescheduledRecurringSeries,
                                           @JsonProperty("prescheduled_recurring_series_rides") final List<PrescheduledRide> prescheduledRecurringSeriesRides,
                                           @JsonProperty("pricing_message") String pricingMessage) {

        super(uuid);

        mPrescheduledRecurringSeries = prescheduledRecurringSeries;
        mPrescheduledRecurringSeriesRides = prescheduledRecurringSeriesRides;
        mPricingMessage = pricingMessage;

    }

    @JsonProperty("prescheduled_recurring_series")
    public List<PrescheduledRecurringSeries> getPrescheduledRecurringSeries() {
        return mPrescheduledRecurringSeries;
    }

    @JsonProperty("prescheduled_recurring_series_rides")
    public List<PrescheduledRide> getPrescheduledRecurringSeriesRides() {
        return mPrescheduledRecurringSeriesRides;
    }

    @JsonProperty("pricing_message")
    public String getPricingMessage() {
        return mPricingMessage;
    }
}
