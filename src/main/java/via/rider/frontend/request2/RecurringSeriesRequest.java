/*
 * Describes a recurring series of prescheduled rides: the details of each ride, the details of the
 * series itself and an end timestamp. These are sent with the session, city and client details.
 * Jackson builds it through the constructor and writes each part back under the same key it was
 * read from.
 */
package via.rider.frontend.request2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.frontend.recurring.RecurringRide;

public class RecurringSeriesRequest extends ContextualRequest {

    /**
     * Ride-level details, read from and written to prescheduled_recurring_series_ride_details.
     */
    private PrescheduledRideDetails mPrescheduledRecurringSeriesRideDetails;
    /**
     * Series-level details, held as a RecurringRide under prescheduled_recurring_series_details.
     * This key differs from the one above only by the word ride, so take care not to swap them.
     */
    private RecurringRide mPrescheduledRecurringSeriesDetails;
    /**
     * Boxed Long read from end_date_timestamp, so an absent end date stays null; no unit
     * conversion is done here.
     */
    private Long mEndTs;

    @JsonCreator
    public RecurringSeriesRequest(@JsonProperty("whos_asking") AccountSession whos_asking,
                                  @JsonProperty("city_id") Long city_id,
                                  @JsonProperty("prescheduled_recurring_series_ride_details") PrescheduledRideDetails prescheduledRecurringSeriesRideDetails,
                                  @JsonProperty("prescheduled_recurring_series_details") RecurringRide prescheduledRecurringSeriesDetails,
                                  @JsonProperty("end_date_timestamp")Long endTs,
                                  @JsonProperty("client_details") ClientContext client_details) {
        super(whos_asking, city_id, client_details);
        this.mPrescheduledRecurringSeriesRideDetails = prescheduledRecurringSeriesRideDetails;
        this.mPrescheduledRecurringSeriesDetails = prescheduledRecurringSeriesDetails;
        this.mEndTs = endTs;
    }

    @JsonProperty("prescheduled_recurring_series_ride_details")
    public PrescheduledRideDetails getPrescheduledRecurringSeriesRideDetails() {
        return mPrescheduledRecurringSeriesRideDetails;
    }

    @JsonProperty("prescheduled_recurring_series_details")
    public RecurringRide getPrescheduledRecurringSeriesDetails() {
        return mPrescheduledRecurringSeriesDetails;
    }

    @JsonProperty("end_date_timestamp")
    public Long getEndTs() {
        return mEndTs;
    }
}
