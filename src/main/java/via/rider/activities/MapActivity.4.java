package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.leanplum.Leanplum;
import com.mparticle.MParticle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import via.rider.ViaRiderApplication;
import via.rider.components.DrawerToggle;
import via.rider.components.MapWrapperLayout;
import via.rider.components.RideInfoPopup;
import via.rider.dialogs.RateRideDialog;
import via.rider.eventbus.event.BookingStatus;
import via.rider.eventbus.event.EventOscar;
import via.rider.eventbus.event.ExpandMode;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.RetryPolicy;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.dto.RideFeedback;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.SelectableOption;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.request.AddRideFeedbackRequest;
import via.rider.frontend.request.GetPoiList;
import via.rider.frontend.request2.PoiTypesBody;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.FeedbackAndTippingParams;
import via.rider.frontend.response.FeedbackResponse;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.FlagListener;
import via.rider.listeners.FormListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ToggleListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.GetAccountFailure;
import via.rider.model.MapState;
import via.rider.model.RideFeedbackParcel;
import via.rider.model.RideState;
import via.rider.model.StopPoint;
import via.rider.model.TrackedTiming;
import via.rider.presenter.BookingPhaseController;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.PassengerCountPresenter;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.RideStatusPoller;
import via.rider.map.RideRouteOverlay;
import via.rider.repository.LastFeedbackRepository;
import via.rider.repository.PoiRepository;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.repository.RideFeedbackRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.repository.SearchedAddressRepository;
import via.rider.repository.UserHelpInfoRepository;
import via.rider.share.AppPreferences;
import via.rider.share.HeartBeatManager;
import via.rider.share.RideSession;
import via.rider.share.FrameworkConfig;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeoUtils;
import via.rider.util.KeyboardUtils;
import via.rider.util.NetworkUtils;
import via.rider.util.OptionalResult;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends BaseMapActivity implements LocationChangeListener, ItemSelectedListener,
        ScrollListener, MapHostFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);
    protected UserHelpInfoRepository userHelpInfoRepository;
    protected RideProposalRepository rideProposalRepository;
    protected List<View> views;
    protected String statusMessage;
    protected ServiceArea dropoffSuggestionState;
    protected DrawerToggle drawerToggle;
    protected RideStatusPoller rideStatusPoller;
    protected DropoffSuggestionsPresenter dropoffSuggestions;
    protected ProposalPresenter proposalState;
    protected PassengerCountPresenter buttonPanel;
    protected View overlayView;
    protected TextView infoText;
    protected Integer cityId;
    protected String addressText;
    protected RideInfoPopup ridePopup;
    protected PricingBreakdownRepository pricingBreakdownRepository;
    private LastFeedbackRepository lastFeedbackRepository;
    private BookingPhaseController locationListener;
    private RideRouteOverlay infoWindowRectUpdater;
    private RateRideDialog loadingDialog;
    private RideFeedbackRepository rideFeedbackRepository;
    protected boolean isRideRequested = false;
    protected boolean isPickupSet2 = false;
    protected boolean isReady = false;
    private boolean heartbeatSent = false;
    private String placeholderText = "N/A";
    protected StopType addressSource = null;
    private boolean dropoffPending = false;
    protected boolean awaitingPriceConfirmation = false;
    protected boolean proposalShown = false;
    /**
     * 30000 ms is 30 seconds.
     */
    protected int refreshIntervalMillis = 30000;
    protected boolean isAcceptedRideIssueShown = false;
    protected boolean isReviewDismissed = false;
    protected boolean gesturesBlocked = false;
    private boolean isCancelPending = false;
    protected MapState mapState = new MapState();
    protected int retryCount = 0;
    protected boolean isBackNavigationLocked = false;
    protected boolean isFlowActive = false;
    protected boolean isSearchingForDriver = false;
    private boolean isReconnecting = false;
    /**
     * In autocomplete zoom mode a tap on the info window steps the passenger count: an unconsumed
     * touch adds one, a consumed touch removes one. The map focus is then refreshed.
     */
    private MapWrapperLayout.InfoWindowTouchListener infoWindowTouchListener = consumed -> {
        if (isAutocompleteZoomActive()) {
            fareInfoShown = true;
            navigateStep(!consumed);
            refreshMapFocus();
        }
    };

    protected interface PopupListener {
        void onConfirm();

        void onDismiss();
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {

        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideLoading();
            getStateManager().onEnjoyTheRideError(error);
            try {
                // The rethrow exists only to reach the catch clause. Every APIError is logged and
                // then shown with no click handler.
                throw error;
            } catch (APIError e) {
                LOG.error("OnGetEnjoyTheRideScreenStringsError APIError: " + e.getClass().toString() + ": " + e.getMessage());
                showApiError(e, (DialogInterface.OnClickListener) null);
            }
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {
            getStateManager().onCancelRideError(error);
            // Loading is hidden and the error is reported only while a destination marker exists.
            // The passenger count is reset to 1 in every case.
            if (getMapController().getDestinationMarker() != null) {

                hideLoading();

                // The error is rethrown so the catch clauses can branch on its runtime type.
                // AuthError is caught before the general APIError clause, so an auth failure ends
                // the ride session instead of showing an error dialog.
                try {
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                } catch (APIError e) {
                    LOG.debug("Cancel ride error");
                    showApiError(e, (DialogInterface.OnClickListener) null);
                }
            }
            buttonPanel.resetPassengerCount(1);
        }
    }

    protected class CancelRideResponseListener implements ResponseListener<CancellationFeedback> {

        @Override
        public void onResponse(CancellationFeedback cancellationFeedback) {
            handleCancelRideResponse(cancellationFeedback);
        }

        public void handleCancelRideResponse(CancellationFeedback cancellationFeedback) {

            // The cancellation is handled locally before the state manager is told about the
            // response.
            onRideCanceled();

            getStateManager().onCancelRideResponse(cancellationFeedback);
            // Repositories, the drawer indicator, the heartbeat and the ride source are reset only
            // when a destination marker exists. The passenger count reset below always runs.
            if (getMapController().getDestinationMarker() != null) {
                hideLoading();
                LOG.debug("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                restoreDrawerIndicator();

                LOG.debug("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            }
            buttonPanel.resetPassengerCount(1);
        }
    }

    private class FeedbackDetailsResponseListener implements ResponseListener<FeedbackResponse> {

        @Override
        public void onResponse(FeedbackResponse response) {
            handleFeedbackDetails(response);
        }

        public void handleFeedbackDetails(FeedbackResponse response) {
            if (!isFinishing()) {
                if (feedbackDialog != null) {
                    if (feedbackDialog.isShowing()) {
                        feedbackDialog.dismiss();
                    }
                }
            }

            // With no feedback text the ride proposal is fetched at once. Otherwise it is fetched
            // only after the user confirms the message dialog.
            if (response.getFeedbackText() == null || TextUtils.isEmpty(response.getFeedbackText())) {
                fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::else"));
            } else {
                AlertDialogs.showMessageDialog(MapActivity.this, response.getFeedbackText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchRideProposal(new GetAccountFailure(getClass(), "OnRideFeedbackDetailsResponse::showAlertDialog"));
                    }
                });
            }
        }
    }

    private class RideResponseListener2 implements ResponseListener<RideStateMessage> {

        @Override
        public void onResponse(RideStateMessage rideStateMessage) {
            handleProposalResponse(rideStateMessage);
        }

        public void handleProposalResponse(RideStateMessage rideStateMessage) {
            updateRideState(rideStateMessage);
            // Polling continues with proposalResponseListener after the new state has been
            // applied.
            pollRideState(rideStateMessage, proposalResponseListener);
        }
    }

    public interface ActionCallback {
        void onComplete();
    }

    protected void showRideFeedback(final FeedbackAndTippingParams rateParams, final RideFeedbackParcel passenger) {
        // At most one rating dialog at a time, and none while the activity is finishing.
        if ((loadingDialog != null && loadingDialog.isShowing()) || isFinishing()) {
            return;
        }

        // The ride id is recorded before the dialog is built, so it is set even when show() is
        // skipped below.
        lastFeedbackRepository.setLastRideId(passenger.getRideId());
        loadingDialog = new RateRideDialog(this, rateParams, new FormListener() {
            @Override
            public void onFormSubmitted(@Nullable Integer rating, @Nullable String feedback,
                                        @Nullable List<SelectableOption> answers, @Nullable Integer tipIndex,
                                        @Nullable Integer surgeFactor, @Nullable String tipValue,
                                        @Nullable String surgeId, @NonNull String creditCardToken) {
                LOG.debug("onRateSubmit");

                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("Ride_id", String.valueOf(passenger.getRideId()));
                eventData.put("review_skipped", "no");
                eventData.put("review_rating", String.valueOf(rating));
                AnalyticsEvents.logEvent("RideReview", MParticle.EventType.Other, eventData);

                // A tip is submitted only when a tip index or a surge factor was chosen.
                if (tipIndex != null || surgeFactor != null) {
                    submitTip(tipIndex, surgeFactor, surgeId, creditCardToken);
                }
                // cityId receives the submitted rating, or 0 when no rating was given.
                MapActivity.this.cityId = rating == null ? 0 : rating;
                KeyboardUtils.hideKeyboard(MapActivity.this);
                AnalyticsEvents.login("Review rating");

                hideLoading();

                // The feedback request is sent only once credentials are available. Null or empty
                // answers produce an empty id list.
                requireCredentials(new ValueListener<AccountSession>() {
                    @Override
                    public void onValue(AccountSession session) {
                        List<Integer> checkedAnswers = new ArrayList<>();
                        if (answers != null && !answers.isEmpty()) {
                            for (SelectableOption answer : answers) {
                                checkedAnswers.add(answer.getId());
                            }
                        }

                        // Only the ride id, rating, text and answer ids are filled in. The other
                        // RideFeedback fields stay null.
                        AddRideFeedbackRequest request = new AddRideFeedbackRequest(session, getCityId2(),
                                new RideFeedback(passenger.getRideId(), null, null, null,
                                        rating, null, feedback, checkedAnswers),
                                getRegionInfoProvider(),
                                new FeedbackSentListener(passenger.getRideId()), new RideErrorListener());
                        request.send();
                    }
                });

                HashMap<String, String> eventData1 = new HashMap<>();
                eventData1.put("Ride_id", String.valueOf(passenger.getRideId()));
                eventData1.put("ride_rating", String.valueOf(rating));
                // Zero labels are reported when answers is null.
                eventData1.put("num_of_labels_chosen", String.valueOf(answers != null ? answers.size() : 0));
                eventData1.put("written_review", TextUtils.isEmpty(feedback) ? "False" : "True");
                if (tipValue != null) {
                    eventData1.put("selected_tip_value", tipValue);
                }
                // tip_added reflects whether a surge id came back, not whether tipValue was set.
                eventData1.put("tip_added", TextUtils.isEmpty(surgeId) ? "False" : "True");
                AnalyticsEvents.logEvent("ride_review_submitted", MParticle.EventType.Other, eventData1);
                // rideRepository can be null here, so the ride is dropped only when the repository
                // exists.
                if (rideRepository != null) {
                    rideRepository.dropIfExist(passenger.getRideId());
                }
            }

            @Override
            public void onCancel() {
                LOG.debug("onRateDismissed");
                // A skipped review still marks the ride's feedback as sent.
                rideFeedbackRepository.setFeedbackSent(passenger.getRideId());

                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("Ride_id", String.valueOf(passenger.getRideId()));
                eventData.put("review_skipped", "yes");
                eventData.put("review_rating", "-1");
                AnalyticsEvents.logEvent("RideReview", MParticle.EventType.Other, eventData);

                isReviewDismissed = true;

                // The help-info deadline is set to -1 only when credentials are present and a
                // record exists for that account id.
                OptionalResult<AccountSession> sessionOptional = credentialsRepository.getCredentials();
                if (sessionOptional.isPresent()) {
                    long id = sessionOptional.get().getId();
                    TrackedTiming t = userHelpInfoRepository.getUserHelpInfoById(id);
                    if (t != null) {
                        t.setDeadlineMillis(-1L);
                        userHelpInfoRepository.updateUserHelpInfo(id, t);
                    }
                }
                onReviewFinished();
                if (rideRepository != null) {
                    rideRepository.dropIfExist(passenger.getRideId());
                }

                AnalyticsEvents.logEvent("ride_review_x_button_click", "Ride_id", String.valueOf(passenger.getRideId()),
                        MParticle.EventType.Other);
            }
        });
        // Not cancelable, so the dialog closes only through submit or the onCancel path above.
        loadingDialog.setCancelable(false);
        loadingDialog.setRideId(passenger.getRideId());
        // isFinishing is checked again, because the activity may start finishing while the dialog
        // is built.
        if (!isFinishing()) {
            loadingDialog.show();
            AnalyticsEvents.logEvent("ride_review_impression", "Ride_id", String.valueOf(passenger.getRideId()),
                    MParticle.EventType.Other);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        // The overlay is created after the base map setup and is then handed to the map controller
        // with the booking controller and the button state.
        infoWindowRectUpdater = new RideRouteOverlay(this, googleMap);
        if (getMapController() != null) {
            getMapController().setBookingPhaseController(locationListener);
            getMapController().setButtonState(getBottomButtons());
            getMapController().addLocationChangeListener((LocationChangeListener) this);
            getMapController().setRouteOverlay(infoWindowRectUpdater);
        }

        // Deferred until the route controller is ready. The walking route is shown only when the
        // heartbeat reports an ACCEPTED ride.
        getMapRouteController().runWhenReady(() -> {
            if (HeartBeatManager.getInstance().getRideStatus2() != null) {
                switch (HeartBeatManager.getInstance().getRideStatus2()) {
                    case ACCEPTED:
                        onShowWalkingRoute(new EventOscar());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onCancelPending() {
        // This only sets the flag. No code here ever sets it back to false.
        if (isCancelPending) {
            return;
        }
        isCancelPending = true;
    }

    @Override
    protected void onLocationUpdated() {
        super.onLocationUpdated();
        // After every location update the camera follows the state held by the bottom buttons.
        getMapController().setCameraPosition(getBottomButtons().getCameraState());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.debug("LocaleChange: onConfigurationChanged");
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.debug("onStart()");
        // isRideRequested is true only between onStart and onStop.
        isRideRequested = true;

        boolean isDuringRide = isDuringRide2();
        // Riding-mode heartbeat follows whether a ride is in progress, and an important heartbeat
        // is sent right away with the same value.
        setRidingHeartbeatEnabled(isDuringRide);

        sendImportantHeartbeat(isDuringRide);
        LOG.debug("onStart sending important hearbeat");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("CHECK_LOGOUT, resume");

        LOG.debug(String.format("onResume()"));
        // isPickupSet2 is true only between onResume and onPause.
        isPickupSet2 = true;

        // In offline mode the screen is kept on while the activity is resumed. onPause clears the
        // flag again.
        if (AppPreferences.getInstance(this).isOfflineModeEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ViaRiderApplication.getInstance().connectApiClient2();

        if (getMapController() != null) {
            getMapController().refresh();
        }

        if (getPickupDropoffController().isPickupEditing() && getMapController() != null) {
            LOG.debug("1CLICK_STEP2, Check need to show dropoff suggestions");
            // Dropoff suggestions are restored only while pickup is being edited and the map
            // controller exists.
            dropoffSuggestions.resumeSuggestions(getMapController().getSuggestions(), dropoffSuggestionState, getMapController().getRouteMarker());
        }

        // A resume while reconnecting logs the user out.
        if (isReconnecting) {
            logout();
        }

        // An active flow that is no longer searching for a driver means the proposal expired.
        if (isFlowActive && !isSearchingForDriver) {
            showProposalExpiredDialog();
        }

        showProfilePaymentView(false);

        if (FrameworkConfig.isLeanplumEnabled()) {
            Leanplum.forceContentUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPickupSet2 = false;

        if (AppPreferences.getInstance(this).isOfflineModeEnabled()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStop() {
        LOG.debug("onStop()");
        isRideRequested = false;
        // The heartbeat is stopped before the base onStop runs.
        stopHeartBeat(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LOG.debug("cancel timer");

        // Searched addresses are cleared before the base teardown. The controllers are released
        // after it.
        new SearchedAddressRepository().clear();

        super.onDestroy();
        LOG.debug("BOOK_FLOW, cancel timer 6");

        if (getStateManager() != null) {
            getStateManager().release();
        }

        if (rideStatusPoller != null) {
            rideStatusPoller.stop();
        }

        if (getMapController() != null) {
            getMapController().clear();
        }

        if (proposalState != null) {
            proposalState.cancelExpiryTimer();
        }

        // The ride-ended flag is reset, so a later screen starts without it set.
        RideSession.getInstance().setRideEnded(false);
    }

    @Override
    protected void loadMapFragment() {
        super.loadMapFragment();
        if (googleMap != null) {
            getMapController().setMap(googleMap);
            // The three checks are independent, so a single click can trigger all three refreshes.
            googleMap.setOnMapClickListener(latLng -> {
                if (gesturesBlocked) {
                    refreshRideMarkers();
                }
                if (isAcceptedRideIssueShown) {
                    refreshMapIfReady();
                }
                if (isAutocompleteZoomActive()) {
                    refreshFromRideStatus();
                }
            });
            updateInfoWindowTouch();
            googleMap.setOnInfoWindowCloseListener(marker -> {
                LOG.debug("InfoWindow: onClose");
                if (gesturesBlocked) {
                    if (getMapController().getDestinationMarker() != null && marker.getId().equals(getMapController().getDestinationMarker().getId())) {
                        // Markers are refreshed 20 ms later, and only when gestures are blocked
                        // and the closed window belongs to the destination marker.
                        UiHelper.runOnMainThreadDelayed(this::refreshRideMarkers, 20L);
                    }
                }
            });
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return getMarkerInfoView(marker);
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // getInfoWindow supplies the whole window. Returning null here makes Google
                    // Maps fall back to its default contents only when getInfoWindow also returned
                    // null.
                    return null;
                }
            });
        }
    }

    protected void updateInfoWindowTouch() {
        if (mapWrapperLayout == null || googleMap == null) {
            return;
        }
        // Click handling is cleared first. Touch handling is installed only in autocomplete zoom
        // mode and removed otherwise.
        mapWrapperLayout.setInfoWindowClickable(false);
        googleMap.setOnInfoWindowClickListener(null);
        if (isAutocompleteZoomActive()) {
            mapWrapperLayout.setInfoWindowTouchistener(infoWindowTouchListener);
        } else {
            mapWrapperLayout.setInfoWindowTouchistener(null);
        }
    }

    /**
     * The count moves by exactly one with no bounds check here. For example, 2 becomes 3 forward
     * and 1 backward.
     */
    public void navigateStep(boolean forward) {
        if (buttonPanel != null) {
            int count = buttonPanel.getPassengerCount();
            if (forward) {
                buttonPanel.updatePassengerCount(count + 1, true, false);
            } else {
                buttonPanel.updatePassengerCount(count - 1, true, false);
            }
        }
    }

    private void refreshMapFocus() {
        if (isAutocompleteZoomActive() && buttonPanel != null) {
            refreshFromRideStatus();
        }
    }

    @Override
    public void onCameraMove(@NonNull CameraPosition cameraPosition) {
        super.onCameraMove(cameraPosition);

        mapWrapperLayout.updateInfoWindowRect();

        if (infoWindowRectUpdater != null && mapWrapperLayout != null) {
            Rect infoWindowRect = mapWrapperLayout.getInfoWindowRect();
            Rect destMarkerRect = mapWrapperLayout.getMarkerRect(getMapController().getDestinationMarker());
            Rect suggMarkerRect = mapWrapperLayout.getMarkerRect(getMapController().getSuggestedMarker());
            Rect dropoffMarkerRect = mapWrapperLayout.getMarkerRect(getMapController().getDropoffMarker());
            // Rects are collected in the order info window, dropoff, destination, suggestion.
            // Missing markers are skipped, so the array may be empty.
            List<Rect> rectsToExclude = new ArrayList<>();
            if (infoWindowRect != null) {
                rectsToExclude.add(infoWindowRect);
            }
            if (dropoffMarkerRect != null) {
                rectsToExclude.add(dropoffMarkerRect);
            }
            if (destMarkerRect != null) {
                rectsToExclude.add(destMarkerRect);
            }
            if (suggMarkerRect != null) {
                rectsToExclude.add(suggMarkerRect);
            }
            infoWindowRectUpdater.setExcludedRects(rectsToExclude.toArray(new Rect[rectsToExclude.size()]));
        }

        // In autocomplete zoom mode an origin outside the service area shows suggested rides.
        // Inside the area the ride status is refreshed.
        if (isAutocompleteZoomActive()) {
            if (!isWithinServiceArea(getMapController().getOriginMarker().getPosition())) {
                showSuggestedRides();
            } else {
                refreshFromRideStatus();
            }
        }

        if (buttonPanel != null && getMapController() != null && cameraPosition != null && cameraPosition.target != null) {
            final LatLng target = cameraPosition.target;
            // In autocomplete zoom mode suppliers are looked up at the origin marker instead of
            // the camera target.
            final LatLng currentTarget = isAutocompleteZoomActive() ? getMapController().getOriginMarker().getPosition() : target;

            // Suppliers are queried for five ride types. The passenger bubble text is updated only
            // when the flag is on, and the dropoff info bubble is enabled to match the flag.
            getMapController().fetchSuppliers(currentTarget, new FlagListener() {
                @Override
                public void onFlagChanged(boolean on) {
                    if (on) {
                        passengersBubble.setText(buttonPanel.getPassengersCountText());
                        if (isAutocompleteZoomActive()) {
                            if (isWithinServiceArea(currentTarget)) {
                                refreshFromRideStatus();
                            } else {
                                showSuggestedRides();
                            }
                        }
                    } else {
                        if (isAutocompleteZoomActive() && !isWithinServiceArea(currentTarget)) {
                            showSuggestedRides();
                        }
                    }
                    buttonPanel.setDropoffInfoBubbleEnabled(on);
                }
            }, RideSupplier.SHARED_TAXI, RideSupplier.FLEX, RideSupplier.VIA,
                    RideSupplier.VIA_EXPRESS, RideSupplier.VIA_PRIVATE);
        }
    }

    @Override
    public void reattachMapController() {
        if (getMapController() != null) {
            getMapController().setBookingPhaseController(locationListener);
            getMapController().setButtonState(getBottomButtons());
        }
    }

    @Override
    public void onConnectionFailed2(ConnectionResult connectionResult) {
        super.onConnectionFailed2(connectionResult);
        stopLocationUpdates();
        LOG.debug("BOOK_FLOW, onApiClientConnectionFailed");
    }

    @Override
    public void onConnected2(Bundle connectionHint) {
        super.onConnected2(connectionHint);

        // While reconnecting, everything below is skipped, including the location update restart.
        if (isReconnecting) {
            return;
        }

        LOG.debug("CHECK_CURRENT_LOCATION, onApiClientConnected, mIsFirstEntryFlag = " + drawerEnabled);

        if (NetworkUtils.isNetworkConnected(MapActivity.this)) {
            // The destination marker's position is passed as a geo point when it exists, otherwise
            // null.
            requestLocationAccess(getMapController() != null && getMapController().getDestinationMarker() != null
            ? GeoUtils.toGeoPoint(getMapController().getDestinationMarker().getPosition()) : null, new ToggleListener() {
                @Override
                public void onToggle(boolean on) {
                    // drawerEnabled acts as a first-entry flag and is cleared on first use, which
                    // prepares the screen and fetches a proposal. Later toggles reset the
                    // heartbeat for every state except REQUESTED_RIDE.
                    if (drawerEnabled) {
                        drawerEnabled = false;
                        prepareActivity2(true);
                        fetchRideProposal(new GetAccountFailure(getClass(), "onApiClientConnected"));
                    } else if (rideState == RideState.ACCEPTED_RIDE) {
                        resetHeartbeat();
                    } else if (rideState != RideState.REQUESTED_RIDE) {
                        resetHeartbeat();
                    }

                    // The POI overlay is fetched on every toggle, whatever the state branch above
                    // did.
                    fetchPoiOverlay();
                }
            }, new GetAccountFailure(getClass(), "onApiClientConnected"));

        } else {
            // Without a network the screen is prepared, but no proposal or POI fetch happens.
            prepareActivity2(true);
        }

        // A pending heartbeat schedule restarts location updates once and clears the flag.
        if (isHeartbeatScheduled) {
            stopLocationUpdates();
            isHeartbeatScheduled = false;
            startLocationUpdates();
        }
    }

    private void fetchPoiOverlay() {
        PoiRepository poiRepository = new PoiRepository();
        // POIs are requested only behind the feature toggle, with up to 10 retries.
        if (featureToggleRepository.isShowPoiOverlay()) {
            new GetPoiList(new PoiTypesBody(getCredentials2(), getCityId2(), getRegionInfoProvider(), poiRepository.getAvailablePoiTypes()), response -> {
                LOG.info("getPoiRequest:poiResponse: " + response.toString());
                poiRepository.onGetPoiResponse(response);
            }, error -> {
                // An auth error logs the user out. Any other error is only logged.
                try {
                    throw error;
                } catch (AuthError e) {
                    AnalyticsEvents.logLogout("auth_error", "/rider/trip/poi/get");
                    UiHelper.logout(this);
                } catch (Exception e) {
                    LOG.error("getPoiRequest:error", error);
                }
            }).setRetryPolicy(RetryPolicy.newBuilder().withMaxRetries(10).build()).send();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTippingActionEventListener(ExpandMode action) {
        // Only EXPAND and COLLAPSE change the stored bottom sheet state. Other values leave it as
        // it is.
        switch (action) {
            case EXPAND:
                bottomSheetState = ExpandMode.EXPAND;
                break;
            case COLLAPSE:
                bottomSheetState = ExpandMode.COLLAPSE;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        LOG.debug("onBackPressed()");
        BookingStatus bookStatus = getBottomButtons().getBookingStatus();
        // 3 is the left drawer gravity
        if (drawerLayout != null && drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawers();
        } else if (!isBackNavigationLocked) {
            // The order matters: an open drawer is closed first, and a locked state does nothing.
            // Then a pending price is cancelled, a dropoff edit returns to pickup, and an expanded
            // booked sheet collapses. Only after that is exit confirmation asked. Other statuses
            // ignore back.
            if (awaitingPriceConfirmation) {
                onCancelProposal(null);
            } else if (bookStatus.equals(BookingStatus.PU_DO) && addressType.equals(StopPoint.DROPOFF)) {
                resetPickup();
            } else if (bookStatus.equals(BookingStatus.BOOKED) && bottomSheetState.equals(ExpandMode.EXPAND) && inRideState != null) {
                inRideState.collapse();
            } else if ((bookStatus.equals(BookingStatus.PU_DO) && addressType.equals(StopPoint.PICKUP)) || (bookStatus.equals(BookingStatus.BOOKED))) {
                AlertDialogs.showTitledDialog(this, getString(singapore.lta.R.string.wish_to_exit),
                        getString(singapore.lta.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An in-flight proposal request is cancelled before the activity finishes.
                        if (proposalRequest != null) {
                            LOG.debug("CHECK_DO_ISSUE, Cancel ProposalRequest, isCancelled = " + proposalRequest.isCancelled()
                                    + ", isExecuted = " + proposalRequest.isExecuted());
                            proposalRequest.cancel();
                        }
                        finish();
                    }
                }, getString(singapore.lta.R.string.no), null, true);
            }
        }
    }

    @Override
    public void onScrollEnd() {
        super.onScrollEnd();
        // Labels are reset only when no proposal, accepted-proposal or expense-code work is
        // pending. Which label is reset depends on whether pickup is set.
        if (!proposalState.isPending()
                && !getAcceptedProposalController().isPending()
                && !getExpenseCodeController().isPending()) {
            if (getPickupDropoffController().getPickupState() != PickupDropoffPresenter.PickupState.PICKUP_SET) {
                LOG.debug("CHECK_MPARTICLE, reset original fav label");
                placeholderText = "N/A";
            } else {
                LOG.debug("CHECK_MPARTICLE, reset destination fav label");
                defaultPickupLabel = "N/A";
            }
        }
    }
}
