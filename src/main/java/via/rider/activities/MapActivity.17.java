package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.mparticle.MParticle;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import singapore.lta.R;
import via.rider.AppConstants;
import via.rider.dialogs.BoardingPassDialog;
import via.rider.dialogs.CallPermissionDialog;
import via.rider.dialogs.RateRideDialog;
import via.rider.eventbus.event.EventBoardingPass;
import via.rider.eventbus.event.EventKilo;
import via.rider.eventbus.event.ExpandMode;
import via.rider.fragments.MapHostFragment;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.NoSuchRide;
import via.rider.frontend.error.RideStatusError;
import via.rider.frontend.error.TException;
import via.rider.frontend.error.UnsupportedAppVersion;
import via.rider.frontend.request.GetManualSelectionWhitelists;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.CancellationResponse;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.FeedbackResponse2;
import via.rider.frontend.response.LocationsServiceStatusMessage;
import via.rider.frontend.response.PricingProposal;
import via.rider.frontend.response.RideProposalResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.ItemListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.Address2;
import via.rider.model.BatterySaveMode;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.TrackedTiming;
import via.rider.repository.ABTestingRepository;
import via.rider.repository.RateRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.share.AppPreferences;
import via.rider.share.RideState;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceBatteryState;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;

/**
 * Map screen handling dropoff selection, battery prompts, boarding pass display and the response
 * and error callbacks for booking, cancellation, heartbeat and feedback.
 */
public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener,
        ScrollListener, MapHostFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    protected UserHelpInfoRepository userHelpInfoRepository;
    protected RideProposalRepository rideProposalRepository;

    protected String destinationAddress;
    protected String destinationLabel;
    protected String destinationId;
    protected String currentAddress2;
    protected LatLng dropoffLatLng;
    protected ServiceArea serviceArea;
    protected ABTestingRepository abTestingRepository;
    protected View contentView;

    protected TextView titleView;
    protected Integer cityId;
    protected String feedbackResponseText;
    protected CallPermissionDialog callPermissionDialog;

    private RateRepository rateRepository;
    private TextView dropoffEtaText;
    private RateRideDialog loadingDialog;
    private BoardingPassDialog boardingPassDialog;

    protected boolean isActive = false;
    private boolean heartbeatSent = false;
    protected boolean dropoffEnabled = true;
    private String placeholderText = "N/A";

    protected StopType addressSource = null;

    protected PickupAnalytics accountInfo = new PickupAnalytics();

    protected int retryCount = 0;
    private boolean batteryModeRequested = false;
    private boolean batteryPopupShown = false;
    private ExpandMode bottomSheetState = ExpandMode.COLLAPSE;

    /**
     * The currency code is fixed from Locale.US, so it does not follow the device locale.
     */
    private String currencyCode = Currency.getInstance(Locale.US).getCurrencyCode();

    private BatterySaveMode getBatteryEfficiencyReason() {
        BatterySaveMode ret = BatterySaveMode.NONE;

        // When the A/B flag is missing, the default of false makes this return NONE, so no popup
        // and no mode change happen.
        if (abTestingRepository.isABBooleanEnabled("enable_battery_efficient_mode", false)) {
            AppPreferences preferences = AppPreferences.getInstance(this);

            // In test mode the mocked level replaces the real one, so the threshold can be
            // exercised on any device.
            int batteryLevel = preferences.isTestModeEnabled() ? preferences.getMockedBatteryLevel() :
                    DeviceBatteryState.getBatteryLevel();

            // Power-save mode is checked first, so it wins over low battery whatever the level or
            // charging state.
            if (DeviceBatteryState.isPowerSaveOn()) {
                ret = BatterySaveMode.POWER_SAVE_ON;
            } else {
                // The threshold is inclusive, and a charging device never qualifies. With a
                // threshold of 20, a level of 20 on battery gives LOW_BATTERY. The same level
                // while charging gives NONE.
                if (batteryLevel <= abTestingRepository.getABIntegerVariable("battery_efficient_mode_threshold",
                                                                             AppConstants.defaultBatteryThreshold) &&
                                                                             !DeviceBatteryState.isCharging()) {
                    ret = BatterySaveMode.LOW_BATTERY;
                }
            }
        }

        return ret;
    }

    /**
     * This does nothing once the ride-ended flag is set. Otherwise it either prompts for
     * battery-efficient mode or turns the mode off.
     */
    private void promptBatteryEfficientMode() {
        if (!RideState.getInstance().getRideEnded()) {
            BatterySaveMode batteryEfficiencyReason = getBatteryEfficiencyReason();
            if (!BatterySaveMode.NONE.equals(batteryEfficiencyReason)) {
                AlertDialogs.showConfirmDialog(this, batteryEfficiencyReason.getMessage(this),
                        getString(R.string.yes_turn_on), (dialog, which) -> {
                            startBatteryEfficientMode(batteryEfficiencyReason);
                            AnalyticsEvents.logEvent("battery_efficient_mode_turned_on",
                                    MParticle.EventType.Transaction,
                                    new HashMap<String, String>() {
                                        {
                                            put("battery_efficient_mode_reason", batteryEfficiencyReason.name());
                                        }
                                    });
                        }, getString(R.string.no_thanks), (dialog, which) -> {
                            stopBatteryEfficientMode();
                        }, true);
                // Setting the ride-ended flag after the popup means every later call returns at
                // the first check. The prompt therefore appears at most once until that flag is
                // cleared elsewhere.
                RideState.getInstance().setRideEnded(true);
                AnalyticsEvents.logEvent("battery_efficient_mode_popup_shown", MParticle.EventType.Other,
                        new HashMap<String, String>(){{put("battery_efficient_mode_reason", batteryEfficiencyReason.name());}});
            } else {
                stopBatteryEfficientMode();
            }
        }
    }

    /**
     * Turning the mode on only sets RideState's ride-started flag to true. The reason is logged
     * but not stored.
     */
    private void startBatteryEfficientMode(BatterySaveMode reason) {
        LOG.debug2("startBatteryEfficientMode() batteryEfficientModeReason=" + reason);
        RideState.getInstance().setRideStarted(true);
    }

    /**
     * Turning the mode off sets RideState's ride-started flag back to false.
     */
    private void stopBatteryEfficientMode() {
        LOG.debug2("stopBatteryEffieicntMode");
        RideState.getInstance().setRideStarted(false);
    }

    @Override
    protected void startActivityForResultWithTransition(Intent intent, int requestCode, int anim_in, int anim_out) {
        // Every activity launched from here carries whether this screen is active, under the
        // in-ride extra key.
        intent.putExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE", isActive);
        super.startActivityForResultWithTransition(intent, requestCode, anim_in, anim_out);
    }

    @Override
    protected void startActivityWithTransition(Intent intent, int anim_in, int anim_out) {
        // Same extra as the for-result variant, so both launch paths report the in-ride flag.
        intent.putExtra("via.rider.activities.ViaRiderActivity.EXTRA_STARTED_IN_RIDE", isActive);
        super.startActivityWithTransition(intent, anim_in, anim_out);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBoardingPass(EventBoardingPass event) {
        LOG.debug2(String.format("onShowBoardingPass, and mBoardingPassDialog is %1$s", boardingPassDialog));
        // The dialog is shown only if it exists and is not already visible. Dismissal is disabled
        // after it is shown.
        if (boardingPassDialog != null && !boardingPassDialog.isShowing()) {
            boardingPassDialog.show();
            boardingPassDialog.setDismissible(false);
        }
    }

    private void hideBoardingPass() {
        if(boardingPassDialog != null) {
            boardingPassDialog.dismissIfShowing();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.map;
    }

    @Override
    public void setTopOffset(int mapPadding) {

    }

    @Override
    public int getToolbarResId() {
        return 0;
    }

    @Override
    public int getMapContainerId() {
        return R.id.map;
    }

    public interface ActionCallback {
        void onComplete();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuyMoreRides(EventKilo event) {
    }

    public class DropOffListener implements ItemListener {
        @Override
        public void onItemSelected(Address2 address) {

            // Dropoff selections are ignored entirely while a ride is in progress.
            if (!isDuringRide()) {

                // determine serviceArea
                ServiceArea zone;
                // The zone comes from the dropoff marker's position when a marker exists;
                // otherwise the pickup zone is reused.
                if (getMapController() != null && getMapController().getDropoffMarker() != null) {
                    zone = findRegionContaining(getMapController().getDropoffMarker().getPosition(),
                            getMapController().getServiceAreas());

                } else {
                    zone = getPickupZone();
                }


                // Whitelist zones are checked by the server before anything changes. serviceArea
                // and addressSource are assigned only after the service reports as active.
                if (isManualWhitelistZone(zone)) {

                    // call Manual Whitelist request
                    LOG.debug2("onSetDropOffBlocking isPolygonManualSelectionWhitelistZone true");
                    final ServiceArea chosenZone = zone;

                    fetchAccountSession(new ValueListener<AccountSession>() {
                        @Override
                        public void onValue(AccountSession session) {
                            GetManualSelectionWhitelists getManualSelectionWhitelists =
                                    new GetManualSelectionWhitelists(session,
                                            chosenZone.getId(),
                                            getCityId2(),
                                            getRegionInfoProvider(),
                                            StopType.DROPOFF,
                                            new ResponseListener() {
                                                @Override
                                                public void onResponse(Object response) {
                                                    handleServiceStatus((LocationsServiceStatusMessage)response);
                                                }

                                                public void handleServiceStatus(final LocationsServiceStatusMessage message) {
                                                    if (message.isServiceActive()) {
                                                        try {
                                                            serviceArea = chosenZone;
                                                            addressSource = StopType.DROPOFF;
                                                            setDropoffFromLocations(chosenZone, message);
                                                        }
                                                        catch(NullPointerException nullPointerException) {
                                                            LOG.debug2("BOOK_FLOW, Enable top view clicks 8");
                                                            enableViewsAfterPickupDropoffSet();
                                                            LOG.error2("onSetDropOffBlocking ManualSelectionWhitelistsResponse nullPointerException\n" + Arrays.toString(nullPointerException.getStackTrace()));
                                                        }
                                                    }
                                                    else {
                                                        LOG.debug2("BOOK_FLOW, Enable top view clicks 9");
                                                        // An inactive service clears the zone, so no stale
                                                        // serviceArea survives into booking.
                                                        serviceArea = null;
                                                        enableViewsAfterPickupDropoffSet();
                                                        showErrorPopup(message.getServiceInactiveErrorHeader(), message.getServiceInactiveErrorBody());
                                                    }
                                                }

                                            },
                                            new BookRideErrorListener());
                            getManualSelectionWhitelists.send();
                        }
                    });
                }
                else {

                    // default behaviour
                    LOG.debug2("onSetDropOffBlocking isPolygonManualSelectionWhitelistZone false");
                    // The stored point is refreshed only when a dropoff is already set or none is
                    // stored. Otherwise the earlier dropoffLatLng is kept.
                    if (getPickupDropoffController().isDropoffSet() || dropoffLatLng == null) {
                        LOG.debug2("1CLICK_STEP2, dropoff = " + dropoffLatLng + "; isSet = " +
                                getPickupDropoffController().isDropoffSet());
                        if (getMapController() != null && getMapController().getDropoffMarker() != null) {
                            dropoffLatLng = getMapController().getDropoffMarker().getPosition();
                        } else {
                            // With no dropoff marker, the centre of the map camera becomes the
                            // dropoff point.
                            dropoffLatLng = googleMap.getCameraPosition().target;
                        }
                    }

                    // A pickup source is kept; any other source is reset to null.
                    if (addressSource != null && !addressSource.equals(StopType.PICKUP)) {
                        addressSource = null;
                    }

                    // Each empty address part falls back to the one before it. If primary,
                    // secondary and tertiary are all empty, the destination address, label and id
                    // all become currentAddress2.
                    destinationAddress = TextUtils.isEmpty(address.getPrimaryAddress()) ? currentAddress2 :
                            address.getPrimaryAddress();
                    LOG.debug2("GEOCODER_CHECK 2, mDestinationAddress = " + destinationAddress);

                    destinationLabel = TextUtils.isEmpty(address.getSecondaryAddress()) ? destinationAddress :
                            address.getSecondaryAddress();
                    destinationId = TextUtils.isEmpty(address.getTertiaryAddress()) ? destinationAddress : address.getTertiaryAddress();
                    applyDestinationAddress(false, new Address2(destinationAddress,
                            destinationLabel, destinationId));

                }
            }
        }
    }

    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel();
    }

    class BookRideErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError apiError) {
            // Views and serviceArea are reset before dispatch, so every error type leaves the
            // screen clickable with no chosen zone.
            LOG.debug2("BOOK_FLOW, Enable top view clicks 19");
            enableViewsAfterPickupDropoffSet();
            serviceArea = null;
            // Rethrowing the error lets the catch clauses dispatch on its type. The first matching
            // clause wins, so specific types must stay above APIError.
            try {
                throw apiError;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/polygon/whitelist");
                stopRideSession();
            } catch (TException tApiError) {
                // A TException with an empty message does nothing beyond the view re-enable and
                // zone reset above.
                if (!TextUtils.isEmpty(tApiError.getMessage())) {
                    resetPickupIfNotBoarded();
                    showApiError(tApiError, null);
                }
            } catch (APIError otherApiError) {
                showErrorPopup(null, null);
            }
        }
    }

    private class BookPrescheduledRideListener implements ResponseListener {

        public BookPrescheduledRideListener() {
        }

        @Override
        public void onResponse(Object response) {
            handleBookPrescheduledRideResponse((PricingProposal) response);
        }

        public void handleBookPrescheduledRideResponse(final PricingProposal response) {
            LOG.debug2("OnBookPrescheduledRideResponseListener.onResponse()");
            // The proposal is forwarded only when a response arrives and the controller already
            // holds a ride proposal; otherwise nothing happens.
            if (response != null && getPickupDropoffController() != null &&
                    getPickupDropoffController().getRideProposal() != null) {

                BookRideResponseListener responseListener = new BookRideResponseListener();
                // The pricing proposal is repackaged as an immediate-schedule booking response in
                // US dollars and passed to the normal booking handler.
                responseListener.handleBookingResponse(new RideProposalResponse(
                        response.getUUID(),
                        ScheduleStatus.IMMEDIATE,
                        response.getProposal(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        response.getPricingMessage(),
                        Currency.getInstance(Locale.US).getCurrencyCode(),
                        0,
                        null,
                        null
                ));
            }
        }

    }


    protected class RideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            // The progress layout is hidden before dispatch, so every error type clears it.
            hideProgressLayout();

            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedback");
                stopRideSession();
            } catch (NoSuchRide noSuchRide) {
                AlertDialogs.showMessageDialog(MapActivity.this,
                        noSuchRide.getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapActivity.this.onRideFeedbackFailed();
                            }
                        });
            } catch (RideStatusError rideStatusError) {
                AlertDialogs.showMessageDialog(MapActivity.this,
                        rideStatusError.getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapActivity.this.onRideFeedbackFailed();
                            }
                        });
            } catch (TException tApiError) {
                showApiError(tApiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MapActivity.this.onRideFeedbackFailed();
                    }
                });
            } catch (APIError otherApiError) {
                // Other API errors only reset the loading dialog, and only when the suggestion
                // dialog is showing.
                showApiError(otherApiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSuggestionDialogShowing()) {
                            loadingDialog.reset();
                        }
                    }
                });
            }
        }
    }

    protected class FeedbackSentListener implements ResponseListener {
        private long rideId;

        @Override
        public void onResponse(Object response) {
            handleFeedbackSent((FeedbackResponse2) response);
        }

        public FeedbackSentListener(long rideId) {
            this.rideId = rideId;
        }

        public void handleFeedbackSent(FeedbackResponse2 response) {
            feedbackSentRepository.setFeedbackSent(rideId);
            // The old text is cleared first, so it stays null unless this response carries
            // non-empty text.
            feedbackResponseText = null;

            hideProgressLayout();

            isReviewDismissed = true;

            Optional<AccountSession> sessionOptional = credentialsRepository.getCredentials();
            if (sessionOptional.isPresent()) {
                long riderId = sessionOptional.get().getId();
                TrackedTiming timing = userHelpInfoRepository.getUserHelpInfoById(riderId);
                if (timing != null) {
                    // A deadline of -1 replaces the rider's stored timing before it is saved back.
                    // This runs only when both credentials and a timing record exist.
                    timing.setDeadlineMillis(-1L);
                    userHelpInfoRepository.updateUserHelpInfo(riderId, timing);
                }
            }

            if (!TextUtils.isEmpty(response.getFeedbackResponseText())) {
                feedbackResponseText = response.getFeedbackResponseText();
                // cityId must be non-null here, because comparing it unboxes the Integer. Detailed
                // options with a positive city skip the thanks popup entirely.
                if (cityId > 0 && response.getRiderFeedbackDetailsOptions() != null &&
                        response.getRiderFeedbackDetailsOptions().getOptions() != null) {
                    LOG.warn2("Ride feedback message = " + feedbackResponseText);
                    showRideFeedback(rideId, response.getRiderFeedbackDetailsOptions(), false);
                } else {
                    boolean showThanksPopup = false;
                    // Only city 5 can get the thanks popup on this path, and only when no rating
                    // has been selected in rateRepository.
                    if (cityId == 5) {
                        if (!rateRepository.isSelected()) {
                            showThanksPopup = true;
                        }
                    }
                    showRideFeedback(rideId, response.getRiderFeedbackDetailsOptions(), showThanksPopup);
                    if (showThanksPopup) {
                        AlertDialogs.showTitledDialog(MapActivity.this, getString(R.string.rate_thank_you), response.getFeedbackResponseText(), getString(R.string.ok));
                    }
                }
            } else {
                // Without response text, city 5 always passes true to showRideFeedback. No titled
                // dialog is shown here because there is no text to put in it.
                boolean showThanksPopup = false;
                if (cityId == 5) {
                    showThanksPopup = true;
                }
                showRideFeedback(rideId, response.getRiderFeedbackDetailsOptions(), showThanksPopup);
            }
        }
    }


    private class RideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleRideResponse((SpreadTheLoveResponse) response);
        }

        public void handleRideResponse(SpreadTheLoveResponse enjoyRideScreen) {
            getStateManager().setEnjoyTheRideResponse(enjoyRideScreen);

            hideProgressLayout();
        }
    }

    protected class CancelRideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(CancellationFeedback cancelResponse) {
            // Ride state is cleared and the response stored on every call. The teardown below runs
            // only when a current ride is still known.
            clearRideState();
            getStateManager().setCancelRideResponse(cancelResponse);

            if (getMapController().getCurrentRide() != null) {
                hideProgressLayout();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                resetDropoff();

                LOG.debug2("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);

                setRideSource(RideSupplier.VIA);

                // The poller delay is set to 0 after the heartbeat goes out.
                rideStatusPoller.setDelay(0);
            }
            // The button panel is reset to state 1 whether or not a ride was active.
            buttonPanel.setState(1);
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            // The error is always reported to the state manager. The error dialog and session
            // handling run only while a current ride exists.
            getStateManager().reportCancelRideError(error);
            if (getMapController().getCurrentRide() != null) {
                hideProgressLayout();

                try {
                    throw error;
                } catch (AuthError authError) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError otherApiError) {
                    LOG.debug2("Cancel ride error");
                    showApiError(otherApiError, null);
                }
            }

            buttonPanel.setState(1);

        }
    }

    protected class CancelFeeErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            // State is cleared and proposal clicks re-enabled before dispatch, so every error path
            // leaves the proposal usable.
            clearRideState();
            hideProgressLayout();
            setProposalClicksEnabled(true);
            getStateManager().reportCancelFeeError(error);

            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel/fee");
                stopRideSession();
            } catch (RideStatusError rideStatusError) {
                // The click handler is empty; the dialog only shows the ride status message.
                AlertDialogs.showMessageDialog(MapActivity.this, rideStatusError.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            } catch (APIError otherApiError) {
                // For general errors, the heartbeat is reset once the dialog is dismissed.
                showApiError(otherApiError, (dialog, which) -> {
                    LOG.debug2("Cancel ride error, calling sendExtraHeartbeat() 12");
                    resetHeartbeat();
                });
            }
        }
    }

    protected class CancelFeeResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancellationFee((CancellationResponse) response);
        }

        public void handleCancellationFee(CancellationResponse cancellation) {

            hideProgressLayout();

            getStateManager().setCancellationFee(cancellation);

            setProposalClicksEnabled(true);

            String dialogMessage = "";
            String title = "";

            // The message is the fee explanation when present. The title is set only when the
            // explanation is null or empty, so the dialog shows one or the other. Explanation "X"
            // gives message "X" and no title. A null explanation gives the cancel title and an
            // empty message. A null cancellation leaves both empty.
            if (cancellation != null && cancellation.getCancellation() != null &&
                    cancellation.getCancellation().getFeeExplanation() != null) {
                dialogMessage = cancellation.getCancellation().getFeeExplanation();
            }
            if (cancellation != null && cancellation.getCancellation() != null
                    && TextUtils.isEmpty(cancellation.getCancellation().getFeeExplanation())) {
                title = MapActivity.this.getResources().getString(R.string.cancel_ride_dialog_title);
            }

            // Yes goes on to cancelRideIfNoId. No only re-enables the bottom buttons, which the
            // caller is expected to have disabled.
            rideStatusDialog = AlertDialogs.showTitledConfirmDialog(MapActivity.this, title, dialogMessage,
                    getString(R.string.yes), (dialog, which) -> {
                        cancelRideIfNoId();
                    }, getString(R.string.no), (dialog, which) -> {
                        getBottomButtons().setButtonsEnabled(true);
                    },
                    false);
        }
    }

    private class HeartBeatErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            // Both collaborators are null-checked because heartbeat errors can arrive when they
            // are not available.
            if(getStateManager() != null) {
                getStateManager().reportHeartBeatError(error);
            }
            if(getMapController() != null) {
                getMapController().postEvent(error);
            }

            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/heartbeat");
                // The heartbeat is stopped before the session ends. The other error types are only
                // logged and do not stop it.
                stopHeartBeat(false);
                stopRideSession();
            } catch (UnsupportedAppVersion unsupportedAppVersion) {
                LOG.error2("MapActivity.OnHeartBeatError UnsupportedAppVersion: " +unsupportedAppVersion.getMessage());
            } catch(TException tApiError) {
                LOG.error2("MapActivity.OnHeartBeatError TException: " + tApiError.getMessage());
            } catch(APIError apiError) {
                LOG.error2("MapActivity.OnHeartBeatError APIError: "  + error.getClass().toString()
                    + ": " +apiError.getMessage());
            }
        }
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {
        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout();
            getStateManager().reportEnjoyTheRideError(error);

            // Every error type ends in the same log entry and dialog.
            try {
                throw error;
            } catch (APIError otherError) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + error.getClass().toString()
                        + ": " +otherError.getMessage());
                showApiError(otherError, null);
            }
        }
    }

    private class FeedbackErrorListener implements ErrorListener {


        @Override
        public void onErrorResponse(APIError error) {
            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/feedbackdetails");
                stopRideSession();
            } catch (APIError otherError) {
                showApiError(otherError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Suggestions are reset only when the feedback dialog is still open after
                        // the error dialog closes.
                        if (feedbackDialog != null && feedbackDialog.isShowing()) {
                            feedbackDialog.resetSuggestions();
                        }
                    }
                });
            }
        }
    }

    private class FeedbackDetailsResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleFeedbackDetails((FeedbackResponse) response);
        }

        public void handleFeedbackDetails(final FeedbackResponse response) {
            // The feedback dialog is dismissed only while the activity is not finishing.
            if (!isFinishing() && feedbackDialog != null && feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }

            // Both branches end in showAccountFailure; with feedback text, it runs only after the
            // message dialog is dismissed.
            if (response.getFeedbackText() != null && !TextUtils.isEmpty(response.getFeedbackText())) {
                AlertDialogs.showMessageDialog(MapActivity.this, response.getFeedbackText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAccountFailure(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::showAlertDialog"));
                    }
                });
            } else {
                showAccountFailure(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::else"));
            }
        }
    }


    private class RideResponseListener2 implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleProposalResponse((RideStateMessage) response);
        }

        public void handleProposalResponse(final RideStateMessage response) {
            // The heartbeat content is processed before the ride status is propagated.
            processHeartbeatResponse(response);
            propagateRideStatus(response, isAddressResolved);
        }
    }



}
