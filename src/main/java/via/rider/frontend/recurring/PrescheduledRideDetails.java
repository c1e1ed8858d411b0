/*
 * Holds the opening and closing time-slot timestamps of a prescheduled ride, read from and written
 * to JSON under the same keys. Both are boxed Longs stored as received, so either may be null, and
 * nothing here checks their order.
 */
package via.rider.frontend.recurring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PrescheduledRideDetails implements Serializable {
    private Long mOpeningTimeSlotsTs;
    private Long mClosingTimeSlotsTs;

    @JsonCreator
    public PrescheduledRideDetails(@JsonProperty("opening_timeslot_ts") Long openingTimeSlotsTs,
                                   @JsonProperty("closing_timeslot_ts") Long closingTimeSlotsTs) {
        mOpeningTimeSlotsTs = openingTimeSlotsTs;
        mClosingTimeSlotsTs = closingTimeSlotsTs;

    }

    @JsonProperty("opening_timeslot_ts")
    public Long getOpeningTimeSlotsTs() {
        return mOpeningTimeSlotsTs;
    }

    @JsonProperty("closing_timeslot_ts")
    public Long getClosingTimeSlotsTs() {
        return mClosingTimeSlotsTs;
    }
}
