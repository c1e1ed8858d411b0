package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import com.google.android.gms.maps.model.LatLng;
import java.util.Objects;

import via.rider.ViaRiderApplication;
import via.rider.components.DriverMarkerPanel;
import via.rider.components.InRideLocationButton;
import via.rider.components.SetDropoffProgressView;
import via.rider.components.map.PassengersBubble;
import via.rider.dialogs.AnalyticsTracker;
import via.rider.dialogs.BoardingPassDialog;
import via.rider.dialogs.FareDialog;
import via.rider.dialogs.ManualSelectionListDialog;
import via.rider.dialogs.RateRideDialog;
import via.rider.eventbus.event.BookingStatus;
import via.rider.eventbus.event.MessageEvent;
import via.rider.eventbus.event.PositionEvent;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.RideDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.managers.BatteryEfficiencyManager;
import via.rider.share.HeartBeatManager;
import via.rider.model.AddressType;
import via.rider.model.CallerInfo;
import via.rider.model.RideState;
import via.rider.model.TrackedTiming;
import via.rider.presenter.AcceptedProposalPresenter;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.InRidePresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.LastFeedbackRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DateFormatter;
import via.rider.util.IntentUtils;
import via.rider.util.Optional;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener,
                                                                        ItemSelectedListener,
                                                                        ScrollListener,
                                                                        MapHostFragment.MapReadyListener {

    /**
     * Shared by every instance and set to true just before SearchForDriver is opened, so later
     * heartbeats that still report SEARCHING_FOR_DRIVER do not open it again.
     */
    public static volatile boolean autoZoomInProgress = false;
    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    private class HeartBeatResponseListener implements ResponseListener<RideStateMessage> {
        @Override
        public void onResponse(RideStateMessage response) {
            handleHeartBeatResponse(response);
        }

        public void handleHeartBeatResponse(RideStateMessage response) {
            MapActivity.this.processHeartBeatResponse(response);
            propagateRideStatus(response, isAddressResolved);
        }
    }

    private class RideResponseListener implements ResponseListener<SpreadTheLoveResponse> {
        @Override
        public void onResponse(SpreadTheLoveResponse data) {
            handleRideResponse(data);
        }

        public void handleRideResponse(SpreadTheLoveResponse data) {
            getEventLogger().logResponse(data);
            hideProgressLayout();
        }
    }

    protected class CancelRideResponseListener implements ResponseListener<CancellationFeedback> {
        @Override
        public void onResponse(CancellationFeedback data) {
            handleCancelRideResponse(data);
        }

        public void handleCancelRideResponse(CancellationFeedback data) {
            dismissDialogs();
            getEventLogger().logResponse(data);
            // Ride cleanup happens only when a route is on the map. The passenger count is reset
            // to 1 either way.
            if (getMapController().getCurrentRoute() != null) {
                hideProgressLayout();
                LOG.debug("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                resetDropoff();
                LOG.debug("onCancelRideResponse sending important hearbeat");
                // Passing false makes the next response with ride details run the reopen block in
                // processHeartBeatResponse.
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            }
            buttonPanel.setPassengerCount(1);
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
            getEventLogger().logError(error);

            // The rethrow sends every error to the single APIError branch, which logs the runtime
            // class and shows the error.
            try {
                throw error;
            } catch (APIError ex) {
                LOG.error("OnGetEnjoyTheRideScreenStringsError APIError: " + ex.getClass().toString() + ": " + ex.getMessage());
                showApiError(ex, (DialogInterface.OnClickListener) null);
            }
        }
    }

    private class RideFeedbackDetailsErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            // The throw dispatches on the runtime type. The AuthError branch is tried first, so
            // keep it above the broader APIError branch.
            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logEvent("auth_error", "/ops/rider/ride/feedbackdetails");
                handleAuthError();
            } catch (APIError apiError) {
                showApiError(apiError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The submit button is re-enabled only while the dialog is still showing,
                        // so the user can retry.
                        if (feedbackDialog != null && feedbackDialog.isShowing()) {
                            feedbackDialog.resetSubmitButton();
                        }
                    }
                });
            }
        }
    }

    private class RideFeedbackDetailsResponseListener implements ResponseListener<FeedbackResponse> {
        @Override
        public void onResponse(FeedbackResponse response) {
            handleFeedbackDetailsResponse(response);
        }

        public void handleFeedbackDetailsResponse(FeedbackResponse response) {
            // Skip dismissing when the activity is finishing.
            if (!isFinishing() && feedbackDialog != null && feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }
            // A null or empty feedback text continues straight away. Otherwise
            // continueAfterFeedback runs when the alert's button is clicked. Each path calls it
            // once.
            if (response.getFeedbackText() != null && !TextUtils.isEmpty(response.getFeedbackText())) {
                AlertDialogs.showMessageDialog(MapActivity.this, response.getFeedbackText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MapActivity.this.continueAfterFeedback(new CallerInfo(getClass(), "OnRideFeedbackDetailsResponse::showAlertDialog"));
                    }
                });
            } else {
                MapActivity.this.continueAfterFeedback(new CallerInfo(getClass(), "OnRideFeedbackDetailsResponse::else"));
            }
        }
    }

    protected boolean isActive = false;

    protected UserHelpInfoRepository userHelpInfoRepository;
    protected RideProposalRepository rideProposalRepository;
    protected LatLng currentLatLng;
    protected LatLng destinationPosition;
    protected LatLng pickupLatLng;
    protected LatLng dropoffLatLng;
    protected ToolbarPresenter rideStatusPoller;
    protected ProposalPresenter proposalState;
    protected AcceptedProposalPresenter acceptedProposal;
    protected InRidePresenter inRideState;
    protected PassengerMarkerController buttonPanel;
    protected InRideLocationButton inRideLocationButton;
    protected PassengersBubble passengersBubble;
    protected String bookingMessage;
    protected ManualSelectionListDialog rideStateStore;
    protected DriverMarkerPanel driverMarkerPanel;
    protected Long proposalId;
    private LastFeedbackRepository lastFeedbackRepository;
    private boolean heartbeatSent = false;
    private FareDialog fareDialog;
    private String placeholderText = "N/A";
    private ImageView loaderImage;
    private boolean dropoffPending = false;
    private volatile boolean importantHeartbeatSent = false;
    private SetDropoffProgressView dropoffProgressView;
    protected boolean awaitingPriceConfirmation = false;
    private boolean bookFlowActive = true;
    private AnalyticsTracker analyticsTracker;
    private boolean firstWalkingUpdate = false;
    Handler heartbeatHandler;
    private RateRideDialog loadingDialog;
    boolean ignoreOneHeartbeat = false;
    private boolean isAddressResolved = false;
    private RideStatus currentRideStatus = null;
    private int prescheduledRidesCount = 0;

    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            sendHeartBeat();
        }
    };

    protected interface ConfirmationCallback {
        void onConfirm();
        void onCancel();
    }

    /**
     * Pending heartbeat sends are removed before riding heartbeats are disabled, so a queued send
     * does not fire afterwards. A null handler is tolerated.
     */
    private void restartHeartbeat() {
        LOG.debug("restartHeartBeat()");
        dropoffPending = false;
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
        setRidingHeartbeatEnabled(false);
    }

    protected void sendImportantHeartbeat(boolean bookFlowActive) {

        // The flag is set before sending so the response handler sees the new value.
        this.bookFlowActive = bookFlowActive;
        importantHeartbeatSent = true;
        LOG.debug("sendImportantHeartbeat sending Heartbeat");
        sendHeartBeat();
    }

    private void resetHeartbeat() {
        restartHeartbeat();
    }

    protected void processHeartBeatResponse(RideStateMessage response) {
        LOG.debug("processHeartBeatResponse 1");

        // An event is posted only when the count changes. For example, going from 0 to 2 posts
        // PositionEvent(2), and a later 2 posts nothing.
        if (response != null && response.getPrescheduledRidesCount() != null) {
            int newPrescheduledRidesCount = response.getPrescheduledRidesCount();
            LOG.debug("Prescheduled rides from HB response: count = " + newPrescheduledRidesCount + "; old count = " + prescheduledRidesCount);
            if (newPrescheduledRidesCount != prescheduledRidesCount) {
                prescheduledRidesCount = newPrescheduledRidesCount;
                ViaRiderApplication.getInstance().getEventBus().post(new PositionEvent(prescheduledRidesCount));
            }
        }

        RideDetails rideDetails = response.getCurrentRideDetails();

        RideStatus newRideStatus = rideDetails != null ? rideDetails.getRideStatus() : null;

        // The cost is passed as null when there are no ride details or no ride info.
        updateRideCost(rideDetails != null && rideDetails.getRideInfo() != null? rideDetails.getRideInfo().getRideCost() : null);

        // The ride id is saved only when the details carry one.
        if (rideDetails != null && rideDetails.getRideId() != null){
            setRideId(rideDetails.getRideId().longValue());
            rideDetailsRepository.save(rideDetails);
        }

        if (response != null && !TextUtils.isEmpty(response.getLongEtaDissMsg())){
            showCancelDialog(response.getLongEtaDissMsg(), response.getRideSupplier());
        }

        // Recomputed for every response. It is true only when the HeartBeatManager status differs
        // from the one seen last time. It is read by propagateRideStatus after this method
        // returns, and by the status handlers below.
        isAddressResolved = false;
        // This compares against the HeartBeatManager status, not newRideStatus, and the result is
        // stored in currentRideStatus for the next comparison.
        if (!Objects.equals(currentRideStatus, HeartBeatManager.getInstance().getRideStatus())) {
            LOG.debug("HB_RIDE_STATUS, old_status = " + currentRideStatus + ", new_status = " + newRideStatus);
            currentLocationButton.setCurrentRideStatus(newRideStatus);
            isAddressResolved = true;
        }
        currentRideStatus = HeartBeatManager.getInstance().getRideStatus();

        // The pending status wins over current ride details. SEARCHING_FOR_DRIVER and
        // NO_AVAILABLE_DRIVER skip the whole ride-details branch, including feedback and
        // handleRideStatus.
        if (response.getPendingRideStatus() != null && response.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER)) {
            // This runs at most once per flag cycle, because autoZoomInProgress is set before
            // opening. It also needs heartbeatSent to be true.
            if (!autoZoomInProgress && heartbeatSent) {
                LOG.debug("OnHeartBeatResponse opening SearchForDriverActivity");
                proposalId = rideProposalRepository.updateProposalId(proposalId);
                autoZoomInProgress = true;
                openSearchForDriver(proposalId, response.getRideSupplier(), false, false, true);
            }
        } else if (response.getPendingRideStatus() != null && response.getPendingRideStatus().equals(RideStatus.NO_AVAILABLE_DRIVER)) {
            LOG.debug("CHECK_NO_AVAILABLE_DRIVER, in map activity");
            ViaRiderApplication.getInstance().getEventBus().post(new MessageEvent(response.getNoAvailableDriverMessage()));
            // The dialog only appears while the proposal is under 7 minutes old. For example, a
            // proposal from 5 minutes ago drops the proposal and shows the message. One from 10
            // minutes ago only posts the MessageEvent.
            if (DateFormatter.minutesBetween(rideProposalRepository.getRideProposalTimestamp().longValue(), System.currentTimeMillis()) < 7L) {
                LOG.debug("CHECK_NO_AVAILABLE_DRIVER, show dialog in map activity");
                rideProposalRepository.drop();
                AlertDialogs.showMessageDialog(MapActivity.this, response.getNoAvailableDriverMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MapActivity.this.setResult(Activity.RESULT_CANCELED);
                    }
                });
            }

            // With 0 proposals the user goes back to pickup. With 1 proposal they go back to
            // dropoff. With 2 or more the current UI is kept.
            if (proposalState.getTotalProposalCount() < 2) {
                LOG.debug("BOOK_FLOW, processHeartBeatResponse, cancel timer, Stop the timer: we got an error AND there’s only 1 proposal, send the user back to setting dropoff");
                resetRideUi();
                proposalId = null;
                rideState = RideState.NONE;
                clearRideRepositories();
                if (proposalState.getTotalProposalCount() == 0) {
                    resetPickup();
                } else {
                    resetDropoff();
                }
            }
        } else {
            // Feedback is shown when present. Otherwise a pending feedback id is cleared before
            // the Play Store opens, so it opens only once per id.
            if (response.getFeedbackRide() != null) {
                showRideFeedback(buildRideFeedbackParcel(response));
            } else{
                if (lastFeedbackRepository.getPendingFeedbackRideId() != null){
                    lastFeedbackRepository.clearPendingFeedbackRideId();
                    IntentUtils.openPlayStore(this);
                }
            }

            // Returning here also skips the ignoreOneHeartbeat reset at the end of the method.
            if (rideDetails == null) {
                onEmptyRideDetails();
                return;
            }
            // bookFlowActive is false only after sendImportantHeartbeat(false). This block runs
            // once and then flips the flag back to true.
            if (!bookFlowActive) {
                bookFlowActive = true;
                // Cancelled rides are not saved to rideRepository.
                if (!rideDetails.getRideStatus().equals(RideStatus.CANCELLED)) {
                    rideRepository.save(rideDetails.getRideId());
                }
                onRideOpened();
                getExpenseCodeController().reset();

                if (!getAcceptedProposalController().isRideAccepted()) {
                    rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
                }
                awaitingPriceConfirmation = false;
                LOG.debug("BOOK_FLOW, cancel timer 4");
                resetRideUi();
            }

            // Only missing coordinates are filled in, and values already set are kept. Current and
            // pickup come from the origin; destination and dropoff both come from the destination.
            if (currentLatLng == null) {
                currentLatLng = new LatLng(
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLat(),
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLng());
            }

            if (destinationPosition == null) {
                destinationPosition = new LatLng(
                        rideDetails.getRideInfo().getDestination().getLatlng().getLat(),
                        rideDetails.getRideInfo().getDestination().getLatlng().getLng());

            }
            if (dropoffLatLng == null) {
                dropoffLatLng = new LatLng(
                        rideDetails.getRideInfo().getDestination().getLatlng().getLat(),
                        rideDetails.getRideInfo().getDestination().getLatlng().getLng());
                LOG.debug("CHECK_MPARTICLE, set dropoff = " + dropoffLatLng);
            }
            if (pickupLatLng == null) {
                pickupLatLng = new LatLng(
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLat(),
                        rideDetails.getRideInfo().getOrigin().getLatlng().getLng());
                LOG.debug("CHECK_MPARTICLE, set pickup = " + pickupLatLng);
            }

            // This runs after the positions above are filled, so the status handlers can rely on
            // them.
            handleRideStatus(response);

        }

        ignoreOneHeartbeat = false;
        LOG.debug("ViaRiderApplication, HeartBeatResponse: mRideStatus =" + rideState);
    }

    private void onEmptyRideDetails() {
        LOG.debug("HB_RIDE_STATUS, onEmptyRideDetails");

        isActive = false;
        // With no ride the interval becomes 30000 ms. It is changed only when it differs, to avoid
        // needless rescheduling.
        if (heartbeatIntervalMs != 30000) {
            changeHeartBeatDelay(30000, "No Ride");
        }

        if (getMapController() != null && !proposalState.isProposalVisible()) {
            getMapController().clearRideMarkers();
        }

        // Cleanup requires a stored, non-empty ride id and no loading dialog on screen.
        if ((loadingDialog == null || !loadingDialog.isShowing()) && rideRepository.getRideId() != null
                && !rideRepository.getRideId().equals(Optional.empty())) {
            // -1 marks an absent id. Any other value is written as the deadline in the current
            // user's TrackedTiming, updating the existing entry or adding a new one.
            long rideRemainingTime = rideRepository.getRideId().isPresent() ? rideRepository.getRideId().orElse(null) : -1L;

            if (rideRemainingTime != -1L) {
                Optional<AccountSession> optAccountSession = credentialsRepository.getCredentials();

                if (optAccountSession.isPresent()) {
                    long userId = optAccountSession.get().getId();
                    TrackedTiming trackedTiming = userHelpInfoRepository.getUserHelpInfoById(userId);

                    if (trackedTiming != null) {
                        trackedTiming.setDeadlineMillis(rideRemainingTime);
                        userHelpInfoRepository.updateUserHelpInfo(userId, trackedTiming);
                    } else {
                        TrackedTiming newTrackedTiming = new TrackedTiming(userId);
                        newTrackedTiming.setDeadlineMillis(rideRemainingTime);
                        userHelpInfoRepository.add(newTrackedTiming);
                    }
                }
            }

            setRideSource(RideSupplier.VIA);
            inRideState.setNotBoarded(true);
            resetPickup();
            if (buttonPanel != null) {
                buttonPanel.setPassengerCount(1);
            }
            appsFlyerEventsRepository.drop();
            clearRideRepositories();
        }
        setPoiDisplayMode(0);
        // My-location is enabled only when no proposal is visible.
        enableMyLocation(!proposalState.isProposalVisible());
    }

    private void handleRideStatus(RideStateMessage response) {
        if (response != null && response.getCurrentRideDetails() != null && response.getCurrentRideDetails().getRideStatus() != null) {
            RideDetails rideDetails = response.getCurrentRideDetails();

            switch (response.getCurrentRideDetails().getRideStatus()) {
                case ACCEPTED:
                    onRideStatusAccepted(rideDetails, response.getRideSupplier(), response.getBoardingPass() != null);
                    break;
                case BOARDED:
                    onRideStatusBoarded(rideDetails);
                    break;
                case NO_SHOW:
                    onRideStatusNoShow(rideDetails);
                    break;
                case CANCELLED:
                    onRideStatusCancelled();
                    break;
                case PICKUP_MISSED:
                    onRideStatusPickupMissed();
                    break;
                case REASSIGN:
                    onRideStatusReassigned();
                    break;
                // Statuses not listed above need no handling here.
                default:
                    break;
            }

            // These UI changes only happen on a status change. POI mode is 1 for ACCEPTED, and for
            // BOARDED when the feature toggle allows it; otherwise it is 0.
            if (isAddressResolved) {
                if (!response.getCurrentRideDetails().getRideStatus().equals(RideStatus.ACCEPTED) && !(response.getCurrentRideDetails().getRideStatus().equals(RideStatus.BOARDED) && featureToggleRepository.isShowPoiDuringRide())) {
                    setPoiDisplayMode(0);
                } else {
                    setPoiDisplayMode(1);
                }
                // ACCEPTED and CANCELLED are left out because their handlers manage
                // isAutocompleteVisible themselves.
                if (!response.getCurrentRideDetails().getRideStatus().equals(RideStatus.ACCEPTED) && !response.getCurrentRideDetails().getRideStatus().equals(RideStatus.CANCELLED)) {
                    isAutocompleteVisible = false;
                }

                // Any status other than ACCEPTED clears the recent expense code and the ride
                // status dialog.
                if (!response.getCurrentRideDetails().getRideStatus().equals(RideStatus.ACCEPTED)){
                    LOG.debug("EXPENSE_CODE, clear recent expense code");
                    recentExpenseCodeRepository.save(null);
                    if (rideStatusDialog != null) {
                        rideStatusDialog.dismiss();
                        rideStatusDialog = null;
                    }
                }
            }
            // The boarding pass is refreshed on every response that has a status, whether it
            // changed or not.
            updateBoardingPass(response, rideDetails);
        }
    }

    private void updateBoardingPass(RideStateMessage response, RideDetails rideDetails) {
        if (response.getBoardingPass() != null) {
            boolean justCreatedDialog = false;
            // The dialog is created lazily. It is set back to null when a response has no boarding
            // pass, so the next pass starts fresh.
            if (boardingPassDialog == null) {
                boardingPassDialog = new BoardingPassDialog(this);
                justCreatedDialog = true;
            }
            if (rideDetails.getRideInfo() != null) {
                boardingPassDialog.setBoardingPass(response.getBoardingPass(), rideDetails.getRideInfo().getVanInfo());
            }
            // A null popUpDisplay counts as false. A dialog that is already visible is not
            // expanded again.
            if (response.getBoardingPass().popUpDisplay() != null && response.getBoardingPass().popUpDisplay()) {
                if ((justCreatedDialog || !boardingPassDialog.isVisible())) {
                    boardingPassDialog.setExpanded(true);
                    boardingPassDialog.setVisible(true);
                }
            }
        } else {
            boardingPassDialog = null;
        }
    }

    private void onRideStatusAccepted(RideDetails rideDetails, RideSupplier rideSupplier, boolean hasBoardingPass) {

        LOG.debug("HB_RIDE_STATUS, onRideStatusAccepted, mWasRideStatusChanged = " + isAddressResolved);
        if ((isAddressResolved && !ignoreOneHeartbeat) || (!isAddressResolved && isAutocompleteVisible)) {

            LOG.debug("HB_RIDE_STATUS, onRideStatusAccepted: mIgnoreOneHeartbeatResponse = " + ignoreOneHeartbeat + ", mWasHeartbeatSkiped = " + isAutocompleteVisible);
            isAutocompleteVisible = false;
            isActive = true;
            proposalId = null;
            updateScreenForAcceptedState();
            hideProgressLayout();
            promptBatteryEfficientMode();
        }


        if (!BatteryEfficiencyManager.getInstance().isEnabled()) {
            if (heartbeatIntervalMs != 10000) {
                changeHeartBeatDelay(10000, "Ride Accepted");
            }
        } else {
            try {
                // getInternalEta is multiplied by 1000 and now is subtracted, giving milliseconds
                // until pickup. For example, an ETA 600 seconds ahead gives 600000.
                long pickupEta   = rideDetails.getRideInfo().getPickup().getInternalEta() * 1000L - System.currentTimeMillis();

                // Above the WFR_VAN_CLOSE timeout the van counts as far. At or below the
                // WFR_VAN_FAR timeout it counts as close. The interval is only changed when it
                // differs.
                if (pickupEta > BatteryEfficiencyManager.RideStage.WFR_VAN_CLOSE.getTimeoutMillis() && heartbeatIntervalMs != BatteryEfficiencyManager.RideStage.WFR_VAN_FAR.getTimeoutMillis()) {
                    changeHeartBeatDelay(BatteryEfficiencyManager.RideStage.WFR_VAN_FAR.getTimeoutMillis(), "Ride Accepted - Battery Efficient - van far");
                }
                else  if (pickupEta <= BatteryEfficiencyManager.RideStage.WFR_VAN_FAR.getTimeoutMillis() && heartbeatIntervalMs != BatteryEfficiencyManager.RideStage.WFR_VAN_CLOSE.getTimeoutMillis()) {
                    changeHeartBeatDelay(BatteryEfficiencyManager.RideStage.WFR_VAN_CLOSE.getTimeoutMillis(), "Ride Accepted - Battery Efficient - van close");
                }
            }
            catch (NullPointerException e) {
                changeHeartBeatDelay(10000, "Ride Accepted - battery efficient mode - NullPointerException: " + e.getMessage());
            }
        }

        enableMyLocation(true);

        if (!ignoreOneHeartbeat) {
            LOG.debug("HB_RIDE_STATUS, !SKIP onRideStatusAccepted");
            handleAcceptedProposal(rideDetails, rideSupplier, hasBoardingPass);
        } else {
            LOG.debug("HB_RIDE_STATUS, SKIP onRideStatusAccepted");
            isAutocompleteVisible = true;
        }
    }

    /**
     * The ride state and bottom buttons are set before markers and layouts are refreshed.
     */
    private void updateScreenForAcceptedState() {
        LOG.debug("CHECK_ACCEPTED_FLOW, updateScreenForAcceptedState");
        loadMapFragment();
        rideState = RideState.ACCEPTED_RIDE;
        getBottomButtons().a(BookingStatus.BOOKED);
        getBottomButtons().a(AddressInputMode.ButtonMode.NO_BUTTON);
        rideStatusPoller.setReferFriendsButtonVisibility(View.GONE);
        gesturesBlocked = true;
        if (buttonPanel != null) {
            buttonPanel.setPickupVisibility(View.GONE);
            buttonPanel.setDropoffVisibility(View.GONE);
            buttonPanel.setDropoffInfoBubbleVisibility(View.GONE);
        }

        refreshRideMarkers();
        startLocationUpdates();
        hideAllLayoutsExceptRideInfo();
        updateRideViews();

        if (getMapController() != null) {
            getMapController().clearProposalMarkers();
            getMapController().hidePickupMarker();
            getMapController().hideDropoffMarker();
            getMapController().removeWalkingRoute();
            getMapController().hidePickupBubble();
            getMapController().hideDropoffBubble();
        }
    }

    private void onRideStatusBoarded(RideDetails rideDetails) {
        LOG.debug("HB_RIDE_STATUS, onRideStatusBoarded, mWasRideStatusChanged = " + isAddressResolved);
        // The ETA is written only when the view exists. A positive ETA sets
        // isAcceptedRideIssueShown, which later decides the hideAllLayouts argument.
        if (dropoffEtaText != null) {
            Double dropOffEta = rideDetails.getRideInfo().getDropoff().getEtaTime();

            if (dropOffEta != null && dropOffEta > 0) {
                String dropOffEtaFormatted = DateFormatter.formatTime(dropOffEta);
                dropoffEtaText.setText(dropOffEtaFormatted);
                isAcceptedRideIssueShown = true;
                LOG.debug("onRideStatusBoarded, time = " + dropOffEtaFormatted);
            } else {
                isAcceptedRideIssueShown = false;
            }

            refreshMapIfReady();
        }
        hideBoardingPass();
        enableMyLocation(false);
        // The screen switch happens only on a status change. The heartbeat interval below is
        // checked on every BOARDED response.
        if (isAddressResolved) {
            rideState = RideState.ACCEPTED_RIDE;
            proposalId = null;
            isActive = true;
            getBottomButtons().a(BookingStatus.BOOKED);
            getBottomButtons().a(AddressInputMode.ButtonMode.NO_BUTTON);
            updateRideSupplier(currentRideSupplier);

            if (!appsFlyerEventsRepository.isAccepted()) {
                appsFlyerEventsRepository.setAccepted(true);
            }

            dropoffSuggestions.hide();
            updateRideViews();

            stopLocationUpdates();
            hideAllLayouts(!isAcceptedRideIssueShown);
            firstWalkingUpdate = false;
            removeRoutePolyline();

            if (getMapController() != null) {
                getMapController().removeWalkingRoute();
            }
            loadMapFragment();
            AnalyticsEvents.logEvent("In Ride Screen Opened");

            promptBatteryEfficientMode();
        }
        // battery efficient mode - user boarded.
        if (!BatteryEfficiencyManager.getInstance().isEnabled()) {
            if (heartbeatIntervalMs != 10000) {
                changeHeartBeatDelay(10000, "Ride Boarded");
            }
        } else if (heartbeatIntervalMs != BatteryEfficiencyManager.RideStage.BOARDED.getTimeoutMillis()) {
            changeHeartBeatDelay(BatteryEfficiencyManager.RideStage.BOARDED.getTimeoutMillis(), "Ride Boarded - battery efficient");
        }

        if (getMapController() != null) {
            PlaceDetails dropoffLocation = rideDetails.getRideInfo().getDropoff().getLocation();
            LatLng dropoffPosition;

            // The server's dropoff location is preferred, with stored dropoffLatLng as the
            // fallback. Nothing is shown when both are null.
            if(dropoffLocation != null && dropoffLocation.getLatlng() != null) {
                dropoffPosition = new LatLng(
                        dropoffLocation.getLatlng().getLat(),
                        dropoffLocation.getLatlng().getLng());
            } else {
                dropoffPosition = dropoffLatLng;
            }

            LOG.debug("BOARDED: dropoffPosition = " + dropoffPosition);

            if (dropoffPosition != null) {
                getMapController().showDropoff(dropoffPosition);
                refreshMapIfReady();
                changeMapPaddingsInRide(null);
            }
        }
    }

    private void onRideStatusNoShow(RideDetails rideDetails) {
        LOG.debug("HB_RIDE_STATUS, onRideStatusNoShow, mWasRideStatusChanged = " + isAddressResolved);
        // No-show cleanup runs only on a status change.
        if (isAddressResolved) {
            rideState = RideState.NONE;
            proposalId = null;
            isActive = false;
            addressType = AddressType.PICKUP;
            getBottomButtons().a(AddressInputMode.ButtonMode.PICKUP);
            refreshMapFocus();
            dismissDialogs();
            appsFlyerEventsRepository.drop();
            hideRideInfo();
            hideAllLayoutsAndReset();
            clearRideRepositories();
            updateMapPaddings(0);

            if (!TextUtils.isEmpty(rideDetails.getNoShowMessage())) {
                // If a booking dialog is already showing, no new one is opened and finishNoShow is
                // not called from here.
                if (bookingDialog == null || !bookingDialog.isShowing()) {
                    bookingDialog = AlertDialogs.showMessageDialog(this, rideDetails.getNoShowMessage(), (dialog, button) -> {
                        finishNoShow();
                    });
                }
            } else {
                finishNoShow();
            }
        }
    }

    private void finishNoShow() {
        resetMapState();
        getAcceptedProposalController().reset();
        getAcceptedProposalController().hide();
        setRideSource(RideSupplier.VIA);
        resetPickup();
        LOG.debug("Calling sendExtraHeartbeat() 8");
        // The heartbeat is reset last, after the ride UI and pickup have been reset.
        resetHeartbeat();
    }

    private void onRideStatusCancelled() {
        LOG.debug("HB_RIDE_STATUS, onRideStatusCancelled, mWasRideStatusChanged = " + isAddressResolved);

        // This uses the same replay rule as onRideStatusAccepted: a skipped response is handled on
        // the next one through isAutocompleteVisible.
        if ((isAddressResolved && !ignoreOneHeartbeat) || (!isAddressResolved && isAutocompleteVisible)) {
            LOG.debug("HB_RIDE_STATUS, !SKIP onRideStatusCancelled");
            rideState = RideState.NONE;
            proposalId = null;
            resetBookingViews(true);
            updateMapPaddings(0);
            isAutocompleteVisible = false;
            isActive = false;
            rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            setRideSource(RideSupplier.VIA);
            dismissDialogs();
            appsFlyerEventsRepository.drop();
            clearRideRepositories();
            // rideRepository is dropped in addition to the repositories that clearRideRepositories
            // clears.
            if (rideRepository != null) {
                rideRepository.drop();
            }
            if (getMapController() != null) {
                getMapController().resetRide();
            }

            // A cancelled ride returns to the 30000 ms interval used when there is no ride.
            if (heartbeatIntervalMs != 30000) {
                changeHeartBeatDelay(30000, "Ride Canceled");
            }
        } else{
            LOG.debug("HB_RIDE_STATUS, SKIP onRideStatusCancelled");
            isAutocompleteVisible = true;
        }
    }

}
