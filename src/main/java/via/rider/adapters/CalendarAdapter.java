/*
 * Shows a calendar as a RecyclerView with one row per month, where each row holds a nested
 * 7-column grid backed by a CalendarAdapter2. setRides fills a SortedList of month dates inside a
 * batched update. The BatchedCallback turns the SortedList's inserts, removals, moves and changes
 * into RecyclerView notifications. scheduledRides, selectedDate and listener are shared by every
 * row and handed to each grid at bind time. findSelectedPosition gives the index of the month that
 * holds the selected date, so a caller can scroll to it.
 */
package via.rider.adapters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import singapore.lta.R;

import via.rider.listeners.DateListener;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.util.DateFormatter;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.MonthViewHolder> {

    private DateListener listener;
    private List<PrescheduledRide> scheduledRides;
    private Date selectedDate;
    private boolean selectable;

    /**
     * Orders month dates by their millisecond time. Two dates count as the same item when
     * DateFormatter says they fall in the same month.
     */
    private SortedList.BatchedCallback batchedCallback = new SortedList.BatchedCallback<>(new SortedList.Callback<Date>() {
        @Override
        public int compare(Date o1, Date o2) {
            return compareDates(o1, o2);
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count, new Object());
        }

        @Override
        public boolean areContentsTheSame(Date oldItem, Date newItem) {
            return hasSameContents(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(Date item1, Date item2) {
            return isSameMonthDate(item1, item2);
        }

        public int compareDates(Date o1, Date o2) {
            return Long.valueOf(o1.getTime()).compareTo(o2.getTime());
        }

        public boolean isSameMonthDate(Date date1, Date date2) {
            return DateFormatter.isSameMonth(date1, date2);
        }

        public boolean hasSameContents(Date oldDate, Date newDate) {
            // Contents are never treated as equal, so a month matched as the same item is always
            // reported as changed and its grid is rebound with the current rides.
            return false;
        }
    });
    /**
     * The list's callback is the batching wrapper itself, so while a batch is open, adjacent
     * events of the same kind are merged before they reach the RecyclerView.
     */
    private SortedList<Date> dates = new SortedList<>(Date.class, batchedCallback);

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMonthViewHolder(parent, viewType);
    }

    public CalendarAdapter(DateListener listener) {
        this.listener = listener;
    }

    public MonthViewHolder createMonthViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calendar_month_view, parent, false);
        return new MonthViewHolder(v);
    }

    /**
     * Existing dates are not cleared here. The new dates are merged into the SortedList, and
     * months that are already present are matched as the same item rather than added again.
     */
    public void setRides(List<PrescheduledRide> scheduledRides, @Nullable Date selectedDate, @Nullable Date lastDate, boolean selectable) {
        dates.beginBatchedUpdates();

        // The last ride's opening time is in seconds and is scaled by 1000 to compare with
        // lastDate in milliseconds. With a lastDate and either no rides or a lastDate later than
        // that ride, the rows become every date DateFormatter returns between now and lastDate.
        // Otherwise the rows are the months that contain rides.
        if (lastDate != null && (scheduledRides.size() == 0 || lastDate.getTime() > scheduledRides.get(scheduledRides.size() - 1)
                .getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L)) {
            dates.addAll(DateFormatter.getDatesInRange(new Date(System.currentTimeMillis()), lastDate));
        } else {
            dates.addAll(toDates(scheduledRides));
        }

        // These fields are set before the batch ends, so the binds triggered by the notifications
        // it dispatches already see the new rides, selection and selectable flag.
        this.scheduledRides = scheduledRides;
        this.selectable = selectable;
        this.selectedDate = selectedDate;

        dates.endBatchedUpdates();
        // Flushes any event still buffered in the batching callback so the RecyclerView receives
        // it.
        batchedCallback.dispatchLastEvent();
    }

    private List<Date> toDates(List<PrescheduledRide> rides) {
        List<Date> dateList = new ArrayList<>();

        if (rides != null && !rides.isEmpty()) {
            for (PrescheduledRide ride : rides) {
                Date day = toDay(ride);

                if (!dateList.contains(day)) {
                    dateList.add(day);
                }
            }
        } else { // if there are no rides, use the current month
            dateList.add(new Date()); // use the current time to translate into current month
        }

        return dateList;
    }

    /**
     * The time is zeroed and the day is forced to the 2nd, so every ride in the same month maps to
     * the same instant. For example, rides on the 5th and the 20th both become the 2nd at 00:00,
     * and contains then drops the second one.
     */
    private Date toDay(@NonNull PrescheduledRide ride) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(ride.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 2); // use the 2nd day in the month

        return calendar.getTime();
    }

    private Date getDate(int position) {
        // A position past the end returns null, and both bindMonth variants then skip binding.
        return position < dates.size() ? dates.get(position) : null;
    }

    /**
     * Returns a snapshot copy, so later changes to the SortedList do not show up in the returned
     * list.
     */
    public List<Date> getDates() {
        return new ArrayList<Date>() {{
            for (int i = 0; i < dates.size(); i++) {
                add(dates.get(i));
            }
        }};
    }

    @Override
    public void onBindViewHolder(MonthViewHolder holder, int position, List<Object> payloads) {
        bindMonth(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(final MonthViewHolder holder, int position) {
        bindMonth(holder, position);
    }

    public void bindMonth(final MonthViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        Date date = getDate(position);

        if (date != null) {
           holder.monthGrid.setData(date, selectedDate, scheduledRides, listener);
           holder.monthGrid.notifyDataSetChanged();
        }
    }

    public void bindMonth(final MonthViewHolder holder, int position) {
        Date date = getDate(position);

        if (date != null) {
            holder.monthGrid.setData(date, selectedDate, scheduledRides, listener);
            holder.monthGrid.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first matching month. It returns 0 when the adapter is not selectable, there are
     * no dates, nothing is selected, or no month matches, so a result of 0 cannot tell "first
     * month" apart from "not found".
     */
    public int findSelectedPosition() { // find the position of the month which contains the selected date
        if (isSelectable() && dates != null && dates.size() > 0 && selectedDate != null) {
            for (int i = 0; i < dates.size(); i++) {
               if (DateFormatter.isSameMonth(dates.get(i), selectedDate)) {
                   return i;
               }
            }
        }

        return 0;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Each holder owns its own grid adapter and nested RecyclerView. Binding only replaces the
     * grid's data, so the grid and its layout are built once per holder.
     */
    public static class MonthViewHolder extends RecyclerView.ViewHolder {

        private CalendarAdapter2 monthGrid;
        private RecyclerView recyclerView;

        public MonthViewHolder(View itemView) {
            super(itemView);

            monthGrid = new CalendarAdapter2(itemView.getContext());
            recyclerView = (RecyclerView) itemView.findViewById(R.id.rvMonthView);
            recyclerView.setAdapter(monthGrid);
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 7));
        }
    }
}
