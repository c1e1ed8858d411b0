package via.rider.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import via.rider.ViaRiderApplication;
import via.rider.components.MessageDialog;
import via.rider.components.map.PassengersBubble;
import via.rider.dialogs.InfoDialog;
import via.rider.dialogs.PromptDialog;
import via.rider.dialogs.ProposalDialog;
import via.rider.eventbus.event.BuyMoreRidesEvent;
import via.rider.eventbus.event.CameraEvent;
import via.rider.eventbus.event.DelayEvent;
import via.rider.eventbus.event.DropoffMarkerEvent;
import via.rider.eventbus.event.FavoritesSelectedEvent;
import via.rider.eventbus.event.HideDropoffSuggestionsEvent;
import via.rider.eventbus.event.ItemIndexEvent;
import via.rider.eventbus.event.PickupAddressClickEvent;
import via.rider.eventbus.event.ProposalTimerFinishedEvent;
import via.rider.eventbus.event.RideStateEvent;
import via.rider.eventbus.event.ServiceAreasFetchedEvent;
import via.rider.eventbus.event.SetPickupBlockingEvent;
import via.rider.eventbus.event.ShowAdditionalMessagesEvent;
import via.rider.eventbus.event.ShowWalkingRouteEvent;
import via.rider.eventbus.event.UpdateEmailVerificationWarningEvent;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.dto.MapPin;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.dto.ScheduleStatus;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.RideStatusError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.frontend.response.LocationsServiceStatusMessage;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.ToggleListener;
import via.rider.listeners.ValueListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.StopPoint;
import via.rider.model.Suggestion;
import via.rider.model.SuggestionType;
import via.rider.presenter.AddressInputMode;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.presenter.PassengerMarkerController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.map.BookingMapController;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.share.DurationTracker;
import via.rider.share.ShareHelper;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.NetworkUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapActivity extends AddressSearchActivity implements LocationChangeListener, ItemSelectedListener, ScrollListener,
        MapHostFragment.MapReadyListener {
    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);
    protected RideProposalRepository rideProposalRepository;
    protected LatLng currentLatLng;
    protected String currentAddress;
    protected ServiceArea serviceArea;
    protected DropoffSuggestionsPresenter dropoffSuggestions;
    protected ProposalPresenter proposalState;
    protected PassengerMarkerController buttonPanel;
    protected View contentView;
    protected TextView titleView;
    protected PassengersBubble passengersBubble;
    protected Integer savedValue;
    protected MessageDialog alertDialog;
    protected PricingBreakdownRepository pricingBreakdownRepository;
    protected ScheduleStatus scheduleStatus;
    private ProposalDialog analyticsTracker;
    private ShareHelper locationTracker;
    private List<MapPin> locationList;
    private InfoDialog firstInfoDialog;
    private InfoDialog secondInfoDialog;
    private PromptDialog promptDialog;
    private ImageView clockIcon;
    protected boolean isActive = false;
    private boolean animationRunning = false;
    public boolean autoCenterEnabled = true;
    private String placeholderText = "N/A";
    private String defaultPickupLabel = "N/A";
    private boolean dropoffPending = false;
    private boolean fareInfoShown = false;
    protected boolean pendingAction = false;
    private boolean firstWalkingUpdate = false;
    protected PickupAnalytics accountInfo = new PickupAnalytics();
    protected int retryCount = 0;
    protected boolean viewsLocked = false;
    protected boolean animationFinished = false;
    protected boolean bookingInProgress2 = false;
    protected boolean initialized = false;

    protected interface DialogCallback {
        void onPositive();

        void onNegative();
    }

    /**
     * Reports the strings error to the response tracker after hiding progress, then logs it and
     * shows a generic error dialog with no click action.
     */
    private class EnjoyTheRideStringsErrorListener implements ErrorListener {
        private Activity activity;

        private EnjoyTheRideStringsErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {
            hideProgressLayout2();
            getResponseTracker().onEnjoyTheRideError(error);
            // Rethrowing lets the catch clauses dispatch on the error's runtime type; with only
            // APIError caught, every error reaches the dialog.
            try {
                throw error;
            } catch (APIError apiError) {
                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " + apiError.getClass().toString() + ": "
                        + apiError.getMessage());
                showErrorDialog(apiError, (DialogInterface.OnClickListener) null);
            }
        }
    }

    private class EnjoyTheRideStringsResponseListener implements ResponseListener<SpreadTheLoveResponse> {
        @Override
        public void onResponse(SpreadTheLoveResponse response) {
            getResponseTracker().onEnjoyTheRideResponse(response);
            hideProgressLayout2();
        }
    }

    /**
     * The progress and dialog handling runs only while a driver marker exists. The panel is reset
     * to state 1 on every error either way.
     */
    protected class CancelRideErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            getResponseTracker().onCancelRideError(error);
            if (getMapController().getDriverMarker() != null) {
                hideProgressLayout2();
                // Clauses go from specific to general, so auth failures reach handleAuthError
                // instead of the generic dialog; keep AuthError first.
                try {
                    throw error;
                } catch (AuthError authError) {
                    AnalyticsEvents.logEventWithValue("auth_error", "/ops/rider/ride/cancel");
                    handleAuthError();
                } catch (APIError apiError) {
                    LOG.debug2("Cancel ride error");
                    showErrorDialog(apiError, (DialogInterface.OnClickListener) null);
                }
            }
            buttonPanel.setPanelState(1);
        }
    }

    /**
     * Cancel progress is hidden and the tracker notified on every reply. The cleanup runs only
     * while a driver marker exists: repositories are cleared before the state reset, then a
     * heartbeat goes out, the source returns to VIA and the counter is zeroed.
     */
    protected class CancelRideResponseListener implements ResponseListener<CancellationFeedback> {
        @Override
        public void onResponse(CancellationFeedback response) {
            hideCancelProgress();
            getResponseTracker().onCancelRideResponse(response);
            if (getMapController().getDriverMarker() != null) {
                hideProgressLayout2();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories();
                resetRideState();
                LOG.debug2("onCancelRideResponse sending important hearbeat");
                sendHeartbeat(false);
                setRideSource(RideSupplier.VIA);
                counterView.setCount(0);
            }
            buttonPanel.setPanelState(1);
        }
    }

    /**
     * Cancel is re-enabled before dispatching, so every error branch leaves it usable. A
     * ride-status error only shows its message; any other API error sends an extra heartbeat when
     * its dialog is dismissed.
     */
    protected class CancelFeeErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            hideCancelProgress();
            hideProgressLayout2();
            setCancelEnabled(true);
            getResponseTracker().onCancelFeeError(error);
            try {
                throw error;
            } catch (AuthError authError) {
                AnalyticsEvents.logEventWithValue("auth_error", "/ops/rider/ride/cancel/fee");
                handleAuthError();
            } catch (RideStatusError rideStatusError) {
                AlertDialogs.showMessageDialog(MapActivity.this, rideStatusError.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the dialog only informs the rider
                    }
                });
            } catch (APIError apiError) {
                showErrorDialog(apiError, (dialog, which) -> {
                    LOG.debug2("Cancel ride error, calling sendExtraHeartbeat() 12");
                    sendExtraHeartbeat();
                });
            }
        }
    }

    private class RideStateResponseListener implements ResponseListener<RideStateMessage> {
        @Override
        public void onResponse(RideStateMessage message) {
            // The message is applied before it is processed with the ride-state callback.
            applyRideState(message);
            processRideState(message, rideStateCallback);
        }
    }

    public interface ActionCallback {
        void onAction();
    }

    /**
     * Bottom input stays disabled until the camera animation ends. Both animation outcomes call
     * finishMapAnimation, which re-enables it.
     */
    public void showOriginAndDestination(LatLng destination) {

        LOG.debug2("CHECK_DO_ISSUE, showOriginAndDestination");

        AddressInputMode inputMode = getBottomButtons();
        int additionalTopPadding = 0;
        inputMode.setEnabled(false);

        fareInfoShown = false;
        getMapController().setListener(this);

        int pickupMarkerHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(),
                singapore.lta.R.drawable.marker_origin, null).getIntrinsicHeight();

        // Measuring with 0, 0 (unspecified specs) gives the bubble's natural size even when it has
        // not been laid out.
        passengersBubble.measure(0, 0);
        int passengerBubbleHeight = passengersBubble.getMeasuredHeight();

        final int bottomButtonHeight = getBottomButtonsHeight();
        // Inset is the larger of half the bubble width and the bottom button height.
        final int inset = Math.max(passengersBubble.getMeasuredWidth() / 2, bottomButtonHeight);
        double heading = SphericalUtil.computeHeading(currentLatLng, destination);

        // Heading is in degrees from -180 to 180; below 90 in magnitude the destination lies north
        // of the current point. Example: marker 60, bubble 40, inset 50 gives 50 northward and 10
        // southward. A heading of exactly ±90 leaves the padding at 0. An inset larger than the
        // marker height can make it negative.
        if (Math.abs(heading) < 90) {
            additionalTopPadding = pickupMarkerHeight + passengerBubbleHeight - inset;
        } else if (Math.abs(heading) > 90) {
            additionalTopPadding = pickupMarkerHeight - inset;
        }
        LOG.debug2("AUTOCOMPLETE_ZOOM, heading = " + heading + ", additionalTopPadding = " + additionalTopPadding + ", offset = " + inset);
        updateMapPaddings(additionalTopPadding);
        buttonPanel.setDropoffVisibility(View.GONE);
        buttonPanel.setPassengersBubbleVisibility2(View.GONE);
        getMapController().setDestinationLatLng(destination);
        getPickupDropoffController().setScheduled(true);
        refreshFromRideStatus();

        getMapController().animateCamera(currentLatLng, destination, inset, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                LOG.debug2("CHECK_DO_ISSUE, onOriginAndDestinationAnimationEnd finish");
                finishMapAnimation();
            }

            @Override
            public void onCancel() {
                LOG.debug2("CHECK_DO_ISSUE, onOriginAndDestinationAnimationEnd cancel");
                finishMapAnimation();
            }
        });
    }

    /**
     * Records "type in" for the visible input, pickup taking precedence over dropoff. It then
     * re-enables clicks and bottom buttons and reapplies the dropoff marker state.
     */
    public void finishMapAnimation() {
        getPickupDropoffController().setAddressTimestamp(1000L);

        if (buttonPanel.isPickupVisible()) {
            accountInfo.setPickupSelection("type in");
        } else if (buttonPanel.isDropoffVisible()) {
            accountInfo.setDropoffSelection("type in");
        }

        getPickupDropoffController().enableViewClicks2();
        getBottomButtons().setEnabled(true);
        setDropoffMarker(getDropoffState());

    }

    public void setAddressText(String text) {
        getAcceptedProposalController().setAddress(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowExpirySeconds(DelayEvent event) {
        // Returns to the proposal screen only when no proposal is already showing.
        if (!proposalState.isProposalShowing()) {
            returnToProposalScreen();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProposalTimerFinished(ProposalTimerFinishedEvent event) {
        LOG.debug2("BOOK_FLOW, onProposalTimerFinished: confirmProposalExpired");
        AnalyticsEvents.logEvent("cancel proposal by allowing time to lapse");
        // The no-button handling runs even while finishing. Only the dismiss is skipped then. The
        // reference is always cleared, so a later timer never touches an old dialog.
        handleNoButton();
        if (!isFinishing()) {
            if (analyticsTracker != null && analyticsTracker.isShowing()) {
                analyticsTracker.dismiss();
            }
        }
        analyticsTracker = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickupAddressClick(PickupAddressClickEvent event) {
        switch (event.getState()) {
            case PICKUP_NOT_SET:
                showTopView(false);
                getBottomButtons().resetPickupInput();
                prepareAddressInput();
                break;
            case PICKUP_SET:
                openPickupSearch(true, true);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartDropoffSuggestions(PickupDropoffPresenter.DropoffState state) {
        prepareAddressInput();
        showTopView(false);
        getBottomButtons().showDropoffInput();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowAdditionalMessages(ShowAdditionalMessagesEvent event) {
        LOG.debug2("WELCOME_MESSAGE, show additional messages 4");
        showAdditionalMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuyMoreRides(BuyMoreRidesEvent event) {
        startBuyRidesActivity(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideDropoffSuggestions(HideDropoffSuggestionsEvent event) {
        LOG.debug2("1CLICK_STEP2, Hide dropoff suggestions, not enough items");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailVerificationWarning(UpdateEmailVerificationWarningEvent event) {
        UiHelper.runOnMainThreadDelayed(() -> updateEmailVerificationUi(), 150L);
    }

    /**
     * Views are disabled first. The favourite-picker path re-enables them in its delayed task; the
     * other paths end in animateToDropoff.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSuggestionSelected(ItemIndexEvent event) {
        LOG.debug2("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 2");
        disableViewsWhileSettingPickupDropoff();
        final Suggestion suggestion = event.getItem();

        if (suggestion != null && suggestion.getPlace() != null) {
            String items = "type = " + suggestion.getType() + ", name = " + suggestion.getPlace().getFeatureName() + ", shortAddress = " + suggestion.getPlace().getSubtitle() + ", lat = " + suggestion.getPlace().getLatitude() + ", lng = " + suggestion.getPlace().getLongitude() + ", desc = " + suggestion.getPlace().getAddressLine();
            LOG.debug2("CHECK_DO_ISSUE, onSuggestionSelected: " + items);
        }

        final int itemIndex = event.getIndex();
        // Auto-centering is turned off before any branch returns, including the favourite-picker
        // path.
        autoCenterEnabled = false;
        // A favourite of place type 1 or 2 with an empty feature name opens the favourite picker
        // after 300 ms instead of booking.
        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT &&
                ((suggestion.getPlace().getType() == 2 || suggestion.getPlace().getType() == 1) && (TextUtils.isEmpty(suggestion.getPlace().getFeatureName())))) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOG.debug2("BOOK_FLOW, Enable top view clicks 14");
                    enableViewsAfterPickupDropoffSet();
                    openFavoriteAddressPicker(suggestion.getPlace().getType());
                }
            }, 300L);
            return;
        }
        buttonPanel.setDropoffVisibility(View.VISIBLE);
        // The bubble is INVISIBLE rather than GONE when it cannot be shown, so it keeps its layout
        // space.
        buttonPanel.setPassengersBubbleVisibility2(getMapController() == null || !getMapController().canShowPassengersBubble() ? View.INVISIBLE : View.VISIBLE);
        LOG.debug2("1CLICK_STEP2, Hide dropoff suggestions list: Get proposal");
        dropoffSuggestions.collapse();
        final LatLng dropoff = new LatLng(suggestion.getPlace().getLatitude(), suggestion.getPlace().getLongitude());

        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_FAVORITE_ELEMENT) {
            // Only favourites carry their own label; every other suggestion type resets it to
            // "N/A".
            defaultPickupLabel = suggestion.getPlace().getFeatureName();
        } else {
            defaultPickupLabel = "N/A";
        }
        accountInfo.setSuggestion(suggestion, itemIndex);

        // Airport and manual entries look up the service area containing the dropoff. When one is
        // found, its service status decides the target: the first returned location if service is
        // active and the list is non-empty, otherwise the chosen point. A failed status request
        // also falls back to the chosen point.
        if (suggestion.getType() == SuggestionType.SUGGESTION_TYPE_AIRPORT_ELEMENT || suggestion.getType() == SuggestionType.SUGGESTION_TYPE_MANUAL_ELEMENT) {
            final ServiceArea newServiceRegion = findRegionContaining(dropoff, getMapController().getServiceAreas());
            if (newServiceRegion != null) {
                final ResponseListener serviceStatusListener = new ResponseListener<LocationsServiceStatusMessage>() {
                    @Override
                    public void onResponse(LocationsServiceStatusMessage serviceStatus) {
                        hideProgressLayout2();
                        if (serviceStatus.isServiceActive()) {
                            List<MapPin> locations = serviceStatus.getLocations();
                            if (locations != null && !locations.isEmpty()) {
                                // Only the first returned location is used; any others are
                                // ignored.
                                LatLng pickup = new LatLng(locations.get(0).getLatlng().getLat(), locations.get(0).getLatlng().getLng());
                                animateToDropoff(pickup, null);
                            } else {
                                animateToDropoff(dropoff, null);
                            }
                        } else {
                            animateToDropoff(dropoff, null);
                        }
                    }
                };

                requestServiceArea(newServiceRegion, serviceStatusListener, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        hideProgressLayout2();
                        animateToDropoff(dropoff, null);
                    }
                });
                return;
            }
            animateToDropoff(dropoff, null);
        }
        animateToDropoff(dropoff, suggestion.getPlace().getAddressLine());
    }

    // Manual whitelist zones take precedence over any other area containing the point.
    private ServiceArea findRegionContaining(LatLng point, List<ServiceArea> service_polygons) {
        // A null point, null list or empty list yields null. Within each pass the first match in
        // list order wins. With geodesic false, polygon edges are rhumb lines rather than great
        // circles.
        if (point == null || service_polygons == null || service_polygons.isEmpty()) {
            return null;
        }
        for (ServiceArea area : service_polygons) {
            if (isManualWhitelistZone(area)) {
                if (PolyUtil.containsLocation(point, area.getGoogleTypLatLngList(), false)) {
                    return area;
                }
            }
        }
        for (ServiceArea area : service_polygons) {
            if (PolyUtil.containsLocation(point, area.getGoogleTypLatLngList(), false)) {
                return area;
            }
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoToFavoritesSelected(FavoritesSelectedEvent event) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openFavorites();
            }
        }, 300L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDropoffMarkerClick(DropoffMarkerEvent event) {
        showFareDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWalkingRoute(ShowWalkingRouteEvent event) {
        LOG.debug2("onShowWalkingRoute() called");
        // Requires a walking-map area under the driver marker and a location accurate to within
        // 100. The first-update flag is set before the path is drawn. Location updates start even
        // when there is no driver marker to draw from.
        if (isWalkingMapActivated() && isLocationAccurate(100)) {
            firstWalkingUpdate = true;
            if (getMapController().getDriverMarker() != null) {
                LOG.debug2("First walking path update");
                updateWalkingPath(getCarPosition(), getWalkingDestination(), new GetAccountFailure(getClass(), "onShowWalkingRoute"));
            }
            startLocationUpdates();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceAreasFetched(ServiceAreasFetchedEvent event) {
        LOG.debug2("onServiceAreasFetched");
        // Re-runs the walking-route check with a fresh event whenever the area list arrives.
        onShowWalkingRoute(new ShowWalkingRouteEvent());
    }

    /**
     * Returns false when the map controller, driver marker, its position or a matching service
     * area is missing.
     */
    private boolean isWalkingMapActivated() {
        LOG.debug2("isWalkingMapActivatedInPolygon called");
        BookingMapController mapFragment = getMapController();
        if (mapFragment != null && getMapController().getDriverMarker() != null) {
            LatLng currentPosition = getMapController().getDriverMarker().getPosition();
            if (currentPosition != null) {
                ServiceArea serviceArea = findServiceArea(currentPosition);
                LOG.debug2("isWalkingMapActivatedInPolygon inside if returning " + (serviceArea != null && serviceArea.showWalkingMap()));
                return serviceArea != null && serviceArea.showWalkingMap();
            }
        }
        LOG.debug2("isWalkingMapActivatedInPolygon returning false");
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetPickupCameraChange(CameraEvent event) {
        switch (event.getAction()) {
            // After a pickup reset, if a pickup was already set, the route and markers are cleared
            // and the screen switches to dropoff entry with DROPOFF_RESET. Gestures are
            // reconfigured in every case.
            case RESET_PICKUP_ANIMATION_FINISHED:
                LOG.debug2("BOOK_FLOW, enableGestures 2");
                getMapController().configureMapGestures();
                if (getPickupDropoffController().getPickupState() != PickupDropoffPresenter.PickupState.PICKUP_NOT_SET) {
                    getMapController().clearCurrentRoute();
                    getMapController().hideAllMarkers();
                    getMapController().clearPickupMarker();
                    getMapController().refreshFromRideStatus();
                    getMapController().hideDropoffMarker();
                    getMapController().hideRouteLine();
                    setLocationMode(StopPoint.DROPOFF);
                    LOG.error2("1CLICK_STEP2, state = dropoff reset after animation");
                    LOG.debug2("DROPOFF BLOCKED set dropoff state to reset in onResetPickupCameraChange");
                    getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_RESET);
                    buttonPanel.setPassengersBubbleVisibility2(View.VISIBLE);
                    refreshMapFocus();
                    buttonPanel.setDropoffVisibility(View.VISIBLE);
                }
                break;
            // Cancelled and finished pickup animations both mark the dropoff as set and try to
            // show suggestions. Only a finished animated move also enables gestures and applies
            // the event's camera position.
            case SET_PICKUP_ANIMATION_CANCELLED:
                LOG.debug2("1CLICK_STEP2, onCancel() animation");
                LOG.debug2("BOOK_FLOW, enableGestures 3");
                getMapController().configureMapGestures();
                LOG.debug2("DROPOFF BLOCKED set dropoff state to true in onResetPickupCameraChange:SET_PICKUP_ANIMATION_CANCELLED");
                getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_SET);
                tryToShowDropoffSuggestions2();
                break;
            case SET_PICKUP_ANIMATION_FINISHED: {
                LOG.debug2("1CLICK_STEP2, onFinish()");
                LOG.debug2("BOOK_FLOW, enableGestures 4");
                getMapController().configureMapGestures();
                LOG.debug2("DROPOFF BLOCKED set dropoff state to true in onResetPickupCameraChange:SET_PICKUP_ANIMATION_FINISHED");
                getPickupDropoffController().setDropoffState(PickupDropoffPresenter.DropoffState.DROPOFF_SET);
                tryToShowDropoffSuggestions2();
                if (event.isAnimated() && getMapController() != null) {
                    getMapController().setMapGesturesEnabled(true);
                    updateCameraPosition(event.getCameraPosition());
                }
                break;
            }
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMarkersState(RideStateEvent event) {
        if (getMapController() != null) {
            getMapController().updateMarkers(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPickupBlocking(SetPickupBlockingEvent event) {
        handlePickupPressed();
    }

    /**
     * Works only once the map is loaded. The booking start time is saved before the connectivity
     * check, so it is recorded even when offline.
     */
    protected void handlePickupPressed() {
        LOG.debug2("1CLICK_STEP2, Pickup pressed");
        if (mapLoaded) {
            LOG.debug2("BOOK_EVENT, save time");
            DurationTracker.getInstance().saveStartTime("BookRide");

            if (!NetworkUtils.isNetworkConnected(this)) {
                AlertDialogs.showConnectionErrorDialog(this, (DialogInterface.OnClickListener) null);
                // With a ride in progress the pickup button is disabled; otherwise it is left
                // clickable.
                if (rideRepository.getRideId().isPresent()) {
                    LOG.debug2("REFACT_BOOK, disable pickup button, prev state enable = " + getBottomButtons().isPickupButtonEnabled());
                    getBottomButtons().setPickupButtonEnabled(false);
                } else {
                    LOG.debug2("BOOK_FLOW, onSetPickupBlocking, setPickupButtonClickable = true");
                    getBottomButtons().setPickupButtonClickable(true);
                }

                if (!NetworkUtils.isNetworkConnected(this)) {
                    LOG.debug2("BOOK_FLOW, onSetPickupBlocking (no connection), setPickupButtonClickable = true");
                    getBottomButtons().setPickupButtonClickable(true);
                }
                // Offline returns here, skipping the content view, auto-center and preschedule
                // text.
                return;
            } else {
                LOG.debug2("BOOK_FLOW, onSetPickupBlocking (2), setPickupButtonClickable = true");
                getBottomButtons().setPickupButtonClickable(true);
            }
            showContentView();
            autoCenterEnabled = true;
        } else {
            LOG.debug2("BOOK_FLOW, onSetPickupBlocking (3), setPickupButtonClickable = true");
            getBottomButtons().setPickupButtonClickable(true);
        }

        // Preschedule text is refreshed on every path that does not return early offline.
        if (featureToggleRepository.allowPreschedulingRides()) {
            getPickupDropoffController().updatePrescheduleText();
        }
    }

    protected void requestProposal2() {
        // The proposal id and schedule status are cleared, and the booking flag set, before the
        // connectivity check, so this holds on every path.
        proposalId = null;
        scheduleStatus = null;
        bookingInProgress2 = true;

        if (!NetworkUtils.isNetworkConnected(this)) {
            // Offline, the dropoff is reset and views re-enabled only when the dialog is
            // dismissed.
            AlertDialogs.showConnectionErrorDialog(this, (dialog, which) -> {
                resetDropoffIfNotBoarded();
                LOG.debug2("BOOK_FLOW, Enable top view clicks 1");
                enableViewsAfterPickupDropoffSet();
            });
        } else {

            LOG.debug2("requestProposal()");
            // Either coordinate missing re-enables views and sends nothing.
            if (pickupLatLng == null || dropoffLatLng == null) {
                LOG.debug2("BOOK_FLOW, Enable top view clicks 2");
                enableViewsAfterPickupDropoffSet();
                return;
            }

            getPickupDropoffController().setManualEntry(true);

            // Dropping the breakdown first keeps the fresh passenger count; reversed, the count
            // would be wiped.
            pricingBreakdownRepository.drop();
            pricingBreakdownRepository.savePassengersCount(buttonPanel.getPassengerCount());
            // Locations are set before the addresses are read, so the addresses match the current
            // pickup and dropoff.
            accountInfo.setLocations(getPickupDropoffController(), pickupLatLng, dropoffLatLng);
            accountInfo.setPickupMarkerAdjustments(retryCount);

            addPickup = accountInfo.getPickupAddress();
            LOG.debug2("1CLICK_STEP2, add pickup address = " + addPickup + "; " + pickupLatLng);
            addDropoff = accountInfo.getDropoffAddress();
            LOG.debug2("1CLICK_STEP2, add dropoff address = " + addDropoff + "; " + dropoffLatLng);

            requestAddressResolution(new ValueListener<AccountSession>() {
                @Override
                public void onValue(AccountSession session) {
                    LOG.debug2("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 4");
                    disableViewsWhileSettingPickupDropoff();
                    showDropoffContacting();
                    LOG.debug2("BOOK_FLOW, onAddress: send proposal request");
                    // The pickup sent is the map controller's position when address resolution
                    // returns, not pickupLatLng.
                    LatLng latLng = getMapController().getPickupPosition();
                    requestProposal(new GeoPoint(latLng.latitude, latLng.longitude), new ToggleListener() {
                        @Override
                        public void onToggle(boolean toggledOn) {
                            // The resolved session is applied only inside the proposal callback.
                            applyAccountSession(session);
                        }
                    }, new GetAccountFailure(getClass(), "requestProposal"));
                }
            });
        }
    }
}
