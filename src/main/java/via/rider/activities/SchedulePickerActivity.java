/*
 * Lets the rider pick a pickup time slot for a new prescheduled ride, optionally repeating it, or
 * change the time of an existing ride. onCreate reads the intent extras, shows a progress view and
 * requests the open time slots. The response converts them to dates and hands them to the picker,
 * whose initialization callback picks the start date, sets the default end date and applies the
 * repeat options. Later choices from the picker, the repeat dialog and the end date dialog all go
 * through updateScheduleUi, which shares the recurringType and endDate fields with them. The set
 * button either returns the schedule to the caller or sends an edit request and returns the edited
 * ride and series.
 */
package via.rider.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.RepeatScheduleAdapter;
import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.timepicker.RideSchedule;
import via.rider.components.timepicker.RideSchedulePicker;
import via.rider.dialogs.EditScopeDialog;
import via.rider.dialogs.EndDateDialog;
import via.rider.dialogs.RepeatScheduleDialog;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.error.APIError;
import via.rider.frontend.recurring.PrescheduledRecurringSeries;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.frontend.recurring.RecurringSeriesType;
import via.rider.frontend.recurring.SeriesOption;
import via.rider.frontend.request.EditRecurringPreScheduledRide;
import via.rider.frontend.request.PrescheduledTimeslotsRequest;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DateFormatter;
import via.rider.util.DeviceInfo;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;

/**
 * Acts as the click listener for its own views, as the listener for repeat options from
 * RepeatScheduleDialog, and as the listener for the end date chosen in EndDateDialog.
 */
public class SchedulePickerActivity extends BaseToolbarActivity implements View.OnClickListener, RepeatScheduleAdapter.RepeatOptionListener, EndDateDialog.OnDateSelectedListener {

    private static final ViaLogger logger = ViaLogger.forClass(SchedulePickerActivity.class);

    /**
     * Some of these keys are used both ways: EXTRA_RIDE_TO_EDIT, EXTRA_RIDE_SCHEDULE and
     * EXTRA_SERIES_TO_EDIT are read from the incoming intent and also written into result intents,
     * so callers read results under the same names.
     */
    private static final String EXTRA_RIDE_TO_EDIT = "via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_TO_EDIT";
    private static final String EXTRA_RIDE_SCHEDULE = "via.rider.activities.SchedulePickerActivity.EXTRA_RIDE_SCHEDULE";
    private static final String EXTRA_SERIES_TO_EDIT = "via.rider.activities.SchedulePickerActivity.EXTRA_SERIES_TO_EDIT";
    private static final String EXTRA_EDITED_RIDE = "via.rider.activities.SchedulePickerActivity.EXTRA_EDITED_RIDE";
    private static final String EXTRA_DEFAULT_TIME = "via.rider.activities.SchedulePickerActivity.EXTRA_DEFAULT_TIME";

    private RelativeLayout schedulerView;
    private RelativeLayout progressLayout;

    private RideSchedulePicker schedulePicker;
    private CustomTextView pickupDateInfo;
    private CustomButton setPickupTimeButton;
    private LinearLayout smsInfoBox;
    private LinearLayout repeatBtnLayout;
    private CustomTextView scheduleEndInfo;
    private LinearLayout scheduleEndingInfoLayout;
    private ImageView repeatLogo;
    private CustomTextView repeatBtnText;

    private CustomTextView screenTitle;

    private ImageView calendarIcon;
    private RepeatScheduleDialog repeatDialog;
    private EndDateDialog endDateDialog;

    private RecurringSeriesType recurringType = RecurringSeriesType.OT;

    private PrescheduledRide rideToEdit;
    private PrescheduledRecurringSeries seriesToEdit;

    private List<SeriesOption> seriesTypes;
    /**
     * End of a repeating series. It is taken from the incoming schedule only for non-OT types;
     * otherwise it defaults to the last available slot once the picker is ready, and
     * onDateSelected replaces it.
     */
    private Date endDate;
    /**
     * Sent as "repeat_method" in analytics. It becomes "none" after the picker initializes and is
     * replaced by the option's type name only when the choice comes through the open repeat
     * dialog.
     */
    private String repeatMethod;
    private ScrollView scrollView;
    private RelativeLayout repeatButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A ride to edit switches the screen to edit mode: a different title and button text, the
        // repeat controls hidden, and no "now" choice in the picker.
        if (getIntent().hasExtra(EXTRA_RIDE_TO_EDIT)) {
            rideToEdit = (PrescheduledRide) getIntent().getSerializableExtra(EXTRA_RIDE_TO_EDIT);
        }

        if (getIntent().hasExtra(EXTRA_RIDE_SCHEDULE)) {
            RideSchedule rideSchedule = (RideSchedule) getIntent().getSerializableExtra(EXTRA_RIDE_SCHEDULE);

            recurringType = rideSchedule.getRecurringType();

            // A one-time schedule carries no end date worth keeping, so for OT (or a null type)
            // endDate stays null and is later set to the last available slot.
            if (rideSchedule.getEndDate() != null && recurringType != null && (!recurringType.equals(RecurringSeriesType.OT))) {
                endDate = rideSchedule.getEndDate();
            }
        }

        if (getIntent().hasExtra(EXTRA_SERIES_TO_EDIT)) {
            seriesToEdit = (PrescheduledRecurringSeries) getIntent().getSerializableExtra(EXTRA_SERIES_TO_EDIT);
        }

        // toolbar is supplied by BaseToolbarActivity, which sets it up in super.onCreate, so this
        // must come after that call.
        screenTitle = (CustomTextView) toolbar.findViewById(R.id.tvScreenTitle);
        screenTitle.setText(rideToEdit == null ? R.string.scheduler_header : R.string.scheduler_edit_header);

        repeatButtonLayout = (RelativeLayout) findViewById(R.id.rlRepeatButton);
        repeatButtonLayout.setVisibility(rideToEdit == null ? View.VISIBLE : View.GONE);

        AnalyticsEvents.logEvent("prescheduler_impression",
                "device_id", DeviceInfo.getDeviceId(this),
                MParticle.EventType.Navigation);

        schedulerView = (RelativeLayout) findViewById(R.id.rlSchedulerView);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        scheduleEndInfo = (CustomTextView) findViewById(R.id.tvScheduleEndInfo);
        scheduleEndingInfoLayout = (LinearLayout) findViewById(R.id.llScheduleEndingInfo);
        scheduleEndingInfoLayout.setOnClickListener(this);

        repeatBtnLayout = (LinearLayout) findViewById(R.id.llRepeatBtn);
        repeatBtnLayout.setOnClickListener(this);

        repeatLogo = (ImageView) findViewById(R.id.ivRepeatLogo);
        repeatBtnText = (CustomTextView) findViewById(R.id.tvRepeatBtnText);

        setPickupTimeButton = (CustomButton) findViewById(R.id.btnSetPickupTime);
        setPickupTimeButton.setText(rideToEdit == null ? R.string.scheduler_set_time_btn : R.string.scheduler_update_time_btn);
        setPickupTimeButton.setOnClickListener(this);

        pickupDateInfo = (CustomTextView) findViewById(R.id.tvPuckupDateInfo);

        schedulePicker = (RideSchedulePicker) findViewById(R.id.tpSchedulePicker);
        schedulePicker.setShowNow(rideToEdit == null);
        schedulePicker.setRecurringType(recurringType == null ? RecurringSeriesType.OT : recurringType);

        // Hides the scheduler until the slot request either fills the picker or fails; each path
        // below turns loading off again.
        showLoading(true);

        PrescheduledTimeslotsRequest request = new PrescheduledTimeslotsRequest(getCredentials(),
                getCityId(),
                getRegionInfoProvider(),
                response -> {

                    logger.debug("Got PrescheduledTimeslotsResponse: " + response);

                    // With a null or empty slot list, loading is simply turned off and the picker
                    // never receives slots, so the initialization callback never runs.
                    if (response.getTimeslotOpeningTs() != null && !response.getTimeslotOpeningTs().isEmpty()) {
                        final List<Date> slots = new ArrayList<>();

                        for (Long timestamp : response.getTimeslotOpeningTs()) {
                            // The server gives opening times in seconds, and Date takes
                            // milliseconds; for example 1600000000 becomes 1600000000000 ms. The
                            // long multiplier keeps the product in long range.
                            slots.add(new Date(timestamp * 1000L));
                        }

                        schedulePicker.setPickerInitializationFinishedListener(() -> {

                            if (endDate == null) {
                                endDate = schedulePicker.getLastAvailableTimeSlot();
                            }

                            // A date passed by another screen is used only if at least one slot
                            // falls on the same calendar day; otherwise the normal initial
                            // schedule applies.
                            if (getIntent().hasExtra("via.rider.activities.MyNextJourneysActivity.EXTRA_SELECTED_DATE")) {
                                Date selectedDate = (Date) getIntent().getSerializableExtra("via.rider.activities.MyNextJourneysActivity.EXTRA_SELECTED_DATE");
                                if (containsDate(slots, selectedDate)) {
                                    schedulePicker.selectDate(selectedDate.getTime());
                                } else {
                                    applyInitialSchedule();
                                }
                            } else {
                                applyInitialSchedule();
                            }

                            updateScheduleUi(schedulePicker.getRideSchedule());

                            seriesTypes = response.getSeriesTypes();

                            // The loop can restore the incoming repeat type by calling
                            // onOptionSelected for each option whose type matches. With no options
                            // at all, both repeat layouts are hidden whatever the mode.
                            if (seriesTypes != null && !seriesTypes.isEmpty()) {
                                if (recurringType != null) {
                                    for (SeriesOption type : seriesTypes) {
                                        if (recurringType.equals(type.getType())) {
                                            onOptionSelected(type);
                                        }
                                    }
                                }
                                repeatBtnLayout.setVisibility(rideToEdit == null ? View.VISIBLE : View.GONE);
                            } else {
                                repeatButtonLayout.setVisibility(View.GONE);
                                repeatBtnLayout.setVisibility(View.GONE);
                            }

                            // Set after any call to onOptionSelected above. That call came without
                            // an open dialog, so it left repeatMethod untouched, and "none" now
                            // means no choice has been made in the dialog yet.
                            repeatMethod = "none";
                            showLoading(false);

                        });

                        // Passes the slot length in seconds as the server sent it, along with the
                        // dates built above.
                        schedulePicker.setTimeSlots(slots, response.getTimeslotDurationSec());
                    } else {
                        showLoading(false);
                    }
                },
                error -> {
                    logger.debug("Got PrescheduledTimeslots error: " + error.getMessage());
                    showLoading(false);

                    if (error instanceof APIError) {
                        showErrorDialog(error, (dialog, which) -> {
                            setResult(RESULT_CANCELED);
                            finish();
                        });
                    }
                });

        request.send();

        // Each change the rider makes in the picker refreshes the date label, the repeat button
        // and the end date row.
        schedulePicker.setScheduleListener(schedule -> {

            logger.debug("Schedule time changed: " + schedule);

            updateScheduleUi(schedule);
        });

        smsInfoBox = (LinearLayout) findViewById(R.id.llSchedulerSmsInfoBox);
        calendarIcon = (ImageView) findViewById(R.id.ivCalendar);

        scrollView = (ScrollView) findViewById(R.id.svScheduler);
    }

    /**
     * Matches by calendar day through DateFormatter.isSameDay, not by exact time. It returns false
     * for an empty list and stops at the first match.
     */
    private boolean containsDate(List<Date> slots, Date selectedDate) {
        for (Date slot : slots) {
            if (DateFormatter.isSameDay(slot, selectedDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order of precedence: a passed schedule with a positive start time, then a positive default
     * time, then selectDate(1) when neither extra exists. If a schedule extra exists but has no
     * usable start time and no default time is given, nothing is selected here.
     */
    private void applyInitialSchedule() {
        if (schedulePicker == null) {
            return;
        }

        // check if a schedule instance was passed as an extra
        if (getIntent().hasExtra(EXTRA_RIDE_SCHEDULE)) {
            RideSchedule rideSchedule = (RideSchedule) getIntent().getSerializableExtra(EXTRA_RIDE_SCHEDULE);

            if (rideSchedule != null && rideSchedule.getStartTime() != null && rideSchedule.getStartTime().getTime() > 0) {

                // The type is set before the date is selected, so the picker already knows whether
                // the schedule repeats when the date is applied.
                schedulePicker.setRecurringType(rideSchedule.getRecurringType());
                schedulePicker.selectDate(rideSchedule.getStartTime().getTime());

                return;
            }
        }

        // use a timestamp specified as an extra
        if (getIntent().hasExtra(EXTRA_DEFAULT_TIME)) {
            long timestamp = getIntent().getLongExtra(EXTRA_DEFAULT_TIME, 0);

            if (timestamp > 0) {
                schedulePicker.selectDate(timestamp);
            }
        }

        if (!getIntent().hasExtra(EXTRA_RIDE_SCHEDULE) && !getIntent().hasExtra(EXTRA_DEFAULT_TIME)) {
            // neither a schedule nor a default time was given
            schedulePicker.selectDate(1);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.llRepeatBtn:
                showRepeatDialog();
                break;
            case R.id.btnSetPickupTime:
                // A new ride is returned to the caller as is. An edit to a series that holds a
                // single ride skips the scope question and changes only that ride. Any other edit,
                // including one with no series passed, asks whether to change the whole series.
                if (rideToEdit == null) {
                    finishWithSchedule(schedulePicker.getRideSchedule());
                } else if (seriesToEdit != null && (seriesToEdit.getPrescheduledRecurringSeriesDetails().isSingleRide() || seriesToEdit.getRidesNumber() == 1)) {
                    submitRideEdit(rideToEdit, buildUpdatedRide(rideToEdit), false);
                } else {
                    showEditScopeDialog(rideToEdit, buildUpdatedRide(rideToEdit));
                }
                break;
            case R.id.llScheduleEndingInfo:
                showEndDateDialog();
                break;
            case R.id.ivGoToReferFriends:
                openSpreadTheLove(ViaRiderApplication.getInstance().getLocationTracker());
                break;
        }
    }

    /**
     * Both choices send the same new ride and differ only in the editRecurringRides flag passed to
     * submitRideEdit.
     */
    private void showEditScopeDialog(@NonNull final PrescheduledRide oldRide, @NonNull final PrescheduledRide newRide) {

        new EditScopeDialog(this,
                new EditScopeDialog.EditScopeListener() {
                    @Override
                    public void onEditAllInSeries() {
                        logger.debug("Edit all rides in series");
                        submitRideEdit(oldRide, newRide, true);
                    }

                    @Override
                    public void onEditSingleRide() {
                        logger.debug("Edit single ride in series");
                        submitRideEdit(oldRide, newRide, false);
                    }
                },
                getString(R.string.scheduler_edit_all_in_series_msg),
                getString(R.string.scheduler_edit_all_in_series_yes_explanation),
                getString(R.string.scheduler_edit_all_in_series_no_explanation),
                R.drawable.ic_scheduler_repeat_enabled).show();
    }

    private void updateScheduleUi(@Nullable RideSchedule schedule) {
        // Scrolls only when the SMS box is about to go from hidden to shown. The 400 ms delay lets
        // the new layout settle before scrolling to the bottom.
        if (smsInfoBox.getVisibility() == View.GONE && schedule != null) {
            new Handler().postDelayed(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 400);
        }

        repeatBtnLayout.setEnabled(schedule != null);
        smsInfoBox.setVisibility(schedule != null ? View.VISIBLE : View.GONE);

        if (schedule == null) {
            pickupDateInfo.setText(getString(R.string.scheduler_time_today_now, DateFormatter.formatMonthDay(new Date())));
            repeatLogo.setImageResource(R.drawable.repeat_schedule_image_selector);
            repeatBtnText.setText(R.string.scheduler_repeat_btn_text);
        } else if (schedule.getRecurringType() != null && !schedule.getRecurringType().equals(RecurringSeriesType.OT)) {
            if (schedule.getRecurringType().equals(RecurringSeriesType.W)) {
                pickupDateInfo.setText(getString(R.string.scheduler_weekly_ride_pickup_date_info,
                        DateFormatter.getWeekdayName(schedule.getStartTime()), schedule.getTimeRange()));
            } else if (schedule.getRecurringType().equals(RecurringSeriesType.D)) {
                pickupDateInfo.setText(getString(R.string.scheduler_daily_ride_pickup_date_info, schedule.getTimeRange()));
            }
        } else {
            if (DateUtils.isToday(schedule.getStartTime().getTime())) {
                pickupDateInfo.setText(getString(R.string.scheduler_time_today_between, DateFormatter.formatMonthDay(new Date()), schedule.getTimeRange()));
            } else {
                pickupDateInfo.setText(getString(R.string.scheduler_single_ride_pickup_date_info, DateFormatter.formatWeekdayDate(schedule.getStartTime()), schedule.getTimeRange()));
            }
        }

        // A null or one-time schedule resets recurringType to OT in both the field and the picker,
        // so a repeat choice does not outlive a switch back to a single ride.
        if (schedule == null || schedule.getRecurringType().equals(RecurringSeriesType.OT)) {
            recurringType = RecurringSeriesType.OT;
            schedulePicker.setRecurringType(recurringType);
            scheduleEndingInfoLayout.setVisibility(View.GONE);
        } else {
            scheduleEndInfo.setText(getString(R.string.scheduler_ending_date_info, DateFormatter.formatFullDate(endDate)));
            scheduleEndingInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showRepeatDialog() {
        // Guard against stacking dialogs; each time, a new dialog is built with the picker's
        // current date and the server's series options.
        if (repeatDialog == null || !repeatDialog.isShowing()) {
            AnalyticsEvents.logEvent("repeat_this_journey_click");
            repeatDialog = new RepeatScheduleDialog(this, this, null, schedulePicker.getDate(), seriesTypes);
            repeatDialog.show();
        }
    }

    private void showEndDateDialog() {
        // Same guard as the repeat dialog. The picker's days and the current endDate are passed so
        // the dialog opens on the present end.
        if (endDateDialog == null || !endDateDialog.isShowing()) {
            endDateDialog = new EndDateDialog(this, schedulePicker.getDays(), endDate, this);
            endDateDialog.show();
        }
    }

    /**
     * A null schedule still returns RESULT_OK, but with an empty intent.
     */
    private void finishWithSchedule(@Nullable RideSchedule schedule) {
        Intent data = new Intent();
        if (schedule != null) {
            AnalyticsEvents.logEvent("set_prescheduled_ride", MParticle.EventType.Other, new HashMap<String, String>() {{
                put("selected_pickup_time", String.valueOf(schedule.getStartTime().getTime()));
                put("repeat_method", repeatMethod);
            }});
            // updateScheduleUi runs before the type is stamped, so it judges by the schedule's own
            // type and may reset recurringType to OT. The values written next then reflect that
            // reset.
            updateScheduleUi(schedule);
            schedule.setRecurringType(recurringType);
            // For a one-time ride the end date is the selected day. For a series it is endDate;
            // for example a weekly series keeps the end the rider chose in the end date dialog.
            schedule.setEndDate(recurringType.equals(RecurringSeriesType.OT) ?
                    schedulePicker.getSelectedDay() : endDate);
            data.putExtra(EXTRA_RIDE_SCHEDULE, schedule);
        }

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The progress view and the scheduler are always shown one at a time.
     */
    private void showLoading(boolean loading) {
        progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        schedulerView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onOptionSelected(SeriesOption option) {
        if (repeatDialog != null && repeatDialog.isShowing() && !isFinishing()) {
            repeatDialog.dismissIfActive();

            repeatMethod = option.getType().name();
        }

        // OT restores the default repeat icon and text; any other type shows a clock icon with the
        // option's title.
        if (option.getType().equals(RecurringSeriesType.OT)) {
            repeatLogo.setImageResource(R.drawable.repeat_schedule_image_selector);
            repeatBtnText.setText(R.string.scheduler_repeat_btn_text);
        } else {
            repeatLogo.setImageResource(R.drawable.ic_pu_clock);
            repeatBtnText.setText(option.getTitle());
        }

        // The picker and the field are updated before the UI refresh, because updateScheduleUi
        // reads the picker's current schedule.
        schedulePicker.setRecurringType(option.getType());
        recurringType = option.getType();
        updateScheduleUi(schedulePicker.getRideSchedule());
    }

    /**
     * Keeps the ride's id and series id and swaps in the picked start and end times, converted
     * from milliseconds to seconds by integer division; for example 1600000000500 ms becomes
     * 1600000000. With no picked schedule the original ride is returned unchanged.
     */
    private PrescheduledRide buildUpdatedRide(PrescheduledRide ride) {
        RideSchedule schedule = schedulePicker.getRideSchedule();

        if (schedule != null) {
            PrescheduledRideDetails details = new PrescheduledRideDetails(
                    schedule.getStartTime().getTime() / 1000L, schedule.getEndTime().getTime() / 1000L);

            return new PrescheduledRide(ride.getId(), details, ride.getSeriesId());
        } else {
            return ride;
        }
    }

    private void submitRideEdit(final PrescheduledRide oldRide, final PrescheduledRide newRide, final boolean editRecurringRides) {

        Optional<AccountSession> credentials = credentialsRepository.getCredentials();
        // With no network or no stored session the method returns without any message and the
        // screen stays as it is.
        if (NetworkUtils.isNetworkConnected(this) && credentials.isPresent()) {
            showLoading(true);

            EditRecurringPreScheduledRide request = new EditRecurringPreScheduledRide(credentials.get(),
                    getCityId(),
                    newRide,
                    editRecurringRides,
                    getRegionInfoProvider(),
                    response -> {
                        logger.debug("EditPrescheduledRecurringRideRequest: response = " + response);

                        // Passing null as the error type means no "error_type" key is added, since
                        // TextUtils.isEmpty treats null as empty.
                        trackEditEvent(oldRide.getPrescheduledRecurringSeriesRideDetails(),
                                newRide.getPrescheduledRecurringSeriesRideDetails(), null);

                        showLoading(false);

                        if (response != null) {
                            final Intent data = new Intent();
                            // The result carries the ride as it was before the edit, plus the
                            // edited rides and the series from the server, under the same extra
                            // keys the screen reads on entry.
                            data.putExtra(EXTRA_RIDE_TO_EDIT, rideToEdit);
                            data.putExtra(EXTRA_EDITED_RIDE, response.getPrescheduledRecurringSeriesRides());
                            data.putExtra(EXTRA_SERIES_TO_EDIT, response.getPrescheduledRecurringSeries());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    },
                    error -> {
                        logger.debug("EditPrescheduledRecurringRideRequest: error = " + error);

                        // On failure the error's class name is logged as the error type. Only an
                        // APIError shows a dialog, and the screen stays open so the rider can try
                        // again.
                        trackEditEvent(oldRide.getPrescheduledRecurringSeriesRideDetails(),
                                newRide.getPrescheduledRecurringSeriesRideDetails(),
                                error.getClass().getName());

                        showLoading(false);

                        if (error instanceof APIError) {
                            showErrorDialog(error, null);
                        }
                    });

            request.send();
        }
    }

    /**
     * The details hold seconds, so both times are multiplied by 1000 to log milliseconds; for
     * example 1600000000 is logged as 1600000000000.
     */
    private void trackEditEvent(@NonNull final PrescheduledRideDetails oldDetails, @NonNull final PrescheduledRideDetails newDetails, @NonNull final String errorType) {
        AnalyticsEvents.logEvent("edit_prescheduled_ride", MParticle.EventType.Other, new HashMap<String, String>() {{
            put("new_pickup_time", String.valueOf(newDetails.getOpeningTimeSlotsTs() * 1000L));
            put("old_pickup_time", String.valueOf(oldDetails.getOpeningTimeSlotsTs() * 1000L));
            if (!TextUtils.isEmpty(errorType)) {
                put("error_type", errorType);
            }
        }});
    }

    @Override
    public void onDateSelected(Date date) {
        logger.debug("End date selected: " + date);
        if (date != null) {
            endDate = schedulePicker.resolveSlotForDate(date);
            scheduleEndInfo.setText(getString(R.string.scheduler_ending_date_info, DateFormatter.formatFullDate(date)));
        }
    }

    @Override
    public void finish() {
        // Every result path ends here, so the picker is reset whether the screen returns a
        // schedule, an edited ride or a cancel.
        if (schedulePicker != null) {
            schedulePicker.resetPickers();
        }
        super.finish();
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
    public int getAppsFlyerId() {
        // Returns the layout resource of this screen.
        return R.layout.scheduler_picker_activity;
    }
}
