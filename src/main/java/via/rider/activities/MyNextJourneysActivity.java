/*
 * Shows the rider's upcoming prescheduled rides as a list with a calendar, and lets the rider
 * cancel, edit or schedule rides. onStart first fetches the available timeslot openings to find
 * the latest one, then starts a refresh loop that runs once a minute. Each refresh sends a
 * heartbeat and then requests the recurring series and their rides. The response feeds the
 * adapter, which reports back through onRidesChanged to fill the calendar, and updateEmptyState
 * picks the text shown when the list is empty. The firstUpdate and started flags are shared across
 * these callbacks and decide when the spinner shows and whether the loop may run.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.PrescheduledRidesAdapter;
import via.rider.components.CustomTextView;
import via.rider.components.calendar.RidesCalendar;
import via.rider.components.timepicker.RideSchedule;
import via.rider.dialogs.EditScopeDialog;
import via.rider.eventbus.event.PrescheduledRideCanceledEvent;
import via.rider.eventbus.event.PositionEvent;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.PrescheduledRideStatusError;
import via.rider.frontend.recurring.PrescheduledRecurringSeries;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.frontend.request.CancelRecurringPreScheduledRide;
import via.rider.frontend.request.GetRecurringPreScheduledRide;
import via.rider.frontend.request.PrescheduledTimeslotsRequest;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.response.CancelledResponse;
import via.rider.frontend.response.PrescheduledRecurringSeriesList;
import via.rider.frontend.response.TimeslotAvailability;
import via.rider.listeners.DateListener;
import via.rider.model.GetAccountFailure;
import via.rider.repository.RideProposalRepository;
import via.rider.share.HeartBeatManager;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MyNextJourneysActivity extends BaseToolbarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PrescheduledRidesAdapter.PrescheduledRideListener, DateListener {

    /**
     * Intent extra key. When true, isInRide treats the screen as in-ride, which hides the schedule
     * button and the try-it-out text.
     */
    public static final String IS_DURING_PROPOSAL_EXTRA = "via.rider.activities.MyNextJourneysActivity.IS_DURING_PROPOSAL_EXTRA";
    /**
     * Intent extra key holding the epoch milliseconds of a date to preselect. onCreate reads it
     * into setDate.
     */
    public static final String SET_DATE_EXTRA = "via.rider.activities.MyNextJourneysActivity.SET_DATE_EXTRA";
    /**
     * Result extra that is set to true when the schedule picker (request 13) returns RESULT_OK, so
     * the caller knows a pickup time was chosen.
     */
    public static final String SET_PICKUP_TIME_EXTRA = "via.rider.activities.MyNextJourneysActivity.SET_PICKUP_TIME_EXTRA";
    private static final ViaLogger LOG = ViaLogger.forClass(MyNextJourneysActivity.class);
    /**
     * Key under which onTryItOutClick passes a future selectedDate to the schedule picker.
     */
    private static final String EXTRA_SELECTED_DATE = "via.rider.activities.MyNextJourneysActivity.EXTRA_SELECTED_DATE";
    private CustomTextView titleText;
    private RecyclerView recyclerView;
    private LinearLayout emptyContainer;
    private PrescheduledRidesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private CustomTextView scheduleRideButton;
    private CustomTextView messageText;
    private CustomTextView tryItOutText;
    private CustomTextView headerText;
    private RidesCalendar calendar;
    /**
     * Last date tapped in the calendar, recorded by onDateSelected whether the tap selected or
     * deselected that day.
     */
    private Date selectedDate;
    private LinearLayout allRidesContainer;
    private LinearLayout dayRidesContainer;
    private CheckBox allRidesCheckBox;
    private CheckBox dayRidesCheckBox;
    private LinearLayout bottomContainer;
    private CustomTextView pricingText;
    private View bottomFadeView;
    private RelativeLayout progressLayout;
    private View bottomShadow;
    private LinearLayout journeysContent;
    /**
     * Date from SET_DATE_EXTRA. It is applied to the adapter when the adapter is first created and
     * then nulled, so later refreshes don't force it again.
     */
    private Date setDate;
    /**
     * Latest timeslot opening found by loadTimeslots and passed to the calendar in onRidesChanged.
     * It stays null if that request failed or returned no timestamps.
     */
    private Date lastTimeslotDate;
    /**
     * Stays true after setDate has been consumed, so onRidesChanged still knows the screen was
     * opened for a specific date.
     */
    private boolean hasSetDate;

    /**
     * Single-thread scheduler for the per-minute refresh. Its tasks only post work to the UI
     * thread.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Handle of the current periodic task. Each startScheduledUpdates call replaces it.
     */
    private ScheduledFuture updateFuture;
    /**
     * When true, the next refresh shows the spinner. It is reset in onStart and after the
     * cancel-error dialog, so only the first load of a visible session hides the content; later
     * per-minute refreshes update in place.
     */
    private boolean firstUpdate = true;
    /**
     * Gate checked by startScheduledUpdates. Without it, a timeslot response that arrives after
     * onStop would restart the refresh loop while the screen is hidden.
     */
    private boolean started;

    private RideProposalRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up and listeners attached here, but no data is requested; the first
        // load starts from onStart.
        super.onCreate(savedInstanceState);

        titleText = (CustomTextView) toolbar.findViewById(R.id.tvScreenTitle);

        scheduleRideButton = (CustomTextView) toolbar.findViewById(R.id.toolbar_schedule_ride);
        scheduleRideButton.setOnClickListener(this);

        repository = new RideProposalRepository(this);

        journeysContent = (LinearLayout) findViewById(R.id.llMyNextJourneysContent);

        emptyContainer = (LinearLayout) findViewById(R.id.my_next_journeys_empty_container);
        recyclerView = (RecyclerView) findViewById(R.id.prescheduledRides);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        messageText = (CustomTextView) findViewById(R.id.tvSchedulerMessage);
        tryItOutText = (CustomTextView) findViewById(R.id.tvTryItOut);
        headerText = (CustomTextView) findViewById(R.id.tvSchedulerHeader);

        calendar = (RidesCalendar) findViewById(R.id.cvCalendar);
        calendar.setDayClickListener(this);

        bottomShadow = findViewById(R.id.scheduledRidsBottomShadow);

        allRidesContainer = (LinearLayout) findViewById(R.id.llCalendarAllRides);
        allRidesContainer.setOnClickListener(this);
        allRidesCheckBox = (CheckBox) findViewById(R.id.cbCalendarAllRides);
        dayRidesContainer = (LinearLayout) findViewById(R.id.llCalendarDayRides);
        dayRidesContainer.setOnClickListener(this);
        dayRidesCheckBox = (CheckBox) findViewById(R.id.cbCalendarDayRides);
        bottomContainer = (LinearLayout) findViewById(R.id.llBottom);
        pricingText = (CustomTextView) findViewById(R.id.tvPricingMessage);
        bottomFadeView = findViewById(R.id.bottomFadeView);

        // The listeners are attached before setChecked(true), so the check fires onCheckedChanged
        // and the calendar starts visible in day mode.
        allRidesCheckBox.setOnCheckedChangeListener(this);
        dayRidesCheckBox.setOnCheckedChangeListener(this);
        dayRidesCheckBox.setChecked(true);

        // The fallback passed to getLongExtra only applies if the stored extra is not a long.
        if (getIntent().hasExtra(SET_DATE_EXTRA)) {
            setDate = new Date(getIntent().getLongExtra(SET_DATE_EXTRA, System.currentTimeMillis()));
            hasSetDate = true;
        }

        // No response has arrived yet, so the empty panel text here depends only on whether a ride
        // id is already saved.
        updateEmptyState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each return to the foreground shows the spinner again for its first refresh.
        firstUpdate = true;
        started = true;

        // Timeslots are loaded first. Every outcome of loadTimeslots then starts the refresh loop.
        loadTimeslots();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // started is cleared before cancelling, so a late timeslot callback can't schedule the
        // loop again.
        started = false;
        stopScheduledUpdates();
    }

    /**
     * Every path ends in startScheduledUpdates: at once when offline or signed out, otherwise from
     * the response or error listener. The timeslot result only sets lastTimeslotDate and never
     * blocks the rides list.
     */
    private void loadTimeslots() {
        if (!NetworkUtils.isNetworkConnected(this) || !credentialsRepository.getCredentials().isPresent()) {
            // The loop starts even offline. refreshRides checks network and credentials on each
            // tick and simply hides the spinner until both exist.
            startScheduledUpdates(); // proceed with an update

            return; // no network connection or no credentials
        }

        setLoading(true);

        PrescheduledTimeslotsRequest request = new PrescheduledTimeslotsRequest(getCredentials(), getCityId(), getRegionInfoProvider(),

                new ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        TimeslotAvailability timeslotAvailability = (TimeslotAvailability) response;

                        LOG.debug("PrescheduledTimeslotsRequest response received");

                        if (timeslotAvailability != null) {
                            // A null response or an empty timestamp list leaves lastTimeslotDate
                            // unchanged.
                            if (timeslotAvailability.getTimeslotOpeningTs() != null && !timeslotAvailability.getTimeslotOpeningTs().isEmpty()) {
                                // Timestamps are in seconds and are sorted ascending in place, so
                                // the last one is the latest. For example, [1700, 1600] sorts to
                                // [1600, 1700], giving Date(1,700,000 ms).
                                Collections.sort(timeslotAvailability.getTimeslotOpeningTs());
                                lastTimeslotDate = new Date(timeslotAvailability.getTimeslotOpeningTs().get(timeslotAvailability.getTimeslotOpeningTs().size() - 1) * 1000L);
                            }
                        }

                        startScheduledUpdates();
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(APIError error) {
                LOG.debug("PrescheduledTimeslotsRequest error: " + error);

                startScheduledUpdates(); // proceed with an update
            }
        });

        request.send();
    }

    /**
     * Any existing task is cancelled before a new one is scheduled. Otherwise repeated calls, such
     * as one per onStart, would stack several loops and multiply the requests.
     */
    private void startScheduledUpdates() {
        LOG.debug("startScheduledUpdates()");

        if (!started) {
            return;
        }
        stopScheduledUpdates();

        // A delay of 0 runs the first refresh at once; after that it runs every minute.
        updateFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LOG.debug("schedule update");

                // refreshRides touches views, so it runs on the UI thread. The catch keeps one
                // failed refresh from crashing the app and stopping later ticks.
                UiHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshRides();
                        }
                        catch (Exception e) {
                            LOG.debug("Exception in periodic update: " + e.getMessage());
                        }
                    }
                });
            }
        }, /*delay*/0, /*period*/1, TimeUnit.MINUTES);
    }

    private void stopScheduledUpdates() {
        LOG.debug("schedule update: shutdown");

        // cancel(true) also interrupts a tick in progress. The field is not cleared, so a second
        // call only cancels an already-cancelled future.
        if (updateFuture != null) {
            updateFuture.cancel(true);
        }
    }

    /**
     * Sends a heartbeat first, then requests the journeys from both the success and the failure
     * callback, so the list still refreshes when the heartbeat fails. A heartbeat that reports a
     * live ride saves that ride id, which switches the screen into its in-ride variants.
     */
    private void refreshRides() throws Exception {
        if (!NetworkUtils.isNetworkConnected(this) || !credentialsRepository.getCredentials().isPresent()) {
            // Hides the spinner so the content isn't left covered by the progress layout while
            // offline.
            setLoading(false);

            return; // no network connection or no credentials
        }

        if (credentialsRepository.getCredentials().isPresent()) {
            // Only the first refresh of a visible session shows the spinner. firstUpdate is
            // cleared here before the asynchronous heartbeat, so the next minute's tick stays
            // quiet.
            if (firstUpdate)
                setLoading(true);

            firstUpdate = false;

            LOG.debug("CHECK_TRY_IT_OUT, requestHeartbeat");
            HeartBeatManager.getInstance().sendHeartBeat(this, getCredentials(), true, getCityId(), null,
                    repository.getRideProposalId(), false, new GetAccountFailure(MyNextJourneysActivity.class, "requestHeartbeat"),
                    (response) -> {

                        RideDetails rideDetails = response.getCurrentRideDetails();
                        // Only a non-cancelled current ride is saved. This callback never clears a
                        // saved id.
                        if (rideDetails != null && !rideDetails.getRideStatus().equals(RideStatus.CANCELLED)) {
                            // remember the current ride so the empty state reflects the in-ride mode
                            LOG.debug("CHECK_TRY_IT_OUT, status: " + rideDetails.getRideStatus());
                            LOG.debug("CHECK_TRY_IT_OUT, set rideId: " + rideDetails.getRideId());
                            // Saving the id makes isInRide true. updateEmptyState then picks an
                            // in-ride state, and the scheduling controls are hidden.
                            rideRepository.save(rideDetails.getRideId());
                            updateEmptyState();
                        }

                        try {
                            requestMyNextJourneys();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }, (error) -> {
                        try {
                            LOG.debug("CHECK_TRY_IT_OUT, error");
                            requestMyNextJourneys();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Sends the recurring series request. The success listener rebuilds the list, title, empty
     * panel and pricing bar; the error listener may show the empty panel and always shows an error
     * dialog that closes the screen.
     */
    private void requestMyNextJourneys() throws Exception {
        if (!NetworkUtils.isNetworkConnected(this) || !credentialsRepository.getCredentials().isPresent()) {
            setLoading(false);

            return; // no network connection or no credentials
        }

        // firstUpdate is checked again because this method is also reached from the heartbeat
        // callbacks, which run later.
        if (firstUpdate)
            setLoading(true);

        firstUpdate = false;

        LOG.debug("CHECK_TRY_IT_OUT, requestMyNextJourneys");

        GetRecurringPreScheduledRide request = new GetRecurringPreScheduledRide(getCredentials(), getCityId(), getRegionInfoProvider(),

                new ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        PrescheduledRecurringSeriesList seriesList = (PrescheduledRecurringSeriesList) response;
                        LOG.debug("OnBookPrescheduledRideResponseListener.onResponse() showing scheduled ride details");

                        setLoading(false);

                        List<PrescheduledRide> rides = seriesList.getPrescheduledRecurringSeriesRides();
                        List<PrescheduledRecurringSeries> series = seriesList.getPrescheduledRecurringSeries();

                        // The adapter is updated before any visibility decisions, so
                        // updateEmptyState reads the new item count.
                        updateRides(series, rides);

                        // Both lists must be non-empty to show the list. If either is null or
                        // empty, the count 0 is posted and the empty panel is shown.
                        if (rides != null && !rides.isEmpty() && series != null && !series.isEmpty()) {
                            LOG.debug("Prescheduled rides from PrescheduledRidesRequest response: count = " + rides.size());

                            // The number of rides is posted on the event bus for other
                            // subscribers.
                            ViaRiderApplication.getInstance().getEventBus().post(new PositionEvent(rides.size()));

                            if (rides.size() > 0) {
                                // For example, 3 rides formats the counter title with 3.
                                titleText.setText(getString(R.string.my_next_journeys_counter_title, rides.size()));
                            } else {
                                titleText.setText(R.string.my_next_journeys_title);
                            }

                            updateEmptyState();
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            LOG.debug("Prescheduled rides from PrescheduledRidesRequest response: count = 0");

                            ViaRiderApplication.getInstance().getEventBus().post(new PositionEvent(0));

                            updateEmptyState();

                            recyclerView.setVisibility(View.GONE);
                            titleText.setText(R.string.my_next_journeys_title);
                        }

                        // A pricing message shows the bottom bar with its shadow. Without one, the
                        // fade view is shown in its place.
                        if (!TextUtils.isEmpty(seriesList.getPricingMessage())) {
                            pricingText.setText(seriesList.getPricingMessage());

                            bottomContainer.setVisibility(View.VISIBLE);
                            bottomFadeView.setVisibility(View.GONE);
                            bottomShadow.setVisibility(View.VISIBLE);
                        } else {
                            bottomContainer.setVisibility(View.GONE);
                            bottomFadeView.setVisibility(View.VISIBLE);
                            bottomShadow.setVisibility(View.GONE);
                        }
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(APIError error) {
                LOG.debug("error: " + error);

                // The list is only swapped for the empty panel when the adapter exists and holds
                // nothing. Otherwise the rides already shown stay visible despite the error.
                if (adapter != null && adapter.getItemCount() <= 0) {
                    updateEmptyState();
                    recyclerView.setVisibility(View.GONE);
                }

                setLoading(false);

                try {
                    // The error is rethrown so a catch clause can match its type. The only clause
                    // takes any APIError, so every error ends in a dialog whose button closes the
                    // screen with RESULT_CANCELED.
                    throw error;
                } catch (APIError apiError) {
                    showErrorDialog(apiError, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        });

        request.send();
    }

    /**
     * Picks one of four EmptyState values when the list shows no items. A saved ride id picks an
     * in-ride variant; otherwise a no-ride variant is used. Within each pair, the day-specific one
     * is chosen only if a calendar date is selected and getTotalCount is above zero. For example,
     * no ride id, a day selected and a total of 5 rides gives NO_FOR_SELECTED. If the adapter has
     * items, the panel is simply hidden.
     */
    private void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() > 0) {
            emptyContainer.setVisibility(View.GONE);
        } else {
            if (rideRepository.getRideId().isPresent()) {
                // during ride state

                applyEmptyState(calendar.hasSelectedDate() && adapter.getTotalCount() > 0 ? EmptyState.IN_RIDE_DEFAULT : EmptyState.IN_RIDE);
            } else {
                // no pending rides state

                applyEmptyState(calendar.hasSelectedDate() && adapter.getTotalCount() > 0 ? EmptyState.NO_FOR_SELECTED : EmptyState.DEFAULT);
            }

            // The panel is shown in both branches; only its texts differ.
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets correct text to informational fields and changes display state for specified view
     */
    private void applyEmptyState(EmptyState emptyState) {
        // The three texts always come from the state, but the visibility rules below can still
        // hide them.
        headerText.setText(emptyState.getTitleRes());
        messageText.setText(emptyState.getExplanationRes());
        tryItOutText.setText(emptyState.getTryItOutRes());
        // The try-it-out text is hidden in a ride or when prescheduling is off. Otherwise it
        // follows the state's own visibility, which is GONE for both in-ride states.
        tryItOutText.setVisibility(isInRide() || !featureToggleRepository.allowPreschedulingRides() ? View.GONE : emptyState.getVisibility());
        messageText.setVisibility(featureToggleRepository.allowPreschedulingRides() ? View.VISIBLE : View.GONE);

        // The toolbar schedule button follows the same in-ride and feature rules, without the
        // per-state visibility.
        scheduleRideButton.setVisibility(isInRide() || !featureToggleRepository.allowPreschedulingRides() ? View.GONE : View.VISIBLE);
    }

    private boolean isInRide() {
        // In a ride either when a ride id is saved or when the launching intent marks a proposal
        // in progress.
        return rideRepository.getRideId().isPresent() || getIntent().getBooleanExtra(IS_DURING_PROPOSAL_EXTRA, false);
    }

    /**
     * The adapter is created on the first response. Any setDate is consumed at that point, and the
     * ignore-date flag is copied from the all-rides checkbox, because the rider may have toggled
     * the mode before data arrived and onClick skips a null adapter. Later responses replace the
     * adapter's contents instead.
     */
    public void updateRides(List<PrescheduledRecurringSeries> series, List<PrescheduledRide> rides) {
        if (adapter == null) {
            adapter = new PrescheduledRidesAdapter(this, series, rides, this);

            if (setDate != null) {
                adapter.setSelectedDate(setDate);

                setDate = null;
            }
            adapter.setIgnoreDate(allRidesCheckBox.isChecked());

            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateRides(series, rides, true);
        }

        adapter.notifyDataSetChanged();

        setLoading(false);
    }

    /**
     * The spinner and the journeys content are shown as exact opposites.
     */
    private void setLoading(boolean loading) {
        progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        journeysContent.setVisibility(loading ? View.GONE : View.VISIBLE);
    }


    /**
     * Launches the schedule picker screen
     */
    public void onTryItOutClick(View view) {
        startAllowed = false;

        Intent intent = new Intent(this, SchedulePickerActivity.class);

        // Only a future date is forwarded. A null or past selection opens the picker with no
        // preset date.
        if (selectedDate != null && selectedDate.after(new Date())) {
            intent.putExtra(EXTRA_SELECTED_DATE, selectedDate);
        }

        // Request code 13 is handled in onActivityResult, where an OK result ends this screen.
        startActivityForResult(intent, 13);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 11 comes from onRideEdited and request 13 from onTryItOutClick.
        switch (requestCode) {
            case 11:
                if (resultCode == RESULT_OK && data.hasExtra("via.rider.activities.SchedulePickerActivity.EXTRA_EDITED_RIDE")) {
                    PrescheduledRecurringSeries series = data.hasExtra("via.rider.activities.SchedulePickerActivity.EXTRA_SERIES_TO_EDIT") ?
                            (PrescheduledRecurringSeries) data.getSerializableExtra("via.rider.activities.SchedulePickerActivity.EXTRA_SERIES_TO_EDIT")
                            : null;
                    List<PrescheduledRide> newRides = data.hasExtra("via.rider.activities.SchedulePickerActivity.EXTRA_SERIES_TO_EDIT") ?
                            (List<PrescheduledRide>) data.getSerializableExtra("via.rider.activities.SchedulePickerActivity.EXTRA_EDITED_RIDE")
                            : null;

                    // The edited series is wrapped in a one-element list and merged into the
                    // adapter at once, without waiting for the next minute's refresh.
                    if (newRides != null && series != null) {
                        adapter.updateRides(Arrays.asList(series), newRides, false);
                    }
                }
                break;

            case 13:
                if (resultCode == RESULT_OK) {
                    // The chosen schedule, if any, is forwarded to the caller along with the
                    // pickup-time flag, and the screen closes.
                    Intent intent = new Intent();
                    intent.putExtra(SET_PICKUP_TIME_EXTRA, true);
                    if (data.hasExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE")) {
                        intent.putExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE", (RideSchedule) data.getSerializableExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE"));
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public int getAppsFlyerId() {
        return R.layout.my_next_journeys_activity;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    public void onClick(View v) {
        // The two rows act as a radio pair, and tapping the row that is already checked does
        // nothing. Checking a box fires onCheckedChanged, which toggles the calendar. Before the
        // adapter exists, only the checkboxes change; updateRides copies their state later.
        switch (v.getId()) {
            case R.id.llCalendarAllRides:
                // ignore if was cheked before
                if (!allRidesCheckBox.isChecked()) {
                    allRidesCheckBox.setChecked(true);
                    dayRidesCheckBox.setChecked(false);
                    if (adapter != null)
                        adapter.setIgnoreDate(true);
                    updateEmptyState();
                }
                break;
            case R.id.llCalendarDayRides:
                // ignore if was cheked before
                if (!dayRidesCheckBox.isChecked()) {
                    dayRidesCheckBox.setChecked(true);
                    allRidesCheckBox.setChecked(false);
                    if (adapter != null)
                        adapter.setIgnoreDate(false);
                    updateEmptyState();
                }
                break;
            case R.id.toolbar_schedule_ride:
                // Show scheduler screen
                onTryItOutClick(v);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checked transitions act. Unchecking the other box in onClick therefore doesn't
        // toggle the calendar a second time.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.cbCalendarAllRides:
                    calendar.setVisibility(View.GONE);
                    break;

                case R.id.cbCalendarDayRides:
                    calendar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onDateSelected(@NonNull View view, @NonNull Date date, boolean cameFromCalendar) {
        // Taps before the first response arrives are ignored entirely, and selectedDate is not
        // recorded for them.
        LOG.debug("CHECK_CALENDAR, On day clicked: " + date + ", isDayViewSelected = " + view.isSelected());
        if (adapter != null) {
            // The ignore-date flag is read before setSelectedDate and written back after it, so
            // the all/day mode chosen with the checkboxes survives whatever setSelectedDate does.
            boolean ignoreDate = adapter.isIgnoreDate();

            // A tap that leaves the day selected sets the date; a tap that deselects it clears the
            // filter with null.
            adapter.setSelectedDate(view.isSelected() ? date : null);
            adapter.setIgnoreDate(ignoreDate);

            selectedDate = date;
            updateEmptyState();
        }
    }

    @Override
    public void onRideCancelled(@NonNull PrescheduledRecurringSeries series, @NonNull PrescheduledRide ride) {
        LOG.debug("onRideCancelClick: " + ride);

        // A single ride, or a series with just one ride, gets a yes/no dialog. A longer series
        // gets a dialog that offers to cancel just this ride or the whole series.
        if (series.getPrescheduledRecurringSeriesDetails().isSingleRide() || series.getRidesNumber() == 1) {
            confirmCancelSingleRide(series, ride);
        } else {
            confirmCancelSeries(series, ride);
        }
    }

    private void confirmCancelSingleRide(@NonNull PrescheduledRecurringSeries series, @NonNull PrescheduledRide ride) {
        AlertDialogs.showTitledDialog(this,
                getString(R.string.are_you_sure_cancel_prescheduled_ride),
                getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.debug("onRideCancelClick: cancel single event: yes click: series = " + series + " ride = " + ride);
                        // false cancels only this ride.
                        cancelRide(series, ride, false);
                    }
                },
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.debug("onRideCancelClick: cancel single event: no click: series = " + series + " ride = " + ride);
                        // Nothing to do
                    }
                }, false);
    }

    private void confirmCancelSeries(@NonNull PrescheduledRecurringSeries series, @NonNull PrescheduledRide ride) {
        new EditScopeDialog(this,
                new EditScopeDialog.EditScopeListener() {

                    @Override
                    public void onCancelAll() {
                        LOG.debug("onRideCancelClick: cancel all events: series = " + series + " ride = " + ride);
                        // true asks the server to cancel every ride in the series; on success the
                        // adapter drops the whole series.
                        cancelRide(series, ride, true);
                    }

                    @Override
                    public void onCancelSingle() {
                        LOG.debug("onRideCancelClick: cancel single event: series = " + series + " ride = " + ride);
                        cancelRide(series, ride, false);
                    }
                },
                getString(R.string.scheduler_cancel_all_in_series_msg),
                getString(R.string.scheduler_cancel_all_in_series_yes_explanation),
                getString(R.string.scheduler_cancel_all_in_series_no_explanation),
                0).show();
    }

    @Override
    public void onRideEdited(@NonNull PrescheduledRecurringSeries series, @NonNull PrescheduledRide ride) {
        LOG.debug("onRideEditClick: " + ride);

        AnalyticsEvents.logEvent("prescheduled_ride_edit_click");

        if (ride != null) {
            Intent intent = new Intent(MyNextJourneysActivity.this, SchedulePickerActivity.class);
            intent.putExtra("via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_TO_EDIT", ride);
            intent.putExtra("via.rider.activities.SchedulePickerActivity.EXTRA_SERIES_TO_EDIT", series);

            // default time is the opening time slot of the edited ride
            intent.putExtra("via.rider.activities.SchedulePickerActivity.EXTRA_DEFAULT_TIME", ride.getPrescheduledRecurringSeriesRideDetails().getOpeningTimeSlotsTs() * 1000L);

            // Request code 11 routes the picker's result back into the adapter in
            // onActivityResult.
            startActivityForResultWithSlide(intent, 11);
        }
    }

    /**
     * Silently does nothing when offline or signed out. On a successful cancel, the adapter
     * removes the ride or the series locally, an event is posted, and a refresh follows. A
     * response with cancelled false changes nothing.
     */
    private void cancelRide(@NonNull PrescheduledRecurringSeries series,
                            @NonNull PrescheduledRide ride, boolean cancelAll) {
        Optional<AccountSession> sessionOptional = credentialsRepository.getCredentials();
        if (ride != null && sessionOptional.isPresent() && NetworkUtils.isNetworkConnected(getBaseContext())) {

            CancelRecurringPreScheduledRide cancelRequest = new CancelRecurringPreScheduledRide(sessionOptional.get(), getCityId(),
                    ride.getId(), cancelAll, getRegionInfoProvider(), new ResponseListener() {
                @Override
                public void onResponse(Object response) {
                    CancelledResponse cancelledResponse = (CancelledResponse) response;
                    LOG.debug("CancelPrescheduledRecurringSeriesRideRequest response: " + cancelledResponse);

                    if (cancelledResponse.getCancelled()) {

                        if (cancelAll) {
                            adapter.removeRidesOfSeries(series);
                        } else {
                            adapter.removeRide(ride);
                        }

                        ViaRiderApplication.getInstance().getEventBus().post(new PrescheduledRideCanceledEvent());

                        try {
                            // firstUpdate is not reset, so this refresh runs without the spinner
                            // over the list just changed.
                            refreshRides();
                        }
                        catch (Exception e) {
                            LOG.debug("Exception while updating journeys: " + e.getMessage());
                        }
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(APIError error) {
                    LOG.debug("CancelPrescheduledRecurringSeriesRideRequest error: " + error);

                    try {
                        // The error is rethrown so a catch clause can match its type. A status
                        // error with a message shows it, and its OK button refreshes with the
                        // spinner. A status error with an empty message shows nothing. Any other
                        // APIError shows the generic error dialog.
                        throw error;
                    } catch (PrescheduledRideStatusError psre) {
                        if (!TextUtils.isEmpty(psre.getMessage())) {
                            AlertDialogs.showMessageDialog(MyNextJourneysActivity.this, psre.getMessage(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        firstUpdate = true;
                                        refreshRides();
                                    }
                                    catch (Exception e) {
                                        LOG.debug("Exception in update journeys: " + e.getMessage());
                                    }
                                }
                            });
                        }
                    } catch (APIError error1) {
                        showErrorDialog(error1, null);
                    }
                }
            });

            cancelRequest.send();
        }
    }

    @Override
    public void onRidesChanged(List<PrescheduledRide> filteredRides, List<PrescheduledRide> rides) {
        // The calendar gets the filtered rides. The selected date comes from the adapter, or from
        // setDate while no adapter exists yet, along with the latest timeslot.
        calendar.setRides(filteredRides, adapter != null ? adapter.getSelectedDate() : (hasSetDate ? setDate : null), lastTimeslotDate, hasSetDate);
    }

    /**
     * Each state holds the header, explanation and try-it-out texts plus the try-it-out
     * visibility. The in-ride states use GONE, and applyEmptyState can hide the text regardless.
     */
    private enum EmptyState {

        DEFAULT(R.string.scheduled_rides_no_journeys, R.string.scheduled_rides_explanation, R.string.scheduled_rides_try_it_out, View.VISIBLE),
        IN_RIDE_DEFAULT(R.string.scheduled_rides_no_rides_for_this_day_header, R.string.scheduled_rides_explanation_in_ride_default, R.string.scheduled_rides_try_it_out, View.GONE),
        IN_RIDE(R.string.scheduled_rides_no_journeys, R.string.scheduled_rides_explanation_in_ride, R.string.scheduled_rides_try_it_out, View.GONE),
        NO_FOR_SELECTED(R.string.scheduled_rides_no_rides_for_this_day_header, R.string.scheduled_rides_no_rides_for_this_day_body, R.string.scheduled_rides_no_rides_for_this_day_try, View.VISIBLE);

        private @StringRes
        int titleRes;
        private @StringRes
        int explanationRes;
        private @StringRes
        int tryItOutRes;
        private int visibility;

        EmptyState(@StringRes int titleRes, @StringRes int explanationRes, @StringRes int tryItOutRes, int visibility) {
            this.titleRes = titleRes;
            this.explanationRes = explanationRes;
            this.tryItOutRes = tryItOutRes;
            this.visibility = visibility;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getExplanationRes() {
            return explanationRes;
        }

        public int getTryItOutRes() {
            return tryItOutRes;
        }

        public int getVisibility() {
            return visibility;
        }
    }

}
