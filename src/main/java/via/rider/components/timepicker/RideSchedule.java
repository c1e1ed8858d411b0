/*
 * Plain value holder. Both constructors set the slot, and the longer one also sets the text, the
 * end day and the recurrence. After construction, only the end day and the recurrence can change.
 * Fields the two-argument constructor leaves out stay null until they are set. Implementing
 * Serializable lets instances be written with Java serialization.
 */
package via.rider.components.timepicker;

import java.io.Serializable;
import java.util.Date;

import via.rider.frontend.recurring.RecurringSeriesType;

/**
 * A pickup time window picked on the schedule picker: the start and end of the time slot, the
 * formatted slot text, how the ride repeats and the day the series ends (for a one-time ride, the
 * selected day).
 */
public class RideSchedule implements Serializable {

    private Date startTime;
    private Date endTime;
    /**
     * Stays null after the two-argument constructor until setEndDate is called.
     */
    private Date endDate;
    private String timeRange;
    /**
     * Null after the two-argument constructor until setRecurringType is called.
     */
    private RecurringSeriesType recurringType;

    /**
     * A time slot from start to end with no series details.
     */
    public RideSchedule(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public RideSchedule(Date startTime, Date endTime, Date endDate, String timeRange,
                        RecurringSeriesType recurringType) {
        this(startTime, endTime);
        this.endDate = endDate;
        this.timeRange = timeRange;
        this.recurringType = recurringType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The slot as shown on the time wheel, e.g. "10:00 - 10:30".
     */
    public String getTimeRange() {
        return timeRange;
    }

    public RecurringSeriesType getRecurringType() {
        return recurringType;
    }

    public void setRecurringType(RecurringSeriesType recurringType) {
        this.recurringType = recurringType;
    }

    @Override
    public String toString() {
        // Lists all five fields, nulls included, for logging.
        return "RideSchedule{startTime=" + startTime + ", endTime=" + endTime + ", endDate=" + endDate
                + ", timeRange='" + timeRange + "', recurringType=" + recurringType + '}';
    }
}
