/*
 * Shows one wheel row per distinct calendar day found in the ride time slots, with blank rows at
 * both ends. Row index i maps to days[i - 10]. Slots are normalized to the end of their day,
 * de-duplicated, sorted and formatted, and "today" is labelled specially when show-now is on.
 * Selections go out through DaySelectedListener. As a DayChangeListener, the wheel lets the time
 * wheel step it one day forward or back.
 */
package via.rider.components.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.util.ViaLogger;
import via.rider.util.DateFormatter;

/**
 * Day picker component for wheel picker.
 */
public class WheelDayPicker extends WheelPicker implements DayChangeListener {

    /**
     * Adapter row index including the blank padding, kept in step with the base picker through
     * setSelectedItemPosition.
     */
    private int selectedPosition = 0;
    private DaySelectedListener daySelectedListener;
    /**
     * Sorted calendars, one per day, each set to 23:59:59; index is the row index minus 10.
     */
    private List<Calendar> days = new ArrayList<>();
    private SimpleDateFormat dateFormat;
    private WheelAdapter adapter;
    private static final ViaLogger LOGGER = ViaLogger.forClass(WheelDayPicker.class);
    private int pendingPosition;
    /**
     * setDays resets this to 0, and getDefaultItemPosition reports it to the base picker.
     */
    private int defaultPosition;

    public WheelDayPicker(Context context) {
        this(context, null);
    }

    public WheelDayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Produces labels of the form weekday, locale date pattern, four-digit year, in the
        // current locale.
        dateFormat = new SimpleDateFormat("EEE, " + DateFormatter.getDatePattern() + ", yyyy", getCurrentLocale());
        adapter = new WheelAdapter();
        setAdapter(adapter);
    }

    @Override
    protected void onItemSelected(int i, String item) {
        selectedPosition = i;
        // getDayAt returns null for padding rows, so listeners can receive a null date.
        Date day = getDayAt(i);
        if (daySelectedListener != null) {
            daySelectedListener.onDaySelected(this, i, item, day);
        }
    }

    @Override
    protected void onItemScrolled(int i, String item) {
        String emptyText = getResources().getString(R.string.scheduler_empty_item);
        // Only blank rows cause a snap. For example, with 5 days the count is 25, so scrolling to
        // row 22 snaps to row 14, the last day.
        if (item.equals(emptyText)) {
            if (i < 10) {
                setSelectedItemPosition(10);
                onItemSelected(10, adapter.getItem(10));
            } else if (i >= adapter.getCount() - 10) {
                setSelectedItemPosition(adapter.getCount() - 10 - 1);
                int safeIndex = adapter.getCount() - 10 - 1;
                onItemSelected(safeIndex, adapter.getItem(safeIndex));
            }
        }
    }

    @Override
    public int getDefaultItemPosition() {
        return defaultPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && daySelectedListener != null) {
            daySelectedListener.onScrollStarted();
            // A touch first stops the time wheel, then re-sends the current day so the time wheel
            // re-aligns to it.
            prepareForTouch();
            LOGGER.debug("CHECK_NOW, mNewCurrentPosition = " + selectedPosition);
            onItemSelected(selectedPosition, currentAdapter.getItem(selectedPosition));
        }
        return super.onTouchEvent(event);
    }

    public void setTimeSlots(List<Date> allTimeSlots) {
        // A null or empty list keeps the previously shown days.
        if (allTimeSlots == null || allTimeSlots.isEmpty()) {
            return;
        }
        Observable<Calendar> dateSegments = Observable.fromIterable(allTimeSlots)
                .map(this::toCalendar);
        // Each slot becomes 23:59:59.000 of its day, so distinct() collapses 09:00 and 14:30 on
        // the same day into one entry.
        loadItems(dateSegments.distinct(), this::setDays);
    }

    /**
     * Converts date to calendar set to the last second of that day
     */
    private Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getMaximum gives 23, 59 and 59 for hour, minute and second, the last whole second of the
        // day.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public void setDays(List<Calendar> scheduleTimes) {
        // Sorts chronologically through Calendar.compareTo; the raw comparator only casts and
        // delegates.
        Collections.sort(scheduleTimes, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareCalendars((Calendar) o1, (Calendar) o2);
            }

            public int compareCalendars(Calendar calendar1, Calendar calendar2) {
                return calendar1.compareTo(calendar2);
            }

        });
        // The label list is padding, formatted days, padding, while this.days holds only the days,
        // which gives the constant offset of 10.
        List days = new ArrayList(getEmptyItems());
        for (Calendar scheduleTime : scheduleTimes) {
            days.add(formatDate(scheduleTime.getTime()));
        }
        days.addAll(getEmptyItems());
        this.days.clear();
        this.days.addAll(scheduleTimes);
        adapter.setItems(days);
        // Row 10 is the earliest day.
        setSelectedItemPosition(10);
        defaultPosition = pendingPosition = 0;
    }

    @Override
    public void setSelectedItemPosition(int position) {
        super.setSelectedItemPosition(position);
        selectedPosition = position;
    }

    @Override
    protected String formatDate(Date date) {
        Date emptyStateDate = new Date();
        // Compares year, month and day in local time, so any slot day equal to today shows the
        // "today" text while show-now is on.
        if (isShowNow() && date.getYear() == emptyStateDate.getYear()
                && date.getMonth() == emptyStateDate.getMonth()
                && date.getDate() == emptyStateDate.getDate()) {
            return getCurrentTimeText();
        } else {
            return dateFormat.format(date);
        }
    }

    /**
     * Sets day selection listener for day picker
     */
    public void setOnDaySelectedListener(DaySelectedListener daySelectedListener) {
        this.daySelectedListener = daySelectedListener;
    }

    /**
     * @return the selected day if exist
     */
    public Date getCurrentDate() {
        return getDayAt(super.getCurrentItemPosition());
    }

    private Date getDayAt(int dayPos) {
        int correctDayPosition = dayPos - 10;
        // Indices outside the days list, including blank rows, yield null.
        return days.size() > correctDayPosition && correctDayPosition >= 0 ? days.get(correctDayPosition).getTime() : null;
    }

    @Override
    public void moveNext() {
        // Called by the time wheel when a scroll crosses into a later day.
        if (adapter != null && adapter.getCount() > selectedPosition) {
            selectedPosition += 1;
            setSelectedItemPosition(selectedPosition);
        }
    }

    @Override
    public void movePrevious() {
        // Called by the time wheel when a scroll crosses into an earlier day; it stops at row 0.
        if (selectedPosition > 0) {
            selectedPosition -= 1;
            setSelectedItemPosition(selectedPosition);
        }
    }

    @Override
    public void onScrollFinished() {
        stopScroll();
    }

    @Override
    protected String getCurrentTimeText() {
        return getResources().getString(R.string.scheduler_today);
    }

    public List<Calendar> getDays() {
        return days != null ? days : new ArrayList<>();
    }

    public Date getLastAvailableDate() {
        // With no days loaded, the current moment is returned instead.
        return days != null && !days.isEmpty() ? days.get(days.size() - 1).getTime() : new Date();
    }

    /**
     * Listener for day picker selection.
     */
    public interface DaySelectedListener {

        /**
         * Selected item listener that handles selection.
         * @param dayPicker WheelDayPicker component
         * @param position Position of selected item
         * @param item Text of selected item
         * @param date Date of selected item
         */
        void onDaySelected(WheelDayPicker dayPicker, int position, String item, Date date);

        /**
         * Called when the user touches the day picker.
         */
        void onScrollStarted();
    }
}
