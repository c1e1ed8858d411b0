/*
 * Lists ride time slots as wheel rows, each a RideSchedule spanning a start date to start plus a
 * duration in seconds. An optional leading "now" row is kept only when a slot falls on today, and
 * blank rows pad both ends, so row i maps to slots[i - 10]. Scrolling across a day boundary asks
 * the DayChangeListener to step the day wheel, using currentSlot to detect the crossing. An
 * outside day change repositions to the slot closest to the same time on the new day. setTimeSlots
 * must run before the getters, because slots stays null until then.
 */
package via.rider.components.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.util.ViaLogger;
import via.rider.util.DateFormatter;

/**
 * Time picker component used for wheel picker
 */
public class WheelTimePicker extends WheelPicker {

    /**
     * Index is the row index minus 10; the optional "now" entry sits at index 0.
     */
    private List<RideSchedule> slots;
    private WheelAdapter adapter;
    private ScheduleListener scheduleListener;
    private DayChangeListener dayChangeListener;
    private final ViaLogger LOGGER = ViaLogger.forClass(WheelTimePicker.class);
    /**
     * Last slot reached by scrolling or positioning, used to tell whether the next scroll crossed
     * into another day.
     */
    private RideSchedule currentSlot;
    /**
     * Day last synced from the day wheel; onDayChanged skips work when the new day matches it.
     */
    private Date currentDate = null;

    public WheelTimePicker(Context context) {
        this(context, null);
    }

    public WheelTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTimeSlots(List<Date> timeSlots, Long timeSlotDuration) {
        slots = new ArrayList<>();
        if (isShowNow()) {
            // The "now" row spans nowDate to nowDate plus the duration; duration is in seconds, so
            // 1800 adds 1,800,000 ms.
            slots.add(new RideSchedule(nowDate, new Date(nowDate.getTime() + timeSlotDuration * 1000)));
        }

        boolean timeSlotsContainNow = false;
        for (Date timeSlot : timeSlots) {
            slots.add(new RideSchedule(timeSlot, new Date(timeSlot.getTime() + timeSlotDuration * 1000)));
            // Any slot on today's calendar date keeps show-now on.
            if (DateFormatter.isSameDay(new Date(), timeSlot)) {
                timeSlotsContainNow = true;
            }
        }

        setShowNow(timeSlotsContainNow);
        // Without a slot today, show-now is turned off, and the leading row is dropped when its
        // start is the very nowDate object.
        if (!timeSlotsContainNow && !slots.isEmpty() && slots.get(0).getStartTime() == nowDate) {
            slots.remove(0);
        }

        // concat keeps the order padding, slot labels, padding, matching the offset of 10.
        Observable<String> formattedSlots =
                Observable.concat(Observable.fromIterable(getEmptyItems()),
                        Observable.fromIterable(slots).map(this::formatSlot),
                        Observable.fromIterable(getEmptyItems()));

        // The adapter is replaced only once the labels are loaded, and then the default row is
        // selected.
        loadItems(formattedSlots, slots -> {
            adapter = new WheelAdapter(slots);
            setAdapter(adapter);
            setSelectedItemPosition(getDefaultItemPosition());
        });
    }

    private String formatSlot(RideSchedule slot) {
        // A start of epoch zero shows the "now" text; any other slot shows its formatted start–end
        // span.
        return slot.getStartTime().getTime() == 0 ? getCurrentTimeText() : DateFormatter.formatTimeSpan(slot.getStartTime(), slot.getEndTime());
    }

    @Override
    protected void onItemSelected(int position, String item) {
        if (scheduleListener != null) {
            // Sends the slot under the row, converting the row index to a slot index by
            // subtracting 10.
            scheduleListener.onScheduleChanged(slots.get(position - 10));
        }
    }

    public void onDayChanged(final Date newDate) {
        LOGGER.debug("CHECK_NOW, onDayChanged() : , newDate = " + newDate + ", mCurrentDate = " + currentDate);
        // For example, at 14:30 on Monday a change to Wednesday targets Wednesday 14:30, and
        // selectTime then picks the closest Wednesday slot.
        if (newDate != null && !isSameDay(newDate, currentDate)) {
            Date currentDateToUpdate = new Date(getSelectedStartTime().getTime());
            currentDateToUpdate.setYear(newDate.getYear());
            currentDateToUpdate.setMonth(newDate.getMonth());
            currentDateToUpdate.setDate(newDate.getDate());
            LOGGER.debug("CHECK_NOW, onDayChanged(): START");
            selectTime(currentDateToUpdate.getTime());
            LOGGER.debug("CHECK_NOW, onDayChanged(), END, current time : " + currentDateToUpdate);
            setCurrentDate(newDate);
        }
    }

    @Override
    protected void onItemScrolled(int i, String item) {
        LOGGER.debug("onItemCurrentScroll()");
        // Scrolling into blank rows snaps to the first or last real row; onItemSelected ignores
        // the empty item text.
        if (i < 10) {
            setSelectedItemPosition(10);
            onItemSelected(10, "");
        } else if (i >= adapter.getCount() - 10) {
            setSelectedItemPosition(adapter.getCount() - 10 - 1);
            onItemSelected(adapter.getCount() - 10 - 1, "");
        } else if (slots != null || !slots.isEmpty()) {
            if (i < 0) {
                return;
            }
            int workaround = 10; // offset of the 10 blank leading items
            if (slots.size() >= i - workaround - 1) {
                RideSchedule rideSchedule = slots.get(i - workaround);
                // The "now" row, with a start at or before zero, does not update currentSlot or
                // step the day.
                if (rideSchedule != null && rideSchedule.getStartTime() != null && rideSchedule.getStartTime().getTime() <= 0) {
                    return;
                }
                if (currentSlot != null) {
                    // Day rows exist only for days with slots, so adjacent slots on different days
                    // sit on adjacent day rows. One step is enough: scrolling from Mon 23:30 to
                    // Tue 00:00 calls moveNext.
                    if (!isSameDay(currentSlot.getStartTime(), rideSchedule.getStartTime()) && currentSlot.getStartTime().after(rideSchedule.getStartTime())) {
                        LOGGER.debug("CHECK_NOW, go day back: " + rideSchedule.getStartTime());
                        setCurrentDate(rideSchedule.getStartTime());
                        if (dayChangeListener != null) {
                            dayChangeListener.movePrevious();
                        }
                    } else if (!isSameDay(currentSlot.getStartTime(), rideSchedule.getStartTime()) && currentSlot.getStartTime().before(rideSchedule.getStartTime())) {
                        LOGGER.debug("CHECK_NOW, go day next: " + rideSchedule.getStartTime());
                        setCurrentDate(rideSchedule.getStartTime());
                        if (dayChangeListener != null) {
                            dayChangeListener.moveNext();
                        }
                    }
                }
                // Records the slot so the next scroll compares against it.
                currentSlot = rideSchedule;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && dayChangeListener != null) {
            // A touch stops the day wheel and sends null; RideSchedulePicker's listener ignores
            // the argument and re-reads both wheels.
            dayChangeListener.onScrollFinished();
            if (scheduleListener != null) {
                scheduleListener.onScheduleChanged(null);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * @param scheduleListener Schedule listener for time picker
     */
    public void setScheduleListener(ScheduleListener scheduleListener) {
        this.scheduleListener = scheduleListener;
    }

    /**
     * @param dayChangeListener Day change listener for time picker
     */
    public void setDayChangeListener(DayChangeListener dayChangeListener) {
        this.dayChangeListener = dayChangeListener;
    }

    @Override
    public int getDefaultItemPosition() {
        // With show-now on, row 10 is the "now" row; otherwise the slot closest to the current
        // time is chosen.
        return isShowNow() ? 10 : getItemPosition(System.currentTimeMillis());
    }

    private int getItemPosition(final long currentTime) {
        int result = 0;
        if (slots != null && !slots.isEmpty()) {
            LOGGER.debug("CHECK_NOW, getItemPosition start");
            // Orders slots by the absolute distance of their start from the target time.
            Date timeCopy = findClosestSlot(currentTime, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareSlots((RideSchedule) o1, (RideSchedule) o2);
                }

                public int compareSlots(RideSchedule slot1, RideSchedule slot2) {
                    return Long.valueOf(Math.abs(slot1.getStartTime().getTime() - currentTime))
                            .compareTo(Long.valueOf(Math.abs(slot2.getStartTime().getTime() - currentTime)));
                }
            });

            // The closest start comes from slots itself, so the match is found whenever slots is
            // non-empty; otherwise result stays 0.
            for (int i = 0; i < slots.size(); i++) {
                RideSchedule slot = slots.get(i);
                if (slot.getStartTime().equals(timeCopy)) {
                    result = i;
                    break;
                }
            }
            LOGGER.debug("CHECK_NOW, getItemPosition end");
        }


        if (slots != null && result < slots.size()) {
            // Updates currentSlot so later scrolls detect day crossings from this position.
            currentSlot = slots.get(result);
        }
        // For example, a closest slot at index 3 maps to row 13.
        return result + 10; // because of 10 blank items
    }

    private boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Compares local year, month and day using Date's field getters; null on either side
        // counts as a different day.
        return date1.getDate() == date2.getDate() && date1.getMonth() == date2.getMonth() && date1.getYear() == date2.getYear();
    }

    /**
     * @param msGivenTimestamp ms value for which to get the closest slot value
     * @return closest slot value related to given timestamp
     */
    private Date findClosestSlot(long msGivenTimestamp, Comparator<RideSchedule> timeComparable) {
        Date time = new Date(msGivenTimestamp);
        List<RideSchedule> filteredSlotList = new ArrayList<>();
        LOGGER.debug("CHECK_NOW, findClosestValue start, " + slots.size());

        // Keep only the slots on the same day as the given time
        for (RideSchedule slot : slots) {
            // For example, a target of Wed 14:30 with Wednesday slots 09:00 and 15:00 picks 15:00,
            // 30 minutes away against 5.5 hours.
            if (isSameDay(time, slot.getStartTime())) {
                filteredSlotList.add(slot);
            }
        }

        LOGGER.debug("CHECK_NOW, findClosestValue end");
        // If no slot is on that day, fall back to the original slot list
        if (filteredSlotList.isEmpty()) {
            // When that day has no slot, the nearest start across all days is used.
            filteredSlotList = new ArrayList<>(slots);
        }


        Collections.sort(filteredSlotList, timeComparable);

        return filteredSlotList.get(0).getStartTime();
    }

    /**
     * This method tries to find given time in item or the closest one to it.
     * @param msTime time to find
     */
    public void selectTime(long msTime) {
        setSelectedItemPosition(getItemPosition(msTime));
    }

    @Override
    protected String formatDate(Date item) {
        return String.format(getCurrentLocale(), "%1$02d", item);
    }

    public Date getSelectedStartTime() {
        int position = getCurrentItemPosition() - 10;
        // Out-of-range rows fall back to the first slot.
        if (position < 0 || position >= slots.size()) {
            position = 0;
        }
        return slots.get(position).getStartTime();
    }

    public Date getSelectedEndTime() {
        int position = getCurrentItemPosition() - 10;
        if (position < 0) {
            position = 0;
        }
        return slots.get(position).getEndTime();
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public String getFormattedTimeFrame() {
        // Returns the label text of the current row, such as the formatted span or the "now" text.
        return adapter.getItem(getCurrentItemPosition());
    }

    @Override
    protected String getCurrentTimeText() {
        return getResources().getString(R.string.scheduler_now);
    }

    /**
     * @param selectedDate day for which to find the latest slot start
     * @return latest value for scheduled time and selectedDate parameter day
     */
    public Date findLatestStartOnDay(Date selectedDate) {
        if (selectedDate == null || slots == null || slots.isEmpty()) {
            // Returns the input unchanged when there is nothing to search.
            return selectedDate;
        }

        List<Date> onlySelectedDate = new ArrayList<>();

        for (RideSchedule slot : slots) {
            if (isSameDay(selectedDate, slot.getStartTime())) {
                onlySelectedDate.add(slot.getStartTime());
            }
        }

        if (!onlySelectedDate.isEmpty()) {
            // Ascending order puts the latest start on the selected day last.
            Collections.sort(onlySelectedDate);
            return onlySelectedDate.get(onlySelectedDate.size() - 1);
        }

        // A day with no slots returns the given date unchanged.
        return selectedDate;
    }

    public Date getLastAvailableTimeSlot() {
        // Requires a non-empty list and returns the start of the last slot in list order, which is
        // the input order rather than a sorted one.
        return slots.get(slots.size() - 1).getStartTime();
    }
}
