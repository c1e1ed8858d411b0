/*
 * Shows scheduled rides as a horizontally paged month calendar, with a month header, previous and
 * next buttons and a weekday bar above a RecyclerView fed by CalendarAdapter. A LinearSnapHelper
 * settles the list on one item, and that item's adapter position is kept in selectedPosition. The
 * scroll listener, the buttons, setRides and setVisibility all read or move that position, and
 * updateMonthForPosition redraws the header and button states from it. Day taps come back from the
 * adapter and are reduced to a single selected view and date here. They are then passed on to the
 * listener set with setDayClickListener.
 */
package via.rider.components.calendar;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import singapore.lta.R;

import via.rider.adapters.CalendarAdapter;
import via.rider.components.CustomTextView;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.listeners.DateListener;
import via.rider.util.ViaLogger;
import via.rider.util.DateFormatter;

public class RidesCalendar extends LinearLayout implements View.OnClickListener {

    private static final ViaLogger LOGGER = ViaLogger.forClass(RidesCalendar.class);
    /**
     * The default locale is read once, when the class is loaded, so a later locale change does not
     * affect the month header.
     */
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    private CustomTextView monthHeaderText;
    private ImageView prevMonthButton;
    private ImageView nextMonthButton;
    private LinearLayout weekdaysBar;

    private RecyclerView calendarRecycler;
    private CalendarAdapter calendarAdapter;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the page the list last snapped to. It starts at the first page and is
     * scrolled back to whenever the view becomes visible.
     */
    private int selectedPosition = 0;

    private DateListener dayClickListener;
    /**
     * View and date of the one selected day; getSelectedDate reports the date only while this view
     * is still marked selected.
     */
    private View selectedView = null;
    private Date selectedDate = null;

    public RidesCalendar(Context context) {
        super(context);
        initViews();
    }

    public RidesCalendar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RidesCalendar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public RidesCalendar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.rides_calendar_layout, this);

        prevMonthButton = (ImageView) findViewById(R.id.ivCalendarPrevMonthBtn);
        prevMonthButton.setOnClickListener(this);
        nextMonthButton = (ImageView) findViewById(R.id.ivCalendarNextMonthBtn);
        nextMonthButton.setOnClickListener(this);
        monthHeaderText = (CustomTextView) findViewById(R.id.tvCalendarHeaderText);

        weekdaysBar = (LinearLayout) findViewById(R.id.llWeekdaysBar);

        calendarRecycler = (RecyclerView) findViewById(R.id.rvCalendar);
        calendarRecycler.setHasFixedSize(true);

        // Both calls use views found above, so they must run after those lookups.
        addWeekdayHeaders();
        setupCalendar();
    }

    private void addWeekdayHeaders() {
        String[] weekDayStrings = getResources().getStringArray(R.array.weekdays);

        for (String weekDayString : weekDayStrings) {
            CustomTextView textView = new CustomTextView(getContext());
            textView.applyFont("Roboto-Regular.ttf");
            textView.setGravity(Gravity.CENTER);
            textView.setText(weekDayString);
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPreschedulingPrimary));

            // Zero width with weight 1 splits the bar evenly: with N labels, each gets 1/N of its
            // width whatever its text.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            weekdaysBar.addView(textView, params);
        }
    }


    private void setupCalendar() {
        // Shows the current month until the adapter has dates; updateMonthForPosition below leaves
        // the header unchanged while the date list is missing or too short.
        monthHeaderText.setText(MONTH_FORMAT.format(new Date()));

        calendarAdapter = new CalendarAdapter(new DateListener() {
            @Override
            public void onDateSelected(View selectedDayView, Date date, boolean notifySelectionChange) {
                // For a different day, the old view is unhighlighted unless it is the tapped view
                // itself, and then the tapped view toggles. For example, after picking the 5th,
                // picking the 9th unselects the 5th's view and stores the 9th.
                if(!DateFormatter.isSameDay(selectedDate, date)){
                    LOGGER.debug("CHECK_CALENDAR, !isSameDate: " + selectedDate + ", " + date);
                    if (selectedView != null) {
                        if(!selectedDayView.equals(selectedView)){
                            selectedView.setSelected(false);
                        }
                    }
                    selectedDayView.setSelected(!selectedDayView.isSelected());
                    selectedView = selectedDayView;
                    // selectedDate follows the toggle, becoming null when the tap turned the
                    // highlight off.
                    selectedDate = selectedDayView.isSelected() ? date : null;
                } else {
                    LOGGER.debug("CHECK_CALENDAR, isSameDate: " + selectedDate + ", " + date);
                    // A tap on the already selected day never toggles it off; it is forced on and
                    // selectedView points at whichever view reported it.
                    selectedDayView.setSelected(true);
                    selectedView = selectedDayView;
                }
                if(dayClickListener != null) {
                    // The local selection is updated either way; the outside listener only hears
                    // of taps that the adapter flags for notification.
                    if(notifySelectionChange) {
                        LOGGER.debug("CHECK_CALENDAR, notifySelectionChange1: " + notifySelectionChange);
                        dayClickListener.onDateSelected(selectedDayView, date, notifySelectionChange);
                    }
                }
            }
        });

        calendarRecycler.addOnScrollListener(new ScrollSnapListener());
        calendarRecycler.setLayoutManager(new CalendarLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        calendarRecycler.setAdapter(calendarAdapter);
        // The snap helper is attached once the layout manager and adapter are set. The first page
        // and its header are then shown at once, without waiting for a scroll.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(calendarRecycler);

        calendarRecycler.scrollToPosition(selectedPosition);
        updateMonthForPosition(selectedPosition);
    }

    @Override
    public void onClick(View view) {
        // Steps from the page currently snapped into view rather than from selectedPosition, which
        // only changes once the scroll listener reports it.
        int position = calendarRecycler.getChildLayoutPosition(snapHelper.findSnapView(calendarRecycler.getLayoutManager()));

        switch (view.getId()) {
            case R.id.ivCalendarPrevMonthBtn:
                LOGGER.debug("on PREV month click");
                position--;
                // Stepping back from page 0 gives -1 and is ignored.
                if (position >= 0) {
                    // Goes through CalendarLayoutManager, so the page change uses its per-pixel
                    // timing.
                    calendarRecycler.smoothScrollToPosition(position);
                }
                break;
            case R.id.ivCalendarNextMonthBtn:
                LOGGER.debug("on NEXT month click");
                position++;
                // For example, with 3 pages and page 2 snapped, next gives 3, which is not below
                // 3, so nothing scrolls.
                if (position < getItemsCount()) {
                    calendarRecycler.smoothScrollToPosition(position);
                }
                break;
        }
    }


    // Updates the month header whenever the snapped month changes.
    private class ScrollSnapListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Runs on every scroll state change; the header is redrawn only when the snapped page
            // differs, so repeated calls for the same page do nothing.
            int position = recyclerView.getChildLayoutPosition(snapHelper.findSnapView(recyclerView.getLayoutManager()));
            if (selectedPosition != position) {
                selectedPosition = position;
                updateMonthForPosition(selectedPosition);
            }
        }
    }

    private int getItemsCount() {
        // Returns 0 before an adapter is attached.
        if (calendarRecycler != null && calendarRecycler.getAdapter() != null) {
            return calendarRecycler.getAdapter().getItemCount();
        }

        return 0;
    }

    private void updateMonthForPosition(int position) {
        // When the adapter has no date for this position, both the header and the buttons are left
        // untouched.
        if(calendarAdapter != null && calendarAdapter.getDates() != null && calendarAdapter.getDates().size() > position) {
            Date date = calendarAdapter.getDates().get(position);
            monthHeaderText.setText(MONTH_FORMAT.format(date));

            // The single-page case is tested first because page 0 is then also the last page. For
            // example, with 3 pages, position 0 disables only previous, 2 disables only next, and
            // 1 enables both.
            if(getItemsCount() == 1) {
                nextMonthButton.setEnabled(false);
                prevMonthButton.setEnabled(false);
            } else if (position == getItemsCount() - 1) {
                nextMonthButton.setEnabled(false);
                prevMonthButton.setEnabled(true);
            } else if (position == 0) {
                nextMonthButton.setEnabled(true);
                prevMonthButton.setEnabled(false);
            } else {
                nextMonthButton.setEnabled(true);
                prevMonthButton.setEnabled(true);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == View.VISIBLE) {
            // Coming back into view jumps, without animation, to the remembered page.
            calendarRecycler.scrollToPosition(selectedPosition);
        }
    }

    public void setDayClickListener(DateListener dayClickListener) {
        this.dayClickListener = dayClickListener;
    }

    public void setRides(List<PrescheduledRide> prescheduledRides, @Nullable Date firstRideDate, @Nullable Date lastRideDate, boolean preserveSelection) {
        // Starts from the page currently snapped into view, so reloading rides keeps the calendar
        // where it was.
        int position = 0;

        if (calendarRecycler != null && snapHelper != null) {
            position = calendarRecycler.getChildLayoutPosition(snapHelper.findSnapView(calendarRecycler.getLayoutManager()));
        }
        if(calendarAdapter != null) {
            // A missing first ride date falls back to the current time.
            calendarAdapter.setRides(prescheduledRides, firstRideDate == null ? new Date() : firstRideDate, lastRideDate, preserveSelection);
            // A selected day past the first position overrides the current page, and selection is
            // then switched off in the adapter.
            if(calendarAdapter.findSelectedPosition() > 0) {
                position = calendarAdapter.findSelectedPosition();
                calendarAdapter.setSelectable(false);
            }
        }
        // A result of 0 or below goes to syncMonthWithSnap, which reads the snapped page again
        // after the reload.
        if(position > 0) {
            calendarRecycler.scrollToPosition(position);
            // The dates may have changed under the same page, so the header is redrawn.
            selectedPosition = position;
            updateMonthForPosition(selectedPosition);
        } else {
            syncMonthWithSnap();
        }
    }

    private void syncMonthWithSnap() {
        if(calendarRecycler != null && snapHelper != null) {
            int position = calendarRecycler.getChildLayoutPosition(snapHelper.findSnapView(calendarRecycler.getLayoutManager()));
            // With no page snapped, the header falls back to the first page if there is one;
            // otherwise it is left as it was.
            if (position < 0 && getItemsCount() > 0) {
                updateMonthForPosition(0);
            } else if (position >= 0) {
                updateMonthForPosition(position);
            }
        }
    }

    public Date getSelectedDate() {
        // A remembered date whose view has since been unselected counts as no selection.
        return selectedView != null && selectedView.isSelected() ? selectedDate : null;
    }

    public boolean hasSelectedDate() {
        return getSelectedDate() != null;
    }

}
