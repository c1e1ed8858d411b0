/*
 * Shows a RecyclerView list of scheduled recurring rides, kept ordered by opening time in a
 * SortedList whose batched callback passes insert, remove, move and change events on to the
 * adapter's notify methods. Each ride is joined to its series through seriesById, which supplies
 * the addresses and passenger count for the row. While a selected date is set and not ignored,
 * rides opening on other days are moved out of the SortedList into hiddenRides, so getItemCount
 * counts only that day's rides and getTotalCount counts both. The public methods that change rides
 * end with refresh, which flushes the pending batched event and then hands the full and visible
 * lists to the listener.
 */
package via.rider.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import singapore.lta.R;

import via.rider.components.CirclesView;
import via.rider.components.CustomTextView;
import via.rider.frontend.recurring.PrescheduledRecurringSeries;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.share.RemoteConfigs;
import via.rider.util.DateFormatter;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

/** Adapter responsible for controlling the series of recurring rides for passengers */
public class PrescheduledRidesAdapter extends RecyclerView.Adapter<PrescheduledRidesAdapter.PrescheduledRideHolder>{
    private static final ViaLogger log = ViaLogger.forClass(PrescheduledRidesAdapter.class);

    /**
     * Merges consecutive SortedList changes into one event; a pending event reaches the
     * RecyclerView only when dispatchLastEvent is called, as refresh and setSelectedDate do.
     */
    private SortedList.BatchedCallback batchedCallback;
    /**
     * The visible rides, ordered by opening timestamp through compareRides.
     */
    private SortedList<PrescheduledRide> rides;
    /**
     * Series keyed by id; a ride whose series id is missing here is not bound by onBindViewHolder.
     */
    private Map<Long, PrescheduledRecurringSeries> seriesById;
    /**
     * Rides filtered out by the selected date; setSelectedDate puts them all back into rides
     * before it splits again.
     */
    private List<PrescheduledRide> hiddenRides;
    private PrescheduledRideListener listener;
    /**
     * Kept while ignoreDate is true, so clearing ignoreDate applies the same date again.
     */
    private Date selectedDate;
    /**
     * Screen width in pixels, read once in the constructor and used as the exact width when rows
     * are measured.
     */
    private int screenWidth;
    private boolean ignoreDate;
    protected Context context;

    /**
     * The maps, lists and SortedList must exist before setRides, which runs last and fills them;
     * selectedDate is still null then, so the first load shows every ride.
     */
    public PrescheduledRidesAdapter(Activity activity, List<PrescheduledRecurringSeries> series, List<PrescheduledRide> rides, PrescheduledRideListener listener) {
        this.ignoreDate = false;
        this.seriesById = new HashMap<>();
        this.hiddenRides = new ArrayList<>();
        this.batchedCallback = new SortedList.BatchedCallback<>(new SortedList.Callback() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRides((PrescheduledRide)o1, (PrescheduledRide)o2);
            }

            @Override
            public void onInserted(int position, int count) {
                log.debug("PrescheduledRides: onInserted(" + position + ", " + count + ")");
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                log.debug("PrescheduledRides: onRemoved(" + position + ", " + count + ")");
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                log.debug("PrescheduledRides: onInserted(" + fromPosition + ", " + toPosition + ")");
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                log.debug("PrescheduledRides: onChanged(" + position + ", " + count + ")");
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Object oldItem, Object newItem) {
                return sameContents((PrescheduledRide) oldItem, (PrescheduledRide) newItem);
            }

            @Override
            public boolean areItemsTheSame(Object item1, Object item2) {
                return sameItem((PrescheduledRide) item1, (PrescheduledRide) item2);
            }

            // Orders rides by opening timestamp, earliest first; when two rides open at the same
            // time, SortedList relies on sameItem to decide whether one replaces the other.
            public int compareRides(PrescheduledRide ride1, PrescheduledRide ride2) {
                log.debug("PrescheduledRides: compare(" + ride1 + ", " + ride2 + ")");
                return ride1.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs().compareTo(
                        ride2.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs()
                );
            }

            // A ride's identity is its ride id together with its series id, so equal ride ids in
            // different series count as two items.
            public boolean sameItem(PrescheduledRide ride1, PrescheduledRide ride2) {
                log.debug("PrescheduledRides: areItemsTheSame(" + ride1 + ", " + ride2 + ")");
                return ride1.getId().equals(ride2.getId()) && ride1.getSeriesId().equals(ride2.getSeriesId());
            }

            // Uses the same test as sameItem, so a ride added again with the same ids counts as
            // unchanged and raises no change event.
            public boolean sameContents(PrescheduledRide ride1, PrescheduledRide ride2) {
                log.debug("PrescheduledRides: areContentsTheSame(" + ride1 + ", " + ride2 + ")");
                return ride1.getId().equals(ride2.getId()) && ride1.getSeriesId().equals(ride2.getSeriesId());
            }
        });

        this.rides = new SortedList<>(PrescheduledRide.class, batchedCallback);
        // Display size in pixels; only the width is kept.
        Display d = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        d.getSize(size);
        screenWidth = size.x;

        this.listener = listener;
        this.context = activity;
        this.setRides(series, rides);
    }

    @Override
    public PrescheduledRideHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.prescheduled_ride_item, parent, false);
        return new PrescheduledRideHolder(v, context);
    }

    @Override
    public int getItemCount() {
        // Counts only the visible rides, not the date-hidden ones.
        return this.rides == null? 0 : this.rides.size();
    }

    public int getHiddenCount() {
        return this.hiddenRides == null? 0 : this.hiddenRides.size();
    }

    /**
     * Visible plus date-hidden rides, e.g. 3 shown and 5 hidden on other days gives 8.
     */
    public int getTotalCount() {
        return this.getHiddenCount() + this.getItemCount();
    }

    @Override
    public void onBindViewHolder(final PrescheduledRideHolder holder, final int position) {
        final PrescheduledRide ride = this.getRide(position);
        final PrescheduledRecurringSeries series = this.getSeriesFor(ride);

        // Without a ride or its series nothing is set, and a recycled holder keeps whatever it
        // showed last.
        if (ride != null && series != null) {
            // Slot timestamps are in seconds and are multiplied by 1000 to get the milliseconds
            // that Date expects.
            String pickupTime = DateFormatter.formatDateTimeRange(context, new Date(ride.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L), new Date(ride.getPrescheduledRecurringSeriesRideDetails().getClosingTimeSlotsTs() * 1000L), true);
            holder.pickupTime.setText(pickupTime);
            holder.pickupAddress.setText(series.getPrescheduledRecurringSeriesDetails().getOrigin().getGeocodedAddress());
            holder.dropoffAddress.setText(series.getPrescheduledRecurringSeriesDetails().getDestination().getGeocodedAddress());
            holder.timeLeft.setText(this.formatOpeningTime(ride.getPrescheduledRecurringSeriesRideDetails()));

            // The count is checked for null before it is unboxed into an int.
            if (series.getPrescheduledRecurringSeriesDetails().getPassengers() != null) {
                int passengers = series.getPrescheduledRecurringSeriesDetails().getPassengers();
                String passengersCount = context.getResources().getQuantityString(R.plurals.numberOfPassengers, passengers, passengers);
                holder.passengersCount.setText(passengersCount);

                // Only counts 1 to 4 have an icon; any other count leaves the image view's current
                // icon in place.
                switch (passengers) {
                    case 1:
                        holder.passengersIcon.setImageResource(R.drawable.ic_passengers_one_pu);
                        break;
                    case 2:
                        holder.passengersIcon.setImageResource(R.drawable.ic_passengers_two_pu);
                        break;
                    case 3:
                        holder.passengersIcon.setImageResource(R.drawable.ic_passengers_three_pu);
                        break;
                    case 4:
                        holder.passengersIcon.setImageResource(R.drawable.ic_passengers_four_pu);
                        break;
                }
            }

            // The click reports the ride and series captured by this bind; the listener is checked
            // at click time.
            holder.cancelJourney.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onRideCancelled(series, ride);
                    }
                }
            });

            // Editing is offered only while the ride opens at least 30 minutes away; the click
            // checks again because the row can stay on screen past that point.
            holder.editRideLayout.setVisibility(this.canCancel(ride.getPrescheduledRecurringSeriesRideDetails())? View.VISIBLE : View.GONE);
            holder.editRideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && canCancel(ride.getPrescheduledRecurringSeriesRideDetails())) {
                        listener.onRideEdited(series, ride);
                    }
                }
            });

            //set icons based on configuration
            holder.pickupIcon.setImageResource(RemoteConfigs.ProposalConfig.getPickupDetailsIconId());
            holder.dropoffIcon.setImageResource(RemoteConfigs.ProposalConfig.getDropoffDetailsIconId());

            // Children are measured at the screen width less four margins, e.g. 1080 − 4 × 16 =
            // 1016 px, with unbounded height, so each reports its natural height before layout has
            // run.
            int widthMeasureSpec =
                    View.MeasureSpec.makeMeasureSpec(screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style) * 4, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.calendarLayout.measure(widthMeasureSpec, heightMeasureSpec);
            holder.pickupLayout.measure(widthMeasureSpec, heightMeasureSpec);
            holder.dropoffLayout.measure(widthMeasureSpec, heightMeasureSpec);
            holder.calendarIcon.measure(widthMeasureSpec, heightMeasureSpec);
            holder.pickupIcon.measure(widthMeasureSpec, heightMeasureSpec);
            holder.dropoffIcon.measure(widthMeasureSpec, heightMeasureSpec);

            int calendarLayoutHeight = holder.calendarLayout.getMeasuredHeight();
            int calendarIconHeight = holder.calendarIcon.getMeasuredHeight();
            int pickupLayoutHeight = holder.pickupLayout.getMeasuredHeight();
            int pickupIconHeight = holder.pickupIcon.getMeasuredHeight();
            int dropoffLayoutHeight = holder.dropoffLayout.getMeasuredHeight();
            int dropoffIconHeight = holder.dropoffIcon.getMeasuredHeight();

            // The first connector starts halfway down the icon plus the calendar row, e.g. (24 +
            // 60) / 2 = 42 px.
            int calendarIconTopMargin = (calendarIconHeight + calendarLayoutHeight) / 2;
            // The second connector starts below the calendar row, halfway down pickup row plus
            // icon, e.g. 60 + (80 + 24) / 2 = 112 px.
            int pickupIconTopMargin = calendarLayoutHeight + (pickupLayoutHeight + pickupIconHeight) / 2;
            // Gap that centers the drop-off icon in its row, e.g. (70 − 24) / 2 = 23 px.
            int dropoffIconTopMargin = (dropoffLayoutHeight - dropoffIconHeight) / 2;

            //set first circles view layout params
            RelativeLayout.LayoutParams firstCirclesLayoutParams =
                    (RelativeLayout.LayoutParams) holder.circlesFirst.getLayoutParams();
            // Runs from the first start to the top of the centered pickup icon, e.g. 60 − 42 + (80
            // − 24) / 2 = 46, ending at 42 + 46 = 88 = 60 + 28.
            firstCirclesLayoutParams.height = calendarLayoutHeight - calendarIconTopMargin + (pickupLayoutHeight - pickupIconHeight) / 2;
            firstCirclesLayoutParams.setMargins(0, calendarIconTopMargin, 0, 0);
            holder.circlesFirst.setLayoutParams(firstCirclesLayoutParams);

            //set second circles view layout params
            RelativeLayout.LayoutParams secondCirclesLayoutParams =
                    (RelativeLayout.LayoutParams) holder.circlesSecond.getLayoutParams();
            // Runs from the second start to the top of the centered drop-off icon, e.g. 60 + 80 −
            // 112 + 23 = 51, ending at 163 = 140 + 23.
            secondCirclesLayoutParams.height = calendarLayoutHeight + pickupLayoutHeight - pickupIconTopMargin + dropoffIconTopMargin;
            secondCirclesLayoutParams.setMargins(0, pickupIconTopMargin, 0, 0);
            holder.circlesSecond.setLayoutParams(secondCirclesLayoutParams);

            holder.itemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for a null ride or for a series id missing from seriesById.
     */
    private PrescheduledRecurringSeries getSeriesFor(PrescheduledRide ride) {
        return ride != null && this.seriesById.containsKey(ride.getSeriesId())? this.seriesById.get(ride.getSeriesId()) : null;
    }

    /**
     * Returns null for a position at or past the end of the visible list.
     */
    private PrescheduledRide getRide(int position) {
        return position < this.rides.size()? this.rides.get(position) : null;
    }

    private String formatOpeningTime(PrescheduledRideDetails details) {
        return DateFormatter.formatRelativeTime(this.context, details.getOpeningTimeSlotsTs() * 1000L);
    }

    /**
     * True when the opening time is at least 30 minutes (1,800,000 ms) from now; a ride opening in
     * 29 minutes gives false.
     */
    private boolean canCancel(@NonNull PrescheduledRideDetails details) {
        return details.getOpeningTimeSlotsTs() * 1000L - System.currentTimeMillis() >= DateUtils.MINUTE_IN_MILLIS * 30;
    }

    /**
     * Rides are collected first and removed afterwards, because removing during the index loop
     * would shift later rides down and skip them; membership uses PrescheduledRide.equals, not the
     * id pair.
     */
    private void removeRidesNotIn(List<PrescheduledRide> rides) {
        List<PrescheduledRide> ridesToRemove = new ArrayList<>();

        for (int i = 0; i < this.rides.size(); i++) {
            if (!rides.contains(this.rides.get(i))) {
                ridesToRemove.add(this.rides.get(i));
            }
        }

        if (!ridesToRemove.isEmpty()) {
            for (PrescheduledRide ride : ridesToRemove) {
                this.rides.remove(ride);
            }
        }

        this.refresh();
    }

    /**
     * Replaces all rides and series in one batched update, so the clear and addAll reach the
     * RecyclerView as merged events once the batch ends and refresh runs.
     */
    private void setRides(@NonNull List<PrescheduledRecurringSeries> series, @NonNull List<PrescheduledRide> rides) {
        this.rides.beginBatchedUpdates();
        this.hiddenRides.clear();
        this.seriesById.clear();

        if (series != null && !series.isEmpty()) {
            for (PrescheduledRecurringSeries seri : series) {
                this.seriesById.put(seri.getId(), seri);
            }
        }

        this.rides.clear();
        this.rides.addAll(rides);

        // The date filter is applied again inside the batch, splitting the new rides into visible
        // and hidden.
        if (this.selectedDate != null && !this.ignoreDate) {
            this.setSelectedDate(this.selectedDate);
        }
        this.rides.endBatchedUpdates();
        this.refresh();
    }

    /**
     * With update true everything is replaced; otherwise rides missing from the new list are
     * removed, series entries are overwritten by id, and the new rides are added, with SortedList
     * merging rides it finds to be the same item.
     */
    public void updateRides(@NonNull List<PrescheduledRecurringSeries> series, @NonNull List<PrescheduledRide> rides, boolean update) {
        if (update) {
            this.setRides(series, rides);
        } else {
            // Only visible rides are checked against the new list here; hiddenRides is left as it
            // is.
            this.removeRidesNotIn(rides);

            if (series != null && !series.isEmpty()) {
                for (PrescheduledRecurringSeries s : series) {
                    this.seriesById.remove(s.getId());
                    this.seriesById.put(s.getId(), s);
                }
            }

            if (this.selectedDate == null || this.ignoreDate) {
                this.rides.addAll(rides);
            } else {
                // With a date set, a ride is added only if it opens on that
                // day. Every other ride goes to hiddenRides, at most once.
                for (PrescheduledRide ride : rides) {
                    if (DateFormatter.isSameDay(this.selectedDate, new Date(ride.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L))) {
                        this.rides.add(ride);
                    } else {
                        if (!this.hiddenRides.contains(ride)) {
                            this.hiddenRides.add(ride);
                        }
                    }
                }
            }
            this.refresh();
        }
    }

    /**
     * SortedList finds the ride by its opening time and sameItem; only visible rides are searched.
     */
    public void removeRide(@NonNull PrescheduledRide ride) {
        this.rides.remove(ride);
        this.refresh();
    }

    /**
     * Collects matching rides before removing them, for the same index reason as removeRidesNotIn;
     * refresh runs even when nothing matched.
     */
    public void removeRidesOfSeries(@NonNull PrescheduledRecurringSeries series) {
        if (series != null) {
            List<PrescheduledRide> ridesToRemove = new ArrayList<>();

            if (this.rides.size() > 0) {
                for (int i = 0; i < this.rides.size(); i++) {
                    if (this.rides.get(i).getSeriesId().equals(series.getId())) {
                        ridesToRemove.add(this.rides.get(i));
                    }
                }

                if (!ridesToRemove.isEmpty()) {
                    for (PrescheduledRide ride : ridesToRemove) {
                        this.rides.remove(ride);
                    }
                }
            }
        }

        this.refresh();
    }

    /**
     * Sends new lists so the listener can keep them: first the hidden rides followed by the
     * visible ones, then the visible rides alone in sorted order.
     */
    private void notifyRidesChanged() {
        if (this.listener != null) {
            final List<PrescheduledRide> allRides = new ArrayList<PrescheduledRide>(){ { for (int i=0; i < rides.size(); i++) { add(rides.get(i)); } } };
            this.listener.onRidesChanged(new ArrayList<PrescheduledRide>(){{ addAll(hiddenRides); addAll(allRides);}}, allRides);
        }
    }

    /**
     * Ignoring clears the filter through setSelectedDate(null), which returns every hidden ride,
     * and then stores the old date back without filtering; turning ignore off filters by that same
     * date again.
     */
    public void setIgnoreDate(boolean ignore) {
        this.ignoreDate = ignore;
        Date tempSelectedDate = this.selectedDate;

        if (ignore) {
            this.setSelectedDate((Date) null);
            this.selectedDate = tempSelectedDate;
        }
        else {
            this.setSelectedDate(tempSelectedDate);
        }
    }

    /**
     * Each call starts from the full set by moving the hidden rides back, then hides rides that
     * open on a different day than the new date; a null date leaves every ride visible.
     */
    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;

        if (!this.hiddenRides.isEmpty()) {
            this.rides.addAll(this.hiddenRides);
            // The merge event is flushed before the removals below are counted.
            this.batchedCallback.dispatchLastEvent();
        }

        if (selectedDate == null) {
            this.hiddenRides.clear();
        } else if (this.getItemCount() > 0) {
            this.hiddenRides.clear();

            for (int i = 0; i < this.rides.size(); i++) {
                PrescheduledRide ride = this.rides.get(i);

                if (!DateFormatter.isSameDay(selectedDate, new Date(ride.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L))) {
                    this.hiddenRides.add(ride);
                }
            }

            if (!this.hiddenRides.isEmpty()) {
                for (PrescheduledRide ride : this.hiddenRides) {
                    this.rides.remove(ride);
                }
                this.batchedCallback.dispatchLastEvent();
            }
        }
    }

    /**
     * Falls back to the current time when no date is chosen, and still returns the stored date
     * while ignoreDate is true.
     */
    public Date getSelectedDate() {
        return this.selectedDate == null? new Date() : this.selectedDate;
    }

    public boolean isIgnoreDate() {
        return this.ignoreDate;
    }

    /**
     * The RecyclerView receives its pending event before the listener reads the lists.
     */
    private void refresh() {
        this.batchedCallback.dispatchLastEvent();
        this.notifyRidesChanged();
    }

    /**
     * Looks up every row view once, so binding needs no repeated findViewById calls.
     */
    public static class PrescheduledRideHolder extends RecyclerView.ViewHolder {
        private CustomTextView pickupTime;
        private CustomTextView pickupAddress;
        private CustomTextView dropoffAddress;
        private CustomTextView cancelJourney;
        private CustomTextView timeLeft;
        private CirclesView circlesFirst;
        private CirclesView circlesSecond;
        private ImageView passengersIcon;
        private TextView passengersCount;
        private ImageView calendarIcon;
        private ImageView pickupIcon;
        private ImageView dropoffIcon;
        private View calendarLayout;
        private View pickupLayout;
        private View dropoffLayout;
        private LinearLayout itemLayout;
        private RelativeLayout editRideLayout;

        public PrescheduledRideHolder(View itemView, Context context) {
            super(itemView);

            this.pickupTime = (CustomTextView) itemView.findViewById(R.id.tvPickupTime);
            this.pickupAddress = (CustomTextView) itemView.findViewById(R.id.tvPickupAddress);
            this.dropoffAddress = (CustomTextView) itemView.findViewById(R.id.tvDropoffAddress);
            this.cancelJourney = (CustomTextView) itemView.findViewById(R.id.tvCancelJourney);
            this.circlesFirst = (CirclesView) itemView.findViewById(R.id.circlesViewFirst);
            this.circlesSecond = (CirclesView) itemView.findViewById(R.id.circlesViewSecond);
            this.calendarIcon = (ImageView) itemView.findViewById(R.id.ivCalendar);
            this.pickupIcon = (ImageView) itemView.findViewById(R.id.ivPickup);
            this.dropoffIcon = (ImageView) itemView.findViewById(R.id.ivDropoff);
            this.calendarLayout = itemView.findViewById(R.id.llCalendar);
            this.dropoffLayout = itemView.findViewById(R.id.rlDropoff);
            this.pickupLayout = itemView.findViewById(R.id.rlPickupView);
            this.timeLeft = (CustomTextView) itemView.findViewById(R.id.tvTimeLeft);
            this.passengersIcon = (ImageView) itemView.findViewById(R.id.ivPassengersCount);
            this.passengersCount = (TextView) itemView.findViewById(R.id.tvPassengersCount);
            this.editRideLayout = (RelativeLayout) itemView.findViewById(R.id.rlEditScheduledRide);
            this.itemLayout = (LinearLayout) itemView.findViewById(R.id.llPrescheduledItem);

            // Time-left and passenger count texts use the medium typeface named in string
            // resources.
            timeLeft.setTypeface(TypefaceCache.getTypeface(context, context.getResources().getString(R.string.typeface_robotoMedium)));
            this.passengersCount.setTypeface(TypefaceCache.getTypeface(context, context.getResources().getString(R.string.typeface_robotoMedium)));

        }

    }

    public interface PrescheduledRideListener {
        void onRideCancelled(PrescheduledRecurringSeries series, PrescheduledRide ride);
        /**
         * allRides holds hidden and visible rides; filteredRides holds only the visible ones.
         */
        void onRidesChanged(List<PrescheduledRide> allRides, List<PrescheduledRide> filteredRides);
        void onRideEdited(PrescheduledRecurringSeries series, PrescheduledRide ride);
    }
}
