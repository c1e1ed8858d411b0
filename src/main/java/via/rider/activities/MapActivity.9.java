package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.mparticle.MParticle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.MessageDialog;
import via.rider.components.map.PassengersBubble;
import via.rider.components.proposal.ProposalButton;
import via.rider.dialogs.AirportServiceInactiveDialog;
import via.rider.dialogs.ManualSelectionListDialog;
import via.rider.dialogs.ManualSelectionWelcomeDialog;
import via.rider.dialogs.RateSuggestionsDialog;
import via.rider.eventbus.event.EventPickup;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.PlaceSearchResult;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.dto.MapPin;
import via.rider.frontend.dto.ProposalResponse;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.response.AccountResponse;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.listeners.api.NonceListener;
import via.rider.share.DurationTracker;
import via.rider.share.HeartBeatManager;
import via.rider.model.Address2;
import via.rider.model.AddressType;
import via.rider.model.GetAccountFailure;
import via.rider.model.LocationMode;
import via.rider.model.MapFocusMode;
import via.rider.model.RideState;
import via.rider.presenter.BottomButtonsPresenter;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.ToolbarPresenter;
import via.rider.repository.RideProposalRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.CurrencyHelper;
import via.rider.util.ViaLogger;

/**
 * Map screen for the booking flow. It holds pickup and dropoff selection, the Google Pay nonce
 * step, analytics events and the heartbeat loop.
 */
public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener, ScrollListener, MapHostFragment.MapReadyListener {
    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    protected RideProposalRepository rideProposalRepository;

    protected LatLng currentLatLng;
    protected String destinationAddress;
    protected String destinationId;
    protected LatLng pickupLatLng;
    protected LatLng dropoffLatLng;
    protected ServiceArea dropoffSuggestionState;
    protected ServiceArea dropoffArea;
    protected ToolbarPresenter rideStatusPoller;
    protected DropoffSuggestionsPresenter dropoffSuggestions;
    protected ProposalPresenter proposalState;
    protected PassengerMarkerController buttonPanel;
    protected TextView titleView;
    protected PassengersBubble passengersBubble;
    protected Integer cityId;
    protected String bookingMessage;
    protected ManualSelectionListDialog rideStateStore;
    protected MessageDialog activeDialog;
    protected Long proposalId;
    protected ScheduleStatus proposalState2;
    private ManualSelectionWelcomeDialog manualSelectionWelcomeDialog;
    private AirportServiceInactiveDialog errorDialog;
    private RateSuggestionsDialog feedbackDialog;
    private MessageDialog bookingDialog;
    private MessageDialog rideStatusDialog;
    private double rideCost;
    private List<MapPin> locationList;
    private boolean isPickupSet;
    private boolean dropoffEnabled;
    protected boolean addPickup = true;
    private String otherReason = "Other";
    private String placeholderText = "N/A";
    private String defaultPickupLabel = "N/A";
    protected boolean awaitingPriceConfirmation = false;
    private boolean fareInfoShown = false;
    protected boolean isAwaitingButton = false;
    protected boolean isCancelRequested = false;
    protected boolean isSearchingForDriver = false;

    private class EnjoyTheRideErrorListener implements ErrorListener {

        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout2();
            getRideStateManager().onScreenStringsError(error);
            try {
                // Rethrowing the error inside try lets the catch clause match on its runtime type.
                // Here the only clause is APIError, so every error is logged and shown in the
                // dialog.
                throw error;
            } catch (APIError e) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
                showApiErrorDialog(e, null);
            }
        }
    }

    private class RideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleRideResponse((SpreadTheLoveResponse) response);
        }

        public void handleRideResponse(SpreadTheLoveResponse screenStringsResponse) {
            getRideStateManager().onScreenStringsResponse(screenStringsResponse);
            hideProgressLayout2();
        }
    }

    /**
     * Handles a failed cancel request. The state manager is always told first. Progress and error
     * UI are touched only while a destination marker exists. The passenger count goes back to 1 in
     * every case.
     */
    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            getRideStateManager().onCancelRideError(error);

            if (getMapController().getDestinationMarker() != null) {
                hideProgressLayout2();
                try {
                    // The AuthError catch must stay ahead of the APIError one, because Java
                    // rejects a catch clause that an earlier one already covers. Auth failures log
                    // the rider out instead of showing the generic error dialog.
                    throw error;
                } catch (AuthError authError) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError apiError) {
                    LOG.debug2("Cancel ride error");
                    showApiErrorDialog(apiError, null);
                }
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    /**
     * Handles a successful cancel. Ride state is reset before the state manager sees the response.
     * Repositories, dropoff, the important heartbeat and the ride source are reset only while a
     * destination marker exists. The passenger count always returns to 1.
     */
    protected class CancelRideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(CancellationFeedback cancellationFeedback) {
            resetRideState();
            getRideStateManager().onCancelRideResponse(cancellationFeedback);
            if (getMapController().getDestinationMarker() != null) {
                hideProgressLayout2();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories2();
                resetDropoff();
                LOG.debug2("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setReferFriendsButtonVisibility(0);
            }
            buttonPanel.setPassengerCount(1);
        }
    }

    private class FeedbackDetailsResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleFeedbackDetails((FeedbackResponse) response);
        }

        public void handleFeedbackDetails(FeedbackResponse feedbackResponse) {
            // Any open feedback dialog is closed before the response is handled.
            if (!isFinishing() && feedbackDialog != null && feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }

            // Either way, fetchRideProposal runs once: after the message is acknowledged, or
            // immediately when there is no text.
            if (feedbackResponse.getFeedbackText() != null && !TextUtils.isEmpty(feedbackResponse.getFeedbackText())) {
                AlertDialogs.showMessageDialog(MapActivity.this, feedbackResponse.getFeedbackText(), (new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::showAlertDialog"));
                    }
                }));
            } else {
                fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::else"));
            }
        }
    }

    private class RideResponseListener2 implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleProposalResponse((RideStateMessage) response);
        }

        /**
         * The heartbeat response is processed before the ride status is propagated.
         */
        public void handleProposalResponse(RideStateMessage rideStateMessage) {
            processHeartbeatResponse(rideStateMessage);
            propagateRideStatus(rideStateMessage, isAddressResolved);
        }
    }

    protected interface ConfirmationCallback {
        void onConfirm();

        void onCancel2();
    }

    /**
     * Books with Google Pay only when isGooglePaySelected is true. For any other method, the
     * listener gets null at once and no nonce is requested.
     */
    protected void requestPaymentNonce(boolean isGooglePaySelected, final ValueListener<PaymentNonce> listener) {
        ProposalResponse proposalResponse = proposalState.getProposalById(proposalId);
        rideCost = calculateRideCost(proposalResponse.getProposal().getRideInfo());
        if (isGooglePaySelected) {
            showProgressLayout2();
            // Cleared while the nonce is pending. Both nonce callbacks set it back to true.
            awaitingPriceConfirmation = false;
            if (proposalResponse != null) {
                // intValue() drops any fraction of the ride cost before formatting, so a cost of
                // 12.9 is passed as 12.
                requestGooglePayment(CurrencyHelper.formatAmount(proposalResponse.getProposal().getRideInfo().getRideCost().intValue()),
                        CurrencyHelper.getCurrencyCode(proposalResponse.getCurrency()), 1, false, new NonceListener<GooglePaymentCardNonce>() {
                            @Override
                            public void onNonce(@NonNull GooglePaymentCardNonce nonce, @Nullable String deviceData) {
                                LOG.debug2("Braintree: onNonceCreated()");
                                onNonceCreated2(nonce, new ValueListener<GooglePaymentCardNonce>() {
                                    @Override
                                    public void onValue(GooglePaymentCardNonce nonce) {
                                        listener.onValue(new PaymentNonce(nonce.getNonce(), PaymentMethodType.GOOGLE_PAY));
                                    }
                                });
                            }

                            @Override
                            public void onNonceError(@Nullable Exception error, @Nullable Integer resultCode) {
                                LOG.error2("Braintree: onNonceCreateError()");
                                onNonceCreateError2(error, resultCode);
                            }
                        });
            } else {
                setProposalClicksEnabled(true);
                showNonceError();
            }
        } else {
            listener.onValue(null);
        }
    }

    /**
     * Runs after Braintree returns a nonce. The nonce reaches the listener only if the proposal is
     * still bookable.
     */
    private void onNonceCreated2(@NonNull GooglePaymentCardNonce nonce, @NonNull final ValueListener<GooglePaymentCardNonce> listener) {
        awaitingPriceConfirmation = true;
        // This is the same as prescheduled || (!justExpired && timerRunning). A prescheduled
        // proposal accepts the nonce at any time. An immediate one accepts it only while its
        // expiry timer is still live.
        if (proposalState.isPrescheduled2() || !proposalState.isPrescheduled2() && !proposalState.isJustExpired() && proposalState.isTimerRunning()) {
            listener.onValue(nonce);
        } else {
            LOG.debug2("Braintree: onNonceCreated(), proposal expired");
            hideProgressLayout2();
            isAwaitingButton = false;
            handleNoButton();
            setProposalClicksEnabled(true);
        }
    }

    /**
     * A non-null resultCode means the payment sheet was dismissed, and a null one means the nonce
     * could not be generated. Proposal clicks are re-enabled on every path.
     */
    private void onNonceCreateError2(@Nullable Exception error, @Nullable Integer resultCode) {
        awaitingPriceConfirmation = true;
        hideProgressLayout2();
        isAwaitingButton = false;
        if (resultCode != null) {
            LOG.error2("Braintree: nonce was cancelled");
            // After a cancel, the bottom buttons are reset for a retry only while the timer runs
            // and no ride cancel was requested. Otherwise the no-button path runs.
            if (!proposalState.isTimerRunning()) {
                handleNoButton();
            } else if (isCancelRequested) {
                handleNoButton();
            } else {
                getBottomButtons().resetState();
            }
        } else {
            LOG.error2("Braintree: unable to generate nonce");
            showNonceError();
        }
        setProposalClicksEnabled(true);
    }

    private void showNonceError() {
        // The dialog is kept in activeDialog. Dismissing it clears the dropoff area and the
        // price-confirmation flag, then resets the dropoff unless the ride is already accepted or
        // boarded.
        activeDialog = AlertDialogs.showMessageDialog(this, getString(R.string.gpay_error_booking_generate_nonce), (dialog, which) -> {
            dropoffArea = null;
            awaitingPriceConfirmation = false;
            rideStatusPoller.setReferFriendsButtonVisibility(0);
            resetDropoffIfNotBoarded();
        });
    }

    /**
     * Nothing is logged unless both pickup and dropoff are set. LinkedHashMap keeps keys in
     * insertion order for the event.
     */
    protected void trackEvent(String property, Map<String, String> infoMap) {

        Map<String, String> eventInfo = new LinkedHashMap<>();

        if (pickupLatLng != null && dropoffLatLng != null) {
            eventInfo.put("origin_lat", String.valueOf(pickupLatLng.latitude));
            eventInfo.put("origin_long", String.valueOf(pickupLatLng.longitude));
            eventInfo.put("destination_lat", String.valueOf(dropoffLatLng.latitude));
            eventInfo.put("destination_long", String.valueOf(dropoffLatLng.longitude));

            eventInfo.put("N_passengers", String.valueOf(buttonPanel.getPassengerCount()));
            eventInfo.put("city_id", String.valueOf(getCityId2()));
            eventInfo.put("is_generated_by_deeplink", String.valueOf(proposalDeeplink != null));
            if (proposalDeeplink != null) {
                eventInfo.put("referrer", proposalDeeplink.getReferrer());
                eventInfo.put("quote_price_in_cents", String.valueOf(proposalDeeplink.getQuotePriceInCents()));
                eventInfo.put("quote_eta_in_minutes", String.valueOf(proposalDeeplink.getQuoteEtaInMinutes()));
            }

            if (rideSupplier != null) {
                eventInfo.put("ride_supplier", rideSupplier.toString());
            }

            ServiceArea originArea = findServiceArea(pickupLatLng);
            ServiceArea destinationArea = findServiceArea(dropoffLatLng);
            // Priority order: manual-whitelist origin, then manual-whitelist destination, then a
            // dropoff for which PolyUtil.containsLocation returns true against the origin area's points. Anything
            // else counts as "Other".
            if(originArea != null && originArea.isManualWhitelistSelection()) {
                otherReason = "From airport";
            } else if (destinationArea != null && destinationArea.isManualWhitelistSelection()) {
                otherReason = "To airport";
            } else if (originArea != null && PolyUtil.containsLocation(dropoffLatLng, originArea.getGoogleTypLatLngList(), false)) {
                otherReason = "In city";
            } else {
                otherReason = "Other";
            }

            if (otherReason != null) {
                eventInfo.put("Request_type", otherReason);
            } else {
                eventInfo.put("Request_type", "N/A");
            }

            // fill favorite labels for event
            eventInfo.put("origin_favorite_label", placeholderText);
            eventInfo.put("destination_favorite_label", defaultPickupLabel);

            // fill ride credit field
            AccountResponse accountResponse = ViaRiderApplication.getInstance().getSharedState().getAccountResponse();
            // Credit is reported only when an account response is already cached in the shared
            // state.
            if (accountResponse != null) {
                eventInfo.put("credit_remaining", String.valueOf(accountResponse.getRiderAccount().getAccountBalance().getBalanceRideCredit()));
            }

            if ("BookRide".equals(property)) {
                String duration = DurationTracker.getInstance().getFormattedDuration("BookRide");
                if (duration != null) {
                    eventInfo.put("time to book a ride", duration);
                }
                // String.valueOf on a null Long gives the text "null", so the event still carries
                // the key.
                eventInfo.put("proposal_id", String.valueOf(proposalId));
                if (proposalState2 != null) {
                    // Only IMMEDIATE and PENDING map to a proposal_type. Any other status leaves
                    // the key out.
                    if (proposalState2 == ScheduleStatus.IMMEDIATE) {
                        eventInfo.put("proposal_type", "immediate");
                    } else if (proposalState2 == ScheduleStatus.PENDING) {
                        eventInfo.put("proposal_type", "pending");
                    }
                }
                LOG.debug2("BOOK_EVENT, id = " + proposalId + "; type = " + proposalState2
                        + "; time = " + DurationTracker.getInstance().getDurationSeconds("BookRide"));
            }

            // This log runs before infoMap is merged, so it omits the caller's extra keys.
            LOG.debug2("CHECK_MPARTICLE, property = " + property + "; eventInfo = " + eventInfo);
            if (infoMap != null && !infoMap.isEmpty()) {
                // Caller entries are merged last and replace any built-in value with the same key.
                eventInfo.putAll(infoMap);
            }
            AnalyticsEvents.logEvent4(property, MParticle.EventType.Transaction, eventInfo);
        }
    }

    /**
     * Shown only when there is more than one pin, the current area uses manual whitelist
     * selection, and the suggestion state has a non-empty label.
     */
    protected void showManualSelectionWelcomeDialog() {
        LOG.debug2("BOOK_FLOW, check ManualSelectionWelcomeDialog: mOrigin = " + currentLatLng);
        if (currentLatLng != null && locationList != null && locationList.size() > 1) {
            ServiceArea serviceArea = findServiceArea(currentLatLng);
            if (serviceArea != null && serviceArea.isManualWhitelistSelection() && dropoffSuggestionState != null && !TextUtils.isEmpty(dropoffSuggestionState.getLabel())) {
                // Dismissing the previous dialog first keeps a single welcome dialog on screen.
                if (manualSelectionWelcomeDialog != null && manualSelectionWelcomeDialog.isShowing()) {
                    manualSelectionWelcomeDialog.dismiss();
                }

                manualSelectionWelcomeDialog = ManualSelectionWelcomeDialog.create(this, dropoffSuggestionState);
                if (!isFinishing()) {
                    LOG.debug2("BOOK_FLOW, show ManualSelectionWelcomeDialog");
                    manualSelectionWelcomeDialog.show();
                }
            }
        }
    }

    /**
     * Several pins open a chooser dialog. Exactly one pin is applied directly with no dialog. No
     * pins, no zone, or a finishing activity re-enables the views and hides progress.
     */
    protected void startLocationSelection(StopType stopType, List<MapPin> locations) {
        boolean isProceedButtonClick = true;
        LatLng centralMapLocation = getMapController().getCameraTarget();

        // Centres on the pickup marker when one exists, otherwise on the camera target.
        LatLng centralLatLng = getMapController() != null && getMapController().getPickupMarker() != null ?
                getMapController().getPickupMarker().getPosition() : centralMapLocation;
        ServiceArea selectedZone = findServiceArea(centralLatLng);
        LOG.debug2("1CLICK_STEP2, Try to set " + stopType.name() + ", openManualSelectionDialog");
        // A zone is required because the set* helpers build their address text from its label.
        if (!isFinishing() && locations != null && !locations.isEmpty() && selectedZone != null) {
            if (locations.size() > 1) {
                rideStateStore = ManualSelectionListDialog.create(MapActivity.this, locations, stopType, selectedZone, new ManualSelectionListDialog.ManualSelectionListener() {
                    @Override
                    public void onOptionChosen(MapPin option, StopType stopType) {
                        if (option != null && option.getLatlng() != null) {
                            switch (stopType) {
                                case PICKUP:
                                    setPickupLocation(option, selectedZone);
                                    break;
                                case DROPOFF:
                                    setDropoffLocation(option, selectedZone);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {
                        enableViewsAfterPickupDropoffSet();
                        switch (stopType) {
                            case PICKUP:
                                resetPickupIfNotBoarded();
                                break;
                            case DROPOFF:
                                resetDropoffIfNotBoarded();
                                break;
                        }
                    }
                });

                // An outside touch dismisses the chooser and takes the onDismissed path.
                rideStateStore.setCanceledOnTouchOutside(true);
                if (!isFinishing()) {
                    rideStateStore.show();
                }
                // Views stay disabled here. The chooser or the set* helpers take over re-enabling
                // them.
                isProceedButtonClick = false;
            } else if (locations.size() == 1) {
                MapPin mapPin = locations.get(0);
                if (mapPin != null && mapPin.getLatlng() != null) {
                    if (stopType.equals(StopType.PICKUP)) {
                        setPickupLocation(mapPin, selectedZone);
                    } else {
                        setDropoffLocation(mapPin, selectedZone);
                    }
                }
                isProceedButtonClick = false;
            } else {
                LOG.debug2("BOOK_FLOW, Enable top view clicks 22");
            }
        } else {
            LOG.debug2("BOOK_FLOW, Enable top view clicks 16");
        }
        if (isProceedButtonClick) {
            enableViewsAfterPickupDropoffSet();
            hideProgressLayout2();
        }
    }

    /**
     * The address reads "zone label, pin label", e.g. zone "Airport" with pin "Gate 3" gives
     * "Airport, Gate 3". currentLatLng follows the new pickup only after finishSetPickUp runs.
     */
    private void setPickupLocation(MapPin option, ServiceArea selectedZone) {
        pickupLatLng = new LatLng(option.getLatlng().getLat(), option.getLatlng().getLng());
        getPickupDropoffController().setPickupAddress2(selectedZone.getLabel() + ", " + option.getLabel());
        LOG.debug2("1CLICK_STEP2, Try to set pickup, selectedManualSelectionDialog");
        isPickupSet = true;
        finishSetPickUp(true);
        currentLatLng = pickupLatLng;
    }

    /**
     * destinationId takes the zone label, not the pin label. finishSetDropOff gets an empty
     * Address2.
     */
    private void setDropoffLocation(MapPin option, ServiceArea serviceArea) {
        dropoffLatLng = new LatLng(option.getLatlng().getLat(), option.getLatlng().getLng());
        destinationId = serviceArea.getLabel();
        destinationAddress = serviceArea.getLabel() + ", " + option.getLabel();
        LOG.debug2("GEOCODER_CHECK, mDestinationAddress = " + destinationAddress);
        getPickupDropoffController().setDropoffAddress2(destinationAddress);
        dropoffEnabled = true;
        finishSetDropOff(true, new Address2());
    }

    public void resetRideUi() {
        getBottomButtons().clearOriginAddress();
        getBottomButtons().clearDestinationAddress();
        proposalState.cancelExpiryTimer();
    }

    /**
     * Once the heartbeat reports ACCEPTED or BOARDED, the pickup is left untouched.
     */
    private void resetPickupIfNotBoarded() {
        if (!RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus2())
                && !RideStatus.BOARDED.equals(HeartBeatManager.getInstance().getRideStatus2())) {
            resetPickup();
        }
    }

    public void resetPickup() {
        resetPickupState(false, true);
    }

    /**
     * When isResetAlternativeOption is true, the preschedule text and bottom buttons are kept.
     * withCameraUpdate controls only the zoom-17 camera move.
     */
    public void resetPickupState(boolean isResetAlternativeOption, boolean withCameraUpdate) {
        isPickupSet = false;
        dropoffEnabled = false;
        getMapController().clearRideState();
        resetRideState();
        stopLocationUpdates();
        setTopViewVisible(true);
        getBottomButtons().setVisible(true);
        getBottomButtons().setMode(BottomButtonsPresenter.Mode.PICKUP);
        rideStatusPoller.setRideStatusVisible(getRideFlowState(), true, false);

        LOG.debug2("BOOK_FLOW, PICKUP_SET");
        LOG.debug2("PADDING, reset map padding in pickup");
        updateMapPaddings(0);

        updateInfoWindowTouch();
        clearVanMarkers();

        // metrics
        EventPickup.setFlowStartTime(System.currentTimeMillis());
        EventPickup.setDropoffSelection("map pin");

        defaultPickupLabel = "N/A";

        initialHeight = Integer.MIN_VALUE;
        LOG.debug2("BOOK_FLOW, cancel timer 2");
        proposalState.cancelExpiryTimer();
        rideState = RideState.NONE;
        hideAllLayoutsAndReset();
        if (getMapController() != null && getMapController().getDestinationMarker() != null) {
            getMapController().getDestinationMarker().getPosition();
        }
        getMapController().resetMarkers();
        setLocationMode(LocationMode.PICKUP);
        refreshMapFocus();
        getMapController().setAddressType(AddressType.PICKUP);
        getMapController().clearMarkers();
        getPickupDropoffController().clearAddresses();
        getBottomButtons().setMode(BottomButtonsPresenter.Mode.PICKUP);
        getBottomButtons().setEnabled(true);
        getPickupDropoffController().setAddressType(AddressType.PICKUP);
        getPickupDropoffController().setPickupTitle(R.string.set_pickup_location_title);
        getPickupDropoffController().setDescribeDropoffVisibility2(View.GONE);
        getPickupDropoffController().setDropoffAddress2("");
        autoCenterEnabled = false;
        LOG.debug2("1CLICK_STEP2, Hide dropoff suggestions list: Reset pickup");
        dropoffSuggestions.hideSuggestions();
        buttonPanel.setDropoffVisibility(View.GONE);
        buttonPanel.setDropoffInfoBubbleVisibility2(View.GONE);
        buttonPanel.setPickupVisibility(View.VISIBLE);
        buttonPanel.setPassengersBubbleVisibility2(View.VISIBLE);
        getPickupDropoffController().setPickupState(PickupDropoffPresenter.PickupState.PICKUP_NOT_SET);
        placeholderText = "N/A";
        updateMapPaddings(0);

        // The camera moves to the old pickup before pickupLatLng is cleared, so this order must be
        // kept.
        if (pickupLatLng != null) {
            if (withCameraUpdate) {
                updateAddressAt(pickupLatLng, true, 17);
            }
            pickupLatLng = null;
        } else {
            clearPickupLocation();
            if (withCameraUpdate) {
                setPickupZoom(true, 17);
            }
        }
        if (!isResetAlternativeOption) {
            getPickupDropoffController().resetPrescheduleText();
            if (getBottomButtons() != null) {
                getBottomButtons().reset();
                getBottomButtons().setText(getString(ProposalButton.ButtonType.VIA_PROPOSAL.getResId()));
            }
        }
        LOG.debug2("BOOK_FLOW, Enable top view clicks 24");
        enableViewsAfterPickupDropoffSet();
        proposalDeeplink = null;
    }

    private void resetDropoffIfNotBoarded() {
        if (!RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus2())
                && !RideStatus.BOARDED.equals(HeartBeatManager.getInstance().getRideStatus2())) {
            resetDropoff();
        }
    }

    protected void resetDropoff() {
        resetDropoffState(true);
    }

    /**
     * Clears the dropoff and returns the flow to dropoff selection. dropoffLatLng is always null
     * afterwards.
     */
    protected void resetDropoffState(boolean recalculatePrice) {
        if (getMapController() != null) {
            getMapController().clearDropoffMarker();
            getMapController().clearVanMarkers2();
            getMapController().clearRideState2();
            getMapController().clearDropoffPoint();
            getMapController().clearDropoffPoint2();
        }
        dropoffEnabled = false;
        enableMyLocation(true);
        updateInfoWindowTouch();
        LOG.debug2("PADDING, reset map padding in dropoff");
        dropoffExpiring = false;
        updateMapPaddings(0);
        resetRideState();
        bottomButtons.clearSelection();
        LOG.debug2("BOOK_FLOW, resetDropOff, prev button type = " + getBottomButtons().getMode());
        LOG.debug2("BOOK_FLOW, cancel timer 3");
        proposalState.cancelExpiryTimer();
        LOG.debug2("1CLICK_STEP2, Show dropoff suggestions, reset dropoff");
        dropoffSuggestions.updateSuggestions(getMapController().getDropoffSuggestionsList(), dropoffSuggestionState, getMapController().getSelectedMarker());
        rideState = RideState.NONE;
        hideAllLayoutsAndReset();
        getBottomButtons().setMode(BottomButtonsPresenter.Mode.DROPOFF);
        rideStatusPoller.setRideStatusVisible(getRideFlowState(), true, false);

        if (currentLatLng != null) {
            getMapController().updateCameraTo(currentLatLng);
        }
        setLocationMode(LocationMode.DROPOFF);
        getPickupDropoffController().setAddressType(AddressType.DROPOFF);
        // The old dropoff is reverse-geocoded before dropoffLatLng is cleared further down.
        if (dropoffLatLng != null) {
            LOG.debug2("resetDropOff() latLng: " + dropoffLatLng.latitude + "," + dropoffLatLng.longitude);
            lookupAddress2(dropoffLatLng.latitude, dropoffLatLng.longitude, getAddress());
        }
        clearVanMarkers();
        getPickupDropoffController().clearAddresses();
        getPickupDropoffController().setDescribeDropoffVisibility2(View.VISIBLE);
        getPickupDropoffController().updatePickupIcon(true);

        LOG.debug2("1CLICK_STEP2, Show dropoff suggestions, reset dropoff");
        dropoffSuggestions.updateSuggestions(getMapController().getDropoffSuggestionsList(), dropoffSuggestionState, getMapController().getSelectedMarker());

        if (pickupLatLng != null) {
            // A cached pickup address is used when present. Otherwise the pickup is geocoded and
            // the result is applied asynchronously.
            if (!TextUtils.isEmpty(pickupAddress)) {
                getPickupDropoffController().setPickupAddress2(pickupAddress);
            } else {
                getPickupDropoffController().updatePickupAddress2(pickupLatLng, address -> {
                    LOG.debug2("GEOCODER_CHECK, resetDropOff, updateAddress: PU = " + address.getAddressText());
                    applyAddressToDropoff(address);
                }, isManualWhitelistZone(getPickupZone()));
            }
        }
        applyRideSupplier(RideSupplier.VIA);
        getMapController().setAddressType(AddressType.DROPOFF);
        getMapController().clearMarkers();
        getPickupDropoffController().setPickupState(PickupDropoffPresenter.PickupState.PICKUP_SET);

        // Only with recalculatePrice true and an existing dropoff is the marker put back at the
        // old point, in the DROPOFF_NOT_SET state.
        if (dropoffLatLng != null && recalculatePrice) {
            LOG.error2("1CLICK_STEP2, state = resetDropoff");
            LOG.debug2("DROPOFF BLOCKED set dropoff state to false in resetDropOff");
            LOG.debug2("BOOK_FLOW, disableGestures 1");
            getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_NOT_SET);
            getMapController().resetMapView();
            getMapController().setDropoffMarker(dropoffLatLng);
        }
        dropoffLatLng = null;
        proposalDeeplink = null;
    }

    /**
     * Besides removing van markers, this returns the focus button to LOCATION mode and removes the
     * walking and route polylines.
     */
    private void clearVanMarkers() {
        LOG.debug2("removeVanMarkers()");
        if (getMapController() != null) {
            getMapController().clearVanMarkersAll();
        }
        locationListener.setTag(MapFocusMode.LOCATION);
        locationListener.setImageResource(R.drawable.bg_focus_map_btn);
        firstWalkingUpdate = false;
        removeWalkingRoute();
        removeRoutePolyline();
        if (getMapController() != null) {
            getMapController().clearRideState2();
        }
    }

    /**
     * Returns null for a null latLng, despite the annotation.
     */
    protected PlaceSearchResult createLocationInfo(@NonNull LatLng latLng, String settingsName, boolean canBeEditedByDialog) {
        if (latLng != null) {
            return new PlaceSearchResult(new GeoPoint(latLng.latitude, latLng.longitude), null, settingsName, canBeEditedByDialog);
        } else {
            return null;
        }
    }

    // RidingHeartbeat
    private void setRidingHeartbeatEnabled(boolean enabled) {
        LOG.debug2("mIsEnabledRidingHeartbeat = " + bookFlowActive);
        if (!bookFlowActive && enabled) {
            stopHeartBeat(false);
        }
        bookFlowActive = enabled;

        if (heartbeatStarted) {
            // skip already started heartbeat
            return;
        }
        LOG.debug2("startHeartBeat()");
        // The first tick runs synchronously on the calling thread.
        heartbeatRunnable.run();
        heartbeatStarted = true;
    }

    private void stopHeartBeat(boolean withImportantHeartbeat) {
        LOG.debug2("stopHeartBeatFinally()");
        heartbeatStarted = false;
        // A null token removes every pending callback and message on handler2.
        handler2.removeCallbacksAndMessages(null);
        if (withImportantHeartbeat) {
            // Posted after the removal above, so the single important heartbeat survives the stop
            // and runs on the next loop pass.
            handler2.postDelayed(singleHeartbeatRunnable, 0);
        }
    }

    /**
     * Skipped while an address search is in progress.
     */
    final void sendHeartBeat() {
        if (isAddressSearching) {
            return;
        }
        prepareHeartbeat();
        requestAccountSession(new ValueListener<AccountSession>() {
            @Override
            public void onValue(AccountSession session) {
                HeartBeatManager.getInstance().sendHeartBeat(
                        MapActivity.this,
                        session,
                        importantHeartbeatSent,
                        getCityId2(),
                        ViaRiderApplication.getInstance().hasLastKnownLocation() ? lastLocation : null,
                        proposalId,
                        false,
                        new GetAccountFailure(MapActivity.class, "sendHeartBeat"),
                        new RideResponseListener2(),
                        new HeartBeatErrorListener()
                );
                // The important flag goes out with exactly one request and is cleared once that
                // request is sent.
                importantHeartbeatSent = false;
            }
        });

    }

    private void changeHeartBeatDelay2(int delaySeconds, String changeReason) {
        LOG.debug2("changeHeartBeatDelay() newHeartbeatDelay=" + delaySeconds + " changeReason=" + changeReason);
        // The heartbeat restarts only when the delay actually changes. The same value is a no-op.
        if (heartbeatIntervalMs != delaySeconds) {
            heartbeatIntervalMs = delaySeconds;
            restartHeartbeat();
        }
    }

}
