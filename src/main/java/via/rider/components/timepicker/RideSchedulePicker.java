/*
 * Combines a day wheel and a time wheel into one scheduling view and reports the chosen ride slot.
 * A day change moves the time wheel to the same time of day on the new date. A time change
 * re-reads the current day. Both paths end in notifyScheduleChanged, which builds a RideSchedule
 * from the two wheels' selections. setTimeSlots feeds one slot list to both wheels and must run
 * before getDate or getRideSchedule, since the time wheel's slot list is built there. The outward
 * init listener fires once both wheels have reported initialization.
 */
package via.rider.components.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.frontend.recurring.RecurringSeriesType;
import via.rider.util.ViaLogger;

/**
 * Date and time picker component.
 */
public class RideSchedulePicker extends LinearLayout implements WheelPicker.PickerInitListener {

    private WheelDayPicker dayPicker;
    private WheelTimePicker timePicker;
    private ScheduleListener scheduleListener;
    /**
     * Copied into every RideSchedule that getRideSchedule builds; it changes only through
     * setRecurringType.
     */
    private RecurringSeriesType recurringType = RecurringSeriesType.OT;

    private static final ViaLogger LOGGER = ViaLogger.forClass(RideSchedulePicker.class);
    private WheelPicker.PickerInitListener pickerListener;
    private View disablerView;
    /**
     * Counts initialization callbacks from the two wheels since the last setTimeSlots.
     */
    private int initializedCount = 0;
    /**
     * Given in seconds: the time wheel multiplies by 1000, so 1800 makes each slot end 30 minutes
     * after its start.
     */
    private static final Long DEFAULT_DURATION = 1800L; // 30 minutes

    public RideSchedulePicker(Context context) {
        this(context, null);
    }

    public RideSchedulePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RideSchedulePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come first, because every findViewById below looks up children of this
        // layout.
        inflate(context, R.layout.single_day_picker, this);
        this.disablerView = findViewById(R.id.schedulerTimePickerDisabler);

        dayPicker = findViewById(R.id.daysPicker);
        dayPicker.setPickerInitializationFinishedListener(this);
        timePicker = findViewById(R.id.tpTimePicker);
        timePicker.setPickerInitializationFinishedListener(this);

        dayPicker.setOnDaySelectedListener(new WheelDayPicker.DaySelectedListener() {
            @Override
            public void onDaySelected(WheelDayPicker picker, int position, String name, Date date) {
                LOGGER.debug("CHECK_NOW, onDaySelected");
                // Moves the time wheel onto the new date before notifying, so the reported
                // schedule already uses the new day.
                timePicker.onDayChanged(date);
                notifyScheduleChanged();
            }

            @Override
            public void onScrollStarted() {
                // Touching the day wheel halts any time-wheel fling, so the two wheels do not move
                // at once.
                timePicker.stopScroll();
            }
        });

        // The day wheel itself receives day steps, so scrolling the time wheel across midnight
        // advances or rewinds the day wheel.
        timePicker.setDayChangeListener(dayPicker);
        timePicker.setScheduleListener(new ScheduleListener() {
            @Override
            public void onScheduleChanged(RideSchedule rideSchedule) {
                LOGGER.debug("CHECK_NOW, onScheduleChanged: " + dayPicker.getCurrentDate());
                // Keeps the time wheel's tracked date in step with the day wheel after a
                // time-driven day step.
                timePicker.onDayChanged(dayPicker.getCurrentDate());
                notifyScheduleChanged();
            }
        });
    }

    /**
     * Sets schedule listener for picker
     */
    public void setScheduleListener(ScheduleListener scheduleListener) {
        this.scheduleListener = scheduleListener;
    }

    /**
     * Adds 'now' values to day and time pickers
     */
    public void setShowNow(boolean startNow) {
        // The day wheel always gets show-now enabled; only the time wheel follows the argument.
        dayPicker.setShowNow(true);
        timePicker.setShowNow(startNow);
    }

    /**
     * @return the selected day combined with the selected start time
     */
    public Date getDate() {
        // getCurrentDate returns a fresh Date from Calendar.getTime, so setting its fields here
        // does not alter the stored day list.
        Date date = dayPicker.getCurrentDate();
        date.setHours(timePicker.getSelectedStartTime().getHours());
        date.setMinutes(timePicker.getSelectedStartTime().getMinutes());
        date.setSeconds(timePicker.getSelectedStartTime().getSeconds());
        return date;
    }

    /**
     * @return the selected day
     */
    public Date getSelectedDay() {
        return dayPicker.getCurrentDate();
    }

    public RideSchedule getRideSchedule() {
        final Date date = dayPicker.getCurrentDate();
        // Returns null when a blank row is selected or the start time is at or before the epoch;
        // formatSlot labels a zero start as the "now" row.
        if (date == null || timePicker.getSelectedStartTime().getTime() <= 0) {
            return null;
        }
        // Moves the slot's end clock time onto the selected day; for example, day Tue with slot
        // 10:00–10:30 gives end Tue 10:30.
        Date endTime = timePicker.getSelectedEndTime();
        date.setHours(endTime.getHours());
        date.setMinutes(endTime.getMinutes());
        date.setSeconds(endTime.getSeconds());
        // Each getCurrentDate call yields a separate Date, so the start, end and day values share
        // no object.
        return new RideSchedule(getDate(), date, dayPicker.getCurrentDate(), timePicker.getFormattedTimeFrame(), recurringType);
    }

    /**
     * Sets time slots for schedule picker
     */
    public void setTimeSlots(List<Date> scheduleTimes, Long duration) {
        if (dayPicker == null || timePicker == null) {
            LOGGER.debug("CHECK_NOW, setTimeSlots");
        } else {
            // Resetting lets the outward init listener fire again after both wheels reload.
            initializedCount = 0;
            dayPicker.setTimeSlots(scheduleTimes);
            // A null duration falls back to the 30-minute default.
            timePicker.setTimeSlots(scheduleTimes, duration == null ? DEFAULT_DURATION : duration);
            LOGGER.debug("CHECK_NOW, setTimeSlots = " + dayPicker.getCurrentDate());
            // Syncs the time wheel's tracked date, which onDayChanged compares against to skip
            // repeat updates.
            timePicker.setCurrentDate(dayPicker.getCurrentDate());
        }
    }

    /**
     * @param msTime select date by given timestamp
     */
    public void selectDate(long msTime) {
        // Zero or negative timestamps change nothing and are only logged.
        if (msTime > 0) {
            Date date = new Date(msTime);
            int indexOf = dayPicker.findItemPosition(date);
            // The day wheel moves only when the found position is at least 10, the first real day
            // row.
            if (indexOf - 10 >= 0) {
                dayPicker.setSelectedItemPosition(indexOf);
            }
            LOGGER.debug("CHECK_NOW, selectDate = " + dayPicker.getCurrentDate());
            timePicker.setCurrentDate(dayPicker.getCurrentDate());
            // A value of exactly 1 syncs the day without moving the time wheel.
            if (msTime > 1) {
                timePicker.selectTime(msTime);
            }
        } else {
            LOGGER.debug("CHECK_NOW, selectDate");
        }
    }

    private void notifyScheduleChanged() {
        if (scheduleListener != null) {
            // The listener receives null whenever getRideSchedule finds no complete selection.
            scheduleListener.onScheduleChanged(getRideSchedule());
        }
    }

    /**
     * Shows or hides the overlay that disables part of the picker
     */
    public void setPickerDisabled(boolean disabled) {
        disablerView.setVisibility(disabled ? VISIBLE : GONE);
    }

    /**
     * @return last day which is available on schedulePicker
     */
    public Date getLastAvailableDay() {
        return dayPicker.getLastAvailableDate();
    }

    public Date getLastAvailableTimeSlot() {
        return timePicker.getLastAvailableTimeSlot();
    }

    public Date resolveSlotForDate(Date selectedDate) {
        return timePicker.findLatestStartOnDay(selectedDate);
    }

    public void setRecurringType(RecurringSeriesType recurringType) {
        this.recurringType = recurringType;
    }

    public List<Calendar> getDays() {
        return dayPicker.getDays();
    }

    public void setPickerInitializationFinishedListener(WheelPicker.PickerInitListener listener) {
        this.pickerListener = listener;
    }

    @Override
    public void onPickerInitialized() {
        initializedCount++;
        // Uses >= rather than ==, so any callback after the second also reaches the outward
        // listener.
        if (initializedCount >= 2 && pickerListener != null) {
            LOGGER.debug("Picker initialized: " + initializedCount);
            pickerListener.onPickerInitialized();
        }
    }

    public void resetPickers() {
        if (dayPicker != null) {
            dayPicker.reset();
        }

        if (timePicker != null) {
            timePicker.reset();
        }
    }
}
