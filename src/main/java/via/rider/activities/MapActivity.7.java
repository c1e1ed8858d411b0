package via.rider.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.maps.android.SphericalUtil;
import com.leanplum.Leanplum;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.MessageDialog;
import via.rider.components.timepicker.RideSchedule;
import via.rider.dialogs.AnalyticsTracker;
import via.rider.dialogs.VoucherDialog;
import via.rider.eventbus.event.BookingStatus;
import via.rider.eventbus.event.ExpandMode;
import via.rider.eventbus.event.RecurringRidesBookedEvent;
import via.rider.eventbus.event.SelectedIdEvent;
import via.rider.eventbus.event.VoucherErrorEvent;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.dto.CardAction;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.frontend.recurring.RecurringRide;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.CantProposalSmallVanWithCommuterBenefitsError;
import via.rider.frontend.error.DoubleBookingError;
import via.rider.frontend.error.PrescheduledRideError;
import via.rider.frontend.error.PrescheduledRideOverbookingError;
import via.rider.frontend.error.PrescheduledRideTimeslotError;
import via.rider.frontend.error.ProposalAcceptanceRefused;
import via.rider.frontend.error.RideStatusError;
import via.rider.frontend.error.VoucherCodeError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.AcceptProposal;
import via.rider.frontend.request.BookRecurringPreScheduledRideRequest;
import via.rider.frontend.request.GetConfiguration;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.RideProposal;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.ShareConfigResponse;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.manager.BatterySaverManager;
import via.rider.share.ShareHelper;
import via.rider.model.FailureInvestigation;
import via.rider.model.RideState;
import via.rider.model.UserHelpInfo;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.EmailVerificationRepository;
import via.rider.repository.ExpenseCodesRepository;
import via.rider.repository.LastFeedbackRepository;
import via.rider.repository.MainActionsRepository;
import via.rider.repository.RateRepository;
import via.rider.repository.RideCounterRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeoUtils;
import via.rider.util.IntentUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener,
        ItemSelectedListener, ScrollListener, MapHostFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);
    /**
     * Alternating 60-pixel dash and 60-pixel gap, shared as one immutable list by every polyline
     * that uses it.
     */
    private static final List<PatternItem> DASHED_PATTERN = Arrays.asList(new PatternItem[]{new Dash(60.0F), new Gap(60.0F)});

    protected UserHelpInfoRepository userHelpInfoRepository;

    protected List<View> overlayViews;

    protected LatLng currentLatLng;
    protected String pickupAddress;
    protected String currentAddress;
    protected String destinationAddress;
    protected String destinationLabel;
    protected LatLng pickupLatLng;
    protected LatLng dropoffLatLng;
    protected ServiceArea serviceArea;
    protected DrawerLayout drawerLayout;
    protected ToolbarPresenter rideStatusPoller;
    protected ProposalPresenter proposalState;
    protected String bookingMessage;
    protected MessageDialog driverMarkerPanel;
    protected Long proposalId;
    protected ScheduleStatus proposalState2;

    private RateRepository rateRepository;
    private LastFeedbackRepository lastFeedbackRepository;
    private ImageView loaderImage;
    private double rideCost;
    private AnalyticsTracker analyticsTracker;
    private RideCounterRepository rideCounterRepository;
    private MainActionsRepository mainActionsRepository;
    private EmailVerificationRepository emailVerificationRepository;
    private String acceptProposalMessage;
    private ShareHelper shareHelper;
    private PermissionsHelper permissionHelper = new PermissionsHelper();
    protected boolean isLogoutAllowed = false;
    protected boolean isActive = false;
    private boolean heartbeatSent = false;

    protected boolean addPickup = true;
    protected boolean addDropoff = true;
    private String otherReason = "Other";
    private String placeholderText = "N/A";
    protected boolean bookingInProgress = false;
    protected boolean awaitingPriceConfirmation = false;
    private boolean bookFlowActive = true;
    protected int retryCount = 0;
    protected boolean hasRideStatus = false;
    protected boolean isSearchingForDriver = false;
    private boolean pendingLogout = false;
    private ExpandMode bottomSheetState = ExpandMode.COLLAPSE;
    /**
     * Resolves to "USD" whatever the device locale is, so the BookRide event always reports US
     * dollars.
     */
    private String currencyCode = Currency.getInstance(Locale.US).getCurrencyCode();

    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel();
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {
        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout2();
            getStateManager().logEnjoyTheRideError(error);
            try {
                // Rethrowing lets the catch clause do the type dispatch; here every APIError ends
                // in the generic error dialog.
                throw error;
            } catch (APIError e) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
                showErrorDialog(e, null);
            }
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            getStateManager().logCancelRideError(error);
            // The progress layout and dialogs are only touched when the map has a camera position;
            // the panel state below is reset either way.
            if (getMapController().getCameraPosition() != null) {
                hideProgressLayout2();
                try {
                    // Rethrow so the catch clauses pick by error type: an AuthError ends the ride
                    // session, and any other APIError shows a dialog. A more specific clause must
                    // stay above the APIError clause.
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError e) {
                    LOG.debug2("Cancel ride error");
                    showErrorDialog(e, null);
                }
            }
            buttonPanel.setPanelState(1);
        }
    }

    protected class CancelRideResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            // The listener is untyped, so a response of any other type fails here with a
            // ClassCastException.
            handleCancelRideResponse(( CancellationFeedback ) response);
        }

        public void handleCancelRideResponse(CancellationFeedback feedback) {
            // The ride UI is cleared even when the map is not ready; repositories, dropoff and the
            // heartbeat are only reset when it is.
            clearRideUi();
            getStateManager().logCancelRideResponse(feedback);
            if (getMapController().getCameraPosition() != null) {
                hideProgressLayout2();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories2();

                resetDropoff();

                LOG.debug2("onCancelRideResponse sending important hearbeat");
                // Repositories are cleared first so the heartbeat reflects the state after
                // cancellation.
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setVisibility(View.VISIBLE);
            }
            buttonPanel.setPanelState(1);
        }
    }

    protected class CancelFeeErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            clearRideUi();
            hideProgressLayout2();
            // Proposal buttons are re-enabled before dispatching on the error, so they are usable
            // whatever dialog follows.
            setProposalClicksEnabled(true);
            getStateManager().logCancelFeeError(error);
            try {
                throw error;
            } catch (AuthError e) {
                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel/fee");
                stopRideSession();
            } catch (RideStatusError e) {
                // The dialog's OK button does nothing beyond closing it; no heartbeat is sent for
                // this error type.
                AlertDialogs.showMessageDialog(MapActivity.this, e.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            } catch (APIError e) {
                // For any other error, an extra heartbeat is sent once the user closes the dialog.
                showErrorDialog(e, (dialog, which) -> {
                    LOG.debug2("Cancel ride error, calling sendExtraHeartbeat() 12");
                    sendExtraHeartbeat();
                });
            }
        }
    }

    private class RideStateResponseListener implements ResponseListener {
        @Override
        public void onResponse(Object response) {
            handleProposalResponse(( RideStateMessage ) response);
        }

        public void handleProposalResponse(RideStateMessage model) {
            // The heartbeat response is processed before the status is propagated, so propagation
            // sees the updated state.
            processHeartbeatResponse(model);
            propagateRideStatus(model, isAddressResolved);
        }
    }

    public interface ActionCallback {
        void onComplete();
    }

    private void requestShareConfiguration() {
        LOG.debug2("Requesting share configuration");
        // Made visible here and hidden only in the intent callback inside sendFeedbackEmail.
        findViewById(R.id.rlSimpleProgress).setVisibility(View.VISIBLE);
        new GetConfiguration(getCredentials2(), getCityId2(), getRegionInfoProvider(),
                Arrays.asList("contact_us_email_address"), new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                handleShareConfiguration(( ShareConfigResponse ) response);
            }

            // A missing response, a missing configuration map or an error all lead to
            // sendFeedbackEmail(null), so a feedback email is attempted in every case.
            public void handleShareConfiguration(ShareConfigResponse shareConfiguration) {
                LOG.debug2("Share configuration received");
                // Send feedback
                if (shareConfiguration != null && shareConfiguration.getShareConfiguration() != null) {
                    sendFeedbackEmail((String) shareConfiguration.getShareConfiguration().get("contact_us_email_address"));
                } else {
                    sendFeedbackEmail(null);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(APIError error) {
                LOG.debug2("Share configuration: error " + error.getMessage());
                // Send feedback
                sendFeedbackEmail(null);
            }
        }).send();

    }

    @SuppressLint("MissingPermission")
    private void sendFeedbackEmail(String emailAddress) {
        LOG.debug2("Send Feedback. emailAddress = " + emailAddress);
        // Request code 2. The callback runs with the grant result and passes it on, so the support
        // email is built whether storage access was granted or not.
        permissionHelper.requestPermissionWithRationale(MapActivity.this, getString(R.string.permission_storage_prompt_for_logs),
                2, granted -> {
            IntentUtils.sendSupportEmail(credentialsRepository.getCredentials(), emailAddress, getSupportId(), intent -> {
                findViewById(R.id.rlSimpleProgress).setVisibility(View.GONE);
                try {
                    // With no app able to handle the email intent, a toast is shown instead of
                    // crashing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MapActivity.this, getString(R.string.couldnt_start_email_app), Toast.LENGTH_LONG).show();
                }
            }, granted);
        }, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void setToolbarStyle(int textId, int iconId, int colorId) {
        getBottomButtons().setTitle(getString(textId));
        getBottomButtons().setIcon(iconId);
        getBottomButtons().setColor(ContextCompat.getColor(this, colorId));
    }

    public void logout() {
        // When logout is not allowed yet, it is only recorded in pendingLogout and nothing is
        // cleared.
        if (isLogoutAllowed) {
            pendingLogout = false;
            AnalyticsEvents.logLogout("manual_logout", null);
            // -1 marks "no current ride"; only a real ride id is written into the help info.
            long rideId = -1;
            if (rideRepository.getRideId().isPresent()) {
                // Only reached when the id is present, so the unboxing to long never meets null.
                rideId = rideRepository.getRideId().orElse(null);
            }
            // This must run before credentialsRepository.drop() below, because it reads the
            // account id from the credentials.
            if (rideId != -1) {
                Optional<AccountSession> credentials = credentialsRepository.getCredentials();
                if (credentials.isPresent()) {
                    long accountId = credentials.get().getId();
                    UserHelpInfo userHelpInfo = userHelpInfoRepository.getUserHelpInfoById(accountId);
                    if (userHelpInfo != null) {
                        userHelpInfo.setLastRideId(rideId);
                        userHelpInfoRepository.updateUserHelpInfo(accountId, userHelpInfo);
                    } else {
                        // No stored help info for this account yet, so a new record is created
                        // instead of updated.
                        UserHelpInfo info = new UserHelpInfo(accountId);
                        info.setLastRideId(rideId);
                        userHelpInfoRepository.add(info);
                    }
                }
            }

            // The logout flag is set before the repositories are dropped.
            mainActionsRepository.setLogout(true);
            credentialsRepository.drop();
            LOG.debug2("BOOK_FLOW, clearRideRepositories() 5");
            clearRideRepositories2();
            rideCounterRepository.drop();
            rideDetailsRepository.drop();

            ExpenseCodesRepository expenseCodesRepository = new ExpenseCodesRepository();
            expenseCodesRepository.clear();

            emailVerificationRepository.setEmailResent(false);

            LOG.debug2("BOOK_FLOW, cancel timer 7");
            // The proposal expiry timer is cancelled so it cannot fire after the session data is
            // gone.
            proposalState.cancelExpiryTimer();
            LOG.debug2("Calling sendExtraHeartbeat() 5");
            sendExtraHeartbeat();
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            // CLEAR_TOP relaunches the app's launch activity and removes the activities above it
            // in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // Forces Leanplum to refetch content after the account change.
            Leanplum.forceContentUpdate();
        } else {
            pendingLogout = true;
        }
    }

    private void openSpreadTheLove() {
        Intent intent = new Intent(this, SpreadTheLoveActivity.class);
        if (shareHelper.isConfigLoaded()) {
            // The promo extra is only added once the share config is loaded and the referral code
            // is non-null and non-empty.
            if (!(shareHelper.getReferralCode2() == null || shareHelper.getReferralCode2().isEmpty())) {
                intent.putExtra("PromoCodeExtra", shareHelper.getReferralCode2());
            }
        }
        startActivityWithSlide(intent);
    }

    /**
     * Metres divided by 1609.344 gives miles, rounded to one decimal through DecimalFormat and
     * parsed back. For example, 5000 m gives 3.1068... which becomes 3.1.
     */
    private double distanceInMiles(LatLng loc1, LatLng loc2) {
        // distance in miles
        return Double.valueOf(new DecimalFormat("#.#").format(SphericalUtil.computeDistanceBetween(loc1, loc2) / 1609.344));
    }

    private void acceptPriceIncrease(boolean pending) {
        withAccountSession(accountSession -> requestPaymentNonce(pending, paymentNonce -> {
            RideSchedule timePicker = getTimePicker();
            Date targetDateEnd = null;
            Date targetDate;
            if (timePicker != null) {
                targetDate = getTimePicker().getStartDate();
            } else {
                targetDate = null;
            }
            if (getTimePicker() != null) {
                targetDateEnd = getTimePicker().getEndDate();
            }
            // Without a time picker, the booking time is the current moment.
            Date bookingDate = getTimePicker() != null ? getTimePicker().getRequestedTime() : new Date();

            // A booking already in progress is not repeated: an immediate proposal, or a pending
            // one with a full time window, only re-enables the buttons and stops the expiry timer.
            // A pending proposal without a window goes on.
            if (bookingInProgress && (!pending || targetDate != null && targetDateEnd != null)) {
                LOG.debug2("BOOK_FLOW, acceptProposalPriceIncrease: enable confirm proposal button");
                setProposalClicksEnabled(true);
                LOG.debug2("BOOK_FLOW, cancel timer, ignore flag");
                getBottomButtons().hideAll();
                proposalState.cancelExpiryTimer();
                return;
            }
            // The flags are set before the request so that a second tap is caught by the guard
            // above.
            awaitingPriceConfirmation = false;
            bookingInProgress = true;

            if (addDropoff) {
                LOG.debug2("1CLICK_STEP2, Add dropoff");
                saveSuggestion(dropoffLatLng, destinationAddress, destinationLabel);
            }
            if (addPickup) {
                LOG.debug2("1CLICK_STEP2, Add pickup");
                saveSuggestion(currentLatLng, pickupAddress, currentAddress);
            }

            // A start and an end from the time picker mean a recurring prescheduled booking.
            // Otherwise the proposal is accepted at once.
            if (targetDate != null && targetDateEnd != null) {
                bookPrescheduledRecurringRide(targetDate, targetDateEnd, bookingDate);
            } else {
                acceptProposal(accountSession, proposalId, getRideType(), paymentNonce, proposal ->
                        onProposalAccepted(accountSession, proposal));
            }
        }));
    }

    private void onProposalAccepted(@NonNull AccountSession accountSession,
                                    @NonNull RideProposal proposal) {
        getStateManager().setProposal(proposal);
        getBottomButtons().setBookingStatus(BookingStatus.BOOKED);
        proposalState2 = proposalState.getProposalType();

        // The selected ride id is null when the proposal has no ride details.
        ViaRiderApplication.getInstance().getEventBus().post(new SelectedIdEvent(proposal != null
                && proposal.getRideDetails() != null ? proposal.getRideDetails().getRideId() : null));

        enableMyLocation(true);

        // Double-brace initialisation creates an anonymous HashMap subclass that holds a reference
        // to this activity.
        trackEvent("BookRide", new HashMap<String, String>() {{
            put("ride_cost", String.valueOf(rideCost));
            put("ride_cost_currency", currencyCode);
        }});

        acceptProposalMessage = proposal.getAcceptProposalMessage();
        // Only immediate proposals with no existing ride status are finished here. Pending ones
        // were already handed to SearchForDriver in acceptProposal.
        if (!proposalState.getProposalType().equals(ScheduleStatus.PENDING) && !hasRideStatus) {
            LOG.debug2("BOOK_FLOW, cancel timer, IMMEDIATE type");
            resetRideUi();
            // Pickup and dropoff are replaced only when both origin and destination are present,
            // so they are never half updated.
            if (proposal != null && proposal.getRideDetails() != null && proposal.getRideDetails().getRideInfo() != null
                    && proposal.getRideDetails().getRideInfo().getOrigin() != null
                    && proposal.getRideDetails().getRideInfo().getDestination() != null) {
                pickupLatLng = GeoUtils.toLatLng(proposal.getRideDetails().getRideInfo().getOrigin());
                dropoffLatLng = GeoUtils.toLatLng(proposal.getRideDetails().getRideInfo().getDestination());
            }
            LOG.debug2("ACCEPTED_PROPOSAL, AcceptProposalResponse handleAcceptedProposal: " + proposal.getRideSupplier());
            handleAcceptedProposal(proposal.getRideDetails(), true, proposal.getRideSupplier(), false);
            LOG.debug2("BOOK_FLOW, showCancelAcceptedRideButton");
            rideStatusPoller.setVisibility(View.GONE);

            rideState = RideState.ACCEPTED_RIDE;

            if (proposal.getRideDetails() != null && proposal.getRideSupplier() != null) {
                LOG.debug2("VanMarker: update markers");
                // A partial RideStateMessage carrying only the UUID, details and supplier updates
                // the markers without waiting for the next heartbeat.
                propagateRideStatus(
                        new RideStateMessage(proposal.getUUID(), proposal.getRideDetails(), null, null, null,
                                null, null, null, null, proposal.getRideSupplier(),
                                null, null, null, null, null),
                        true);
            }

            // Either start the acceptance check, or, if one is already running, send an important
            // heartbeat instead.
            if (!getAcceptedProposalController().isAcceptanceInProgress()) {
                getAcceptedProposalController().checkAcceptance();
            } else {
                LOG.debug2("sendAcceptedProposalRequest sending important hearbeat");
                sendImportantHeartbeat(isDuringRide2());
            }

            // With an accept message, postBook is deferred until that dialog is dismissed.
            if (!TextUtils.isEmpty(acceptProposalMessage)) {
                showAcceptProposalMessage();
            } else {
                postBook(accountSession);
            }

            if (BatterySaverManager.getInstance().isBatterySaving()) {
                changeHeartBeatDelay2(BatterySaverManager.HeartbeatMode.WFR_VAN_FAR.getIntervalMillis(),
                        "Proposal Accepted Battery Efficient");
            } else {
                // 10000 ms means a heartbeat every 10 seconds while battery saving is off.
                changeHeartBeatDelay2(10000, "Proposal Accepted");
            }
        }
        // The bottom sheet is collapsed on every path, including pending proposals.
        bottomSheetState = ExpandMode.COLLAPSE;
    }


    private void showAcceptProposalMessage() {
        AlertDialogs.showMessageDialog(MapActivity.this, acceptProposalMessage, (dialog, which) -> {
            // Cleared before postBook so the same message is not shown again.
            acceptProposalMessage = null;
            postBook(getCredentials2());
        });
    }

    private void postBook(@NonNull AccountSession accountSession) {
        runWithConfirmation(accountSession, "post_book", new ConfirmationCallback() {
            @Override
            public void onConfirm() {
                hideProgressLayout2();
                boolean networkConnected = NetworkUtils.isNetworkConnected(MapActivity.this);
                // bookingInProgress is cleared only when a network connection is present;
                // otherwise only the connection dialog appears.
                if (!networkConnected) {
                    AlertDialogs.showConnectionErrorDialog(MapActivity.this);
                    return;
                }
                bookingInProgress = false;
            }

            @Override
            public void onCancel() {
                onCancelAcceptedProposal(null);
            }
        }, true);
    }

    private void acceptProposal(@NonNull AccountSession accountSession, @NonNull Long proposalId, @NonNull RideSupplier rideSupplier,
                                @Nullable PaymentNonce paymentNonce, @NonNull ResponseListener<RideProposal> responseListener) {
        // Pending proposals, or an existing ride status, open SearchForDriver with the refreshed
        // proposal id first. The accept request below is still sent in every case.
        if (proposalState.getProposalType().equals(ScheduleStatus.PENDING) || hasRideStatus) {
            LOG.debug2("confirmAcceptProposal opening SearchForDriverActivity");
            bookingInProgress = false;
            this.proposalId = rideProposalRepository.updateProposalId(this.proposalId) ;
            openSearchForDriver(this.proposalId, rideSupplier, hasRideStatus,
                    !proposalState.getProposalById(this.proposalId).getProposalType().equals(ScheduleStatus.PENDING), false);
        }

        new AcceptProposal(accountSession, getCityId2(), proposalId, rideSupplier, getRegionInfoProvider(), paymentNonce,
                getExpenseCodeController().getExpenseCodeId(), getExpenseCodeController().getExpenseCodeDescription(),
                responseListener,
                error -> {
                    getStateManager().logAcceptProposalError(error);
                    bookingInProgress = false;
                    hideProgressLayout2();
                    LOG.debug2("OnAcceptProposalError: start single heartbeat");
                    // A delay of 0 posts the heartbeat to the next message loop turn rather than
                    // running it inline.
                    handler2.postDelayed(singleHeartbeatRunnable, 0L);

                    if (error instanceof AuthError) {
                        LOG.debug2("BOOK_FLOW, cancel timer, OnAcceptProposalError");
                        AnalyticsEvents.logLogout("auth_error", "/ops/rider/proposal/accept");
                        resetRideUi();
                        stopRideSession();
                    } else if (error instanceof ProposalAcceptanceRefused) {
                        LOG.error2("BOOK_FLOW, cancel timer, OnAcceptProposalError, ProposalAcceptanceRefused (FTTG): " +
                                error.getMessage() + " AND there\u2019s only 1 proposal ");
                        AlertDialogs.showTitledDialog(MapActivity.this, null, error.getMessage(),
                                getString(R.string.try_again), (dialog, which) -> {
                                    // "Try again" re-requests the prescheduled ride when a
                                    // location is selected. Otherwise it resets any expense codes,
                                    // with an animated transition, and requests a new proposal.
                                    isAwaitingButton = false;
                                    proposalState.cancelExpiryTimer();
                                    setProposalClicksEnabled(true);
                                    if (getPickupDropoffController() != null
                                            && getPickupDropoffController().getSelectedLocation() != null) {
                                        requestPrescheduledRide(false);
                                    } else {
                                        if (getExpenseCodeController().hasExpenseCodes()) {
                                            TransitionManager.beginDelayedTransition((ViewGroup)findViewById(R.id.rideFlowLayout));
                                            getExpenseCodeController().reset();
                                        }
                                        requestProposal2();
                                    }
                                }, getString(R.string.cancel), (dialog, which) -> {
                                    // Cancelling also clears the service area along with the ride
                                    // UI and dropoff.
                                    serviceArea = null;
                                    resetRideUi();
                                    resetDropoff();
                                    setProposalClicksEnabled(true);
                                }, false
                        );
                    } else if (error instanceof CantProposalSmallVanWithCommuterBenefitsError) {
                        AlertDialogs.showMessageDialog(MapActivity.this, error.getMessage(), (dialog, which) -> {
                            // With a single proposal there is nothing else to pick, so the flow is
                            // reset. Otherwise the user may choose another proposal.
                            if (proposalState.getTotalProposalCount() == 1) {
                                LOG.error2("BOOK_FLOW, cancel timer, OnAcceptProposalError, CantProposalSmallVanWithCommuterBenefitsError: "
                                        + error.getMessage());
                                resetRideUi();
                                resetDropoff();
                            } else {
                                setProposalClicksEnabled(true);
                            }
                        });
                    } else if (error instanceof DoubleBookingError) {
                        LOG.debug2("BOOK_FLOW, DoubleBookingError");
                        showErrorDialog((APIError) error, null);
                    } else if (error instanceof VoucherCodeError) {
                        ViaRiderApplication.getInstance().getEventBus().post(new VoucherErrorEvent());
                        // Without an announcement, only the VoucherErrorEvent is posted and no
                        // dialog is shown.
                        if (error.getAnnouncement() != null) {
                            VoucherDialog voucherDialog = new VoucherDialog(MapActivity.this, error.getAnnouncement(),
                                    action -> {
                                        if (CardAction.OPEN_PROMO.equals(action)) {
                                            // Request code 7 identifies the promo codes result.
                                            startActivityForResultWithSlide(new Intent(MapActivity.this,
                                                    PromoCodesActivity.class), 7);
                                        } else if (CardAction.OPEN_BILLING.equals(action)) {
                                            startActivityWithSlide(new Intent(MapActivity.this,
                                                    EditCreditCardActivity.class));
                                        }
                                        resetDropoffIfNotBoarded();
                                    });
                            // Android's cancel() also dismisses, so a cancelled dialog runs
                            // resetDropoff through both listeners.
                            voucherDialog.setOnCancelListener((dialog) -> {
                                resetDropoff();
                            });
                            voucherDialog.setOnDismissListener((dialog) -> {
                                resetDropoff();
                            });
                            voucherDialog.show();
                        }
                    } else {
                        LOG.debug2("BOOK_FLOW, cancel timer, OnAcceptProposalError");
                        resetRideUi();
                        showErrorDialog(error, (dialog, which) -> resetDropoffIfNotBoarded());
                    }
                }).setFailureInvestigation(new FailureInvestigation(getClass(), "confirmAcceptProposal")).send();
    }

    private void bookPrescheduledRecurringRide(@NonNull Date rideSessionStart, @NonNull Date rideSessionEnd, @NonNull Date timeStamp) {
        LOG.debug2("BOOK_FLOW, cancel timer 12, BookPrescheduledRecurringRideRequest");
        getBottomButtons().hideAll();
        proposalState.cancelExpiryTimer();
        // Stays true until the response or the error handler clears it.
        isAddressSearching = true;

        // Times are sent in whole seconds by integer division. For example, 90500 ms becomes 90.
        new BookRecurringPreScheduledRideRequest(
                getCredentials2(), getCityId2(),
                new PrescheduledRideDetails(rideSessionStart.getTime() / 1000L, rideSessionEnd.getTime() / 1000L),
                new RecurringRide(
                        createLocationInfo(pickupLatLng, TextUtils.isEmpty(pickupAddress) ?
                                        proposalState.getPickupLabel() : pickupAddress, isPickupSet),
                        createLocationInfo(dropoffLatLng, TextUtils.isEmpty(destinationAddress) ?
                                        proposalState.getDropoffLabel() : destinationAddress, dropoffEnabled),
                        buttonPanel.getSelectedRideType(),
                        getPickupDropoffController().getSelectedLocation().getSelectionId()),
                timeStamp.getTime() / 1000L,
                getRegionInfoProvider(),
                response -> {
                    LOG.debug2("BookPrescheduledRecurringSeriesRideRequest response = " + response);
                    isAddressSearching = false;
                    rideStatusPoller.setVisibility(View.VISIBLE);
                    getBottomButtons().showAll();
                    bookingInProgress = false;
                    if (response != null) {
                        // The booked event is posted only when at least one ride was created.
                        if (response.getPrescheduledRecurringSeriesRides() != null &&
                                response.getPrescheduledRecurringSeries().getRidesNumber().intValue() > 0) {
                            ViaRiderApplication.getInstance().getEventBus().post(
                                    new RecurringRidesBookedEvent(response.getPrescheduledRecurringSeries().getRidesNumber()));
                        }
                        LOG.debug2("OnBookPrescheduledRideResponseListener.onResponse() showing scheduled ride details");
                        openMyNextJourneys(null, rideSessionStart);
                        if (getPickupDropoffController() != null) {
                            // The button panel is reset only when a pickup/dropoff controller
                            // exists.
                            buttonPanel.setPanelState(1);
                        }
                        resetPickup();
                        rideState = RideState.NONE;
                        hideDropoffContacting();
                        hideProgressLayout2();
                    }
                },
                error -> {
                    isAddressSearching = false;
                    getStateManager().logBookPrescheduledError(error);
                    getStateManager().logBookError(error);
                    LOG.debug2("BOOK_FLOW, Enable top view clicks 21");
                    enableViewsAfterPickupDropoffSet();
                    dropoffSuggestions.clear();
                    getPickupDropoffController().setEnabled(false);
                    bookingInProgress = false;

                    if (mapFragment != null) {
                        mapFragment.disableGestures(true);
                    }

                    hideDropoffContacting();
                    hideProgressLayout2();

                    // Prescheduled-specific errors show their own message and always reset the
                    // dropoff. Other errors use the generic dialog and reset only if the rider has
                    // not boarded.
                    if (!(error instanceof PrescheduledRideError) && !(error instanceof PrescheduledRideOverbookingError)
                            && !(error instanceof PrescheduledRideTimeslotError)) {
                        showErrorDialog(error, (dialog, which) -> resetDropoffIfNotBoarded());
                    } else {
                        // Inside a lambda, this still refers to the MapActivity instance.
                        AlertDialogs.showMessageDialog(this, error.getMessage(), (dialog, which) -> resetDropoff());
                    }
                }
        ).send();
    }
}
