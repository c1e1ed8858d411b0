/*
 * Builds a six-week month grid for a RecyclerView and binds each cell to a day view. setData
 * stores the month, the selected day, the rides and the listener, works out the grid offsets and
 * rebuilds the cell list. The RecyclerView callbacks then read that list, so nothing shows until
 * setData has run, because getItemCount is 0 before then. Binding marks days of the shown month
 * that have a prescheduled ride, makes only those days clickable, and reports taps and the
 * preselected day through the DateListener. Days that spill in from the neighbouring months are
 * drawn dimmed and have no click action.
 */
package via.rider.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.components.CustomTextView;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.listeners.DateListener;
import via.rider.util.DateFormatter;
import via.rider.util.ViaLogger;

public class CalendarAdapter2 extends RecyclerView.Adapter<CalendarAdapter2.CalendarDayViewHolder> {

    private DateListener selectionListener;

    private static final ViaLogger log = ViaLogger.forClass(CalendarAdapter2.class);
    /**
     * Day reported as selected each time its cell in the displayed month is bound.
     */
    private Date selectedDate;
    /**
     * One Date per grid cell, in display order; buildCells replaces the whole list rather than
     * editing it.
     */
    private List<Date> cells = new ArrayList<>();
    private Date displayedMonth;
    /**
     * Count of cells before day 1, filled with the last days of the previous month;
     * numLeadingAndMonthCells is then the index of the first cell taken from the next month.
     */
    private int numLeadingGridCells;
    private int numLeadingAndMonthCells;
    private int numDaysInMonth;

    private List<PrescheduledRide> rides;

    private Context context;

    public CalendarAdapter2(Context context) {
        this.context = context;
    }

    public void setData(Date displayedMonth, Date selectedDate, List<PrescheduledRide> rides, DateListener listener) {
        this.displayedMonth = displayedMonth;
        this.selectionListener = listener;
        this.rides = rides;
        this.selectedDate = selectedDate;

        this.numLeadingGridCells = DateFormatter.getFirstDayOffset(displayedMonth);
        this.numDaysInMonth = DateFormatter.getDaysInMonth(displayedMonth);
        this.numLeadingAndMonthCells = numLeadingGridCells + numDaysInMonth;

        // Rebuilds the cells but does not notify the RecyclerView, so already bound views keep
        // their old dates until they are bound again.
        buildCells();
    }

    /**
     * Worked example with 3 leading cells, a 30-day month and a 31-day previous month: cells 0 to
     * 2 get days 29 to 31 of the previous month, cells 3 to 32 get days 1 to 30, and cells 33 to
     * 41 get days 1 to 9 of the next month.
     */
    private void buildCells() {
        cells = new ArrayList<>();
        Date nextMonth = DateFormatter.addMonths(displayedMonth, 1);
        Date prevMonth = DateFormatter.subtractMonths(displayedMonth, 1);

        // 42 cells: leading cells come from the previous month, trailing cells from the next one
        for(int i = 0; i < 42; i++) {
            Date date;
            if(i < numLeadingGridCells) {
                // Each cell clones a month Date before setDate changes it; without the clone every
                // cell would share one object and end up with the last day written.
                date = (Date)prevMonth.clone();
                date.setDate(DateFormatter.getDaysInMonth(prevMonth) + i - numLeadingGridCells + 1);
            } else if(i > numLeadingAndMonthCells - 1) {
                date = (Date)nextMonth.clone();
                date.setDate(i - numDaysInMonth - numLeadingGridCells + 1);
            } else {
                date = (Date)displayedMonth.clone();
                date.setMonth(displayedMonth.getMonth());
                date.setDate(i - numLeadingGridCells + 1);
            }

            cells.add(date);
        }

        log.debug("Dates created");
    }

    @Override
    public CalendarDayViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public CalendarDayViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View dayView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.calendar_day_layout, viewGroup, false);
        return new CalendarDayViewHolder(dayView);
    }

    @Override
    public void onBindViewHolder(CalendarDayViewHolder calendarDayViewHolder, int i) {
        bindItem(calendarDayViewHolder, i);
    }

    public void bindItem(CalendarDayViewHolder holder, int i) {
        // Null only when no cells have been built; in that case a reused holder keeps whatever it
        // showed before.
        final Date date = getDateAt(i);

        if(date == null) { return; }

        // set the date text
        holder.dateText.setText(String.valueOf(date.getDate()));

        if(DateFormatter.isSameMonth(date, displayedMonth)) {
            // The ride dot is set in both branches because holders are reused between cells that
            // may or may not have a ride.
            holder.dotView.setVisibility(hasRide(date) ? View.VISIBLE : View.GONE);

            // dates of the displayed month can be selected
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySelection(holder.container, date, true);
                }
            });

            // The preselected day is reported on every bind of its cell, so the listener can be
            // called again when that cell scrolls back into view, not only when it is tapped.
            if(DateFormatter.isSameDay(date, selectedDate) && DateFormatter.isSameMonth(date, displayedMonth)) {
                notifySelection(holder.container, date, true);
            }

            holder.dateText.setTextColor(context.getResources().getColorStateList(R.color.scheduler_date_type_color));
            holder.dateText.setAlpha(AppConstants.maxFraction);
        } else {
            // dates from a different month get no click listener
            holder.container.setOnClickListener(null);
            holder.dotView.setVisibility(View.GONE);
            holder.dateText.setTextColor(context.getResources().getColorStateList(R.color.scheduler_calendar_outdated_month_date_color));
            holder.dateText.setAlpha(AppConstants.midFraction);
        }

        // if the current date happens to be today, make sure we show it appropriately
        if(DateFormatter.isSameDay(date, new Date()) && DateFormatter.isSameMonth(date, displayedMonth)) {
            // Today is compared with the clock at bind time and highlighted only inside the
            // displayed month; the else branch resets the background left over on reused holders.
            holder.container.setBackgroundResource(R.drawable.calendar_today_bg);
        } else {
            holder.container.setBackgroundResource(R.drawable.calendar_day_bg);
        }
    }

    /**
     * determine if the given date has a preschedule ride for it
     */
    private boolean hasRide(Date date) {
        // Stops at the first ride whose opening time slot falls on the given day; with no rides no
        // dot is shown.
        if(rides == null || rides.isEmpty()) { return false; }

        boolean hasRide = false;
        for(PrescheduledRide ride : rides) {
            // Multiplying by 1000L turns the seconds value into the milliseconds Date expects and
            // keeps the product in long arithmetic.
            Date rideDate = new Date(ride.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L);
            if (DateFormatter.isSameDay(date, rideDate)) {
                hasRide = true;
                break;
            }
        }
        return hasRide;
    }

    @Override
    public int getItemCount() {
        return cells == null ? 0 : cells.size();
    }

    private Date getDateAt(int pos) {
        // Empty until setData runs; a position past the end still throws, as List.get does.
        return this.cells == null || this.cells.isEmpty() ? null : this.cells.get(pos);
    }

    private void notifySelection(View calendarDayView, Date date, boolean isSelected) {
        if(selectionListener != null) {
            log.debug("CHECK_CALENDAR, notifySelectionChange2: " + isSelected);
            selectionListener.onDateSelected(calendarDayView, date, isSelected);
        }
    }

    /**
     * Holds the three views of one day layout, looked up once when the holder is created.
     */
    public static class CalendarDayViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout container;
        private CustomTextView dateText;
        private View dotView;

        public CalendarDayViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.rlCalendarDayView);
            dateText = view.findViewById(R.id.tvCalendarDayDate);
            dotView = view.findViewById(R.id.calendarDotView);
        }
    }
}
