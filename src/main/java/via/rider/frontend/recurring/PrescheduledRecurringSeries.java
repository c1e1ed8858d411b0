/*
 * Holds an immutable recurring series that Jackson reads from JSON and writes back. Each getter is
 * annotated with the same snake_case key that its constructor parameter reads, so a round trip
 * keeps the field names. Jackson binds the nested details object as a RecurringRide.
 */
package via.rider.frontend.recurring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A booked recurring series: its id (the prescheduled_recurring_series_id of its rides), what is
 * repeated, and how many rides it holds. A missing key leaves its field null.
 */
public class PrescheduledRecurringSeries implements Serializable {

    /**
     * The fields are set once in the constructor and there are no setters, so a changed series
     * means building a new object.
     */
    private final Long mId;
    private final RecurringRide mPrescheduledRecurringSeriesDetails;
    private final Integer mRidesNumber;

    @JsonCreator
    public PrescheduledRecurringSeries(@JsonProperty("id") Long id,
                                       @JsonProperty("prescheduled_recurring_series_details") RecurringRide details,
                                       @JsonProperty("rides_number") Integer ridesNumber) {
        mId = id;
        mPrescheduledRecurringSeriesDetails = details;
        mRidesNumber = ridesNumber;
    }

    @JsonProperty("id")
    public Long getId() {
        return mId;
    }

    @JsonProperty("prescheduled_recurring_series_details")
    public RecurringRide getPrescheduledRecurringSeriesDetails() {
        return mPrescheduledRecurringSeriesDetails;
    }

    @JsonProperty("rides_number")
    public Integer getRidesNumber() {
        // This is a boxed Integer that may be null, so callers must check it before unboxing it
        // into an int.
        return mRidesNumber;
    }
}
