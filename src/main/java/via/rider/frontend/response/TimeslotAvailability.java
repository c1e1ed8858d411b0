/*
 * Describes time slot availability: a list of Long values from timeslot_opening_ts, a single slot
 * duration in seconds, and the series options offered. Jackson fills them through the annotated
 * constructor, which forwards uuid to BaseResponse, and the getters write them back under the same
 * keys.
 */
package via.rider.frontend.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import via.rider.frontend.recurring.SeriesOption;

public class TimeslotAvailability extends BaseResponse{

    private List<Long> mTimeslotOpeningTs;

    /**
     * Boxed Long, so an absent duration stays null instead of becoming 0.
     */
    private Long mTimeslotDurationSec;

    private List<SeriesOption> mPreScheduledRecurringSeriesTypes;

    @JsonCreator
    public TimeslotAvailability(@JsonProperty("uuid") final String uuid,
                                @JsonProperty("timeslot_opening_ts") List<Long> timeslotOpeningTs,
                                @JsonProperty("timeslot_duration_sec") Long timeslotDurationSec,
                                @JsonProperty("prescheduled_recurring_series_types") List<SeriesOption> preScheduledRecurringSeriesTypes) {

        super(uuid);

        mTimeslotOpeningTs = timeslotOpeningTs;
        mTimeslotDurationSec = timeslotDurationSec;
        mPreScheduledRecurringSeriesTypes = preScheduledRecurringSeriesTypes;
    }

    @JsonProperty("timeslot_opening_ts")
    public List<Long> getTimeslotOpeningTs() {
        return mTimeslotOpeningTs;
    }

    @JsonProperty("timeslot_duration_sec")
    public Long getTimeslotDurationSec() {
        return mTimeslotDurationSec;
    }

    /**
     * The method name differs from the key, and the annotation keeps the getter on
     * prescheduled_recurring_series_types.
     */
    @JsonProperty("prescheduled_recurring_series_types")
    public List<SeriesOption> getSeriesTypes() {
        return mPreScheduledRecurringSeriesTypes;
    }
}
