package via.rider.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import singapore.lta.R;
import via.rider.ViaRiderApplication;
import via.rider.components.ViaDialog;
import via.rider.components.map.PassengersBubble;
import via.rider.controllers.BottomButtonsController;
import via.rider.presenter.DropoffSuggestionsPresenter;
import via.rider.controllers.PanelController;
import via.rider.presenter.PickupDropoffPresenter;
import via.rider.controllers.PinsController;
import via.rider.presenter.ToolbarPresenter;
import via.rider.eventbus.event.VisibilityChangedEvent;
import via.rider.fragments.MapFragment;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.dto.RideInfo;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.AuthError;
import via.rider.frontend.error.RideStatusError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.GeocodeAddress;
import via.rider.frontend.request.GetAccount;
import via.rider.frontend.response.CancellationFeedback;
import via.rider.frontend.response.GeocodeResultsMessage;
import via.rider.frontend.response.RideInfoResponse;
import via.rider.frontend.response.SpreadTheLoveResponse;
import via.rider.listeners.AddressListener;
import via.rider.listeners.ItemSelectedListener;
import via.rider.listeners.LatLngListener;
import via.rider.listeners.MapPointListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.managers.poi.PoiSelectionListener;
import via.rider.model.Address2;
import via.rider.model.FavoritePlace;
import via.rider.model.GetAccountFailure;
import via.rider.model.PickupAnalytics;
import via.rider.model.PlaceCategory;
import via.rider.model.ProposalDeeplink;
import via.rider.model.StopPoint;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.repository.PricingBreakdownRepository;
import via.rider.repository.RideProposalRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeoUtils;
import via.rider.util.ViaLogger;

public class MapActivity extends BaseMapActivity
        implements LocationChangeListener, ItemSelectedListener,
        ScrollListener, MapFragment.MapReadyListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(MapActivity.class);

    private static final List<PatternItem> DASHED_ROUTE_PATTERN = Arrays.asList(new PatternItem[]{new Dash(60.0F), new Gap(60.0F)});

    protected RideProposalRepository rideProposalRepository;

    // Main views
    protected List<View> overlayViews;

    protected String headerText;

    protected ServiceArea serviceArea;
    protected ToolbarPresenter rideStatusPoller;

    // Presenters
    protected DropoffSuggestionsPresenter dropoffSuggestions;

    protected PinsController pinsController;

    protected PassengersBubble passengersBubble;

    protected String bookingMessage;

    //Alert Dialogs
    protected ViaDialog alertDialog;

    protected PricingBreakdownRepository pricingBreakdownRepository;

    protected ViaDialog infoDialog;

    protected RideInfo rideInfo;

    private PanelController panelController;

    private Polyline routePolyline;

    protected boolean isMapLoaded = false;

    public boolean autoCenterEnabled = true;

    private StopPoint addressType = StopPoint.PICKUP;

    private boolean isActivityPrepared = false;

    /**
     * "N/A" stands for a stop that was not chosen from a labelled favorite.
     */
    private String originFavoriteLabel = "N/A";
    private String destinationFavoriteLabel = "N/A";

    private boolean isRefreshPending = false;

    /**
     * 30000 ms is 30 seconds.
     */
    protected int refreshIntervalMs = 30000;

    protected boolean isAcceptedRideIssueShown = false;

    private boolean fareInfoShown = false;

    protected boolean gesturesBlocked = false;

    protected PickupAnalytics pickupAnalytics = new PickupAnalytics();

    protected int retryCount = 0;
    protected boolean hasRideStatus = false;
    protected boolean isSearchingForDriver = false;

    private boolean wasCenteredOnStartLocation = false;
    private boolean wasMapTouched = false;

    protected interface ConfirmationCallback {
        void onConfirm();
        void onCancel2();
    }

    private class EnjoyTheRideErrorListener implements ErrorListener {

        private Activity activity;

        private EnjoyTheRideErrorListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(APIError error) {

            hideProgressLayout2();

            getStateManager().handleEnjoyTheRideError(error);

            // The rethrow only feeds the catch below, which handles every APIError by logging it
            // and showing the error dialog.
            try { throw error; }
            catch(APIError e) {

                LOG.error2("OnGetEnjoyTheRideScreenStringsError APIError: " +
                        e.getClass().toString() + ": " + e.getMessage());

                showApiError(e, (DialogInterface.OnClickListener) null);
            }
        }
    }

    private class RideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleRideResponse((SpreadTheLoveResponse) response);
        }

        public void handleRideResponse(SpreadTheLoveResponse response) {

            getStateManager().handleSpreadTheLove(response);
            hideProgressLayout2();
        }
    }

    protected class CancelRideErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {

            getStateManager().handleCancelRideError(error);

            // Progress hiding and the error dialog apply only while a ride is still active. The
            // passenger count is reset to 1 in every case.
            if(getMapController().getActiveRide() != null) {

                hideProgressLayout2();

                // The rethrow picks a handler by type: an AuthError ends the ride session, and any
                // other APIError shows the error dialog. The more specific clause must stay first.
                try { throw error; }
                catch(AuthError e) {

                    AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel");
                    stopRideSession();
                }
                catch(APIError e) {
                    LOG.debug2("Cancel ride error");

                    showApiError(e, (DialogInterface.OnClickListener) null);
                }
            }

            pinsController.setPassengerCount(1);
        }
    }

    protected class CancelRideResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleCancelRideResponse((CancellationFeedback) response);
        }

        public void handleCancelRideResponse(CancellationFeedback response) {

            clearState();

            getStateManager().handleCancelFeedback(response);

            // clearState and the state manager run in every case. The ride repositories, dropoff
            // and heartbeat are reset only while a ride is still active.
            if(getMapController().getActiveRide() != null) {

                hideProgressLayout2();
                LOG.debug2("BOOK_FLOW, clearRideRepositories() 2");
                clearRideRepositories2();
                resetDropoff();

                LOG.debug2("onCancelRideResponse sending important hearbeat");
                sendImportantHeartbeat(false);

                setRideSource(RideSupplier.VIA);
                rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
            }

            pinsController.setPassengerCount(1);
        }
    }

    protected class CancelFeeErrorListener implements ErrorListener {

        @Override
        public void onErrorResponse(APIError error) {

            clearState();

            hideProgressLayout2();

            setProposalClicksEnabled(true);

            getStateManager().handleCancelFeeError(error);

            // The rethrow picks a handler by the error's runtime type, and the first matching
            // catch wins. The AuthError and RideStatusError clauses must stay above the general
            // APIError clause.
            try { throw error; }
            catch(AuthError e) {

                AnalyticsEvents.logLogout("auth_error", "/ops/rider/ride/cancel/fee");
                stopRideSession();
            }
            catch(RideStatusError e) {

                AlertDialogs.showMessageDialog(MapActivity.this, e.getMessage(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // NOOP
                            }
                        });
            }
            catch(APIError e) {
                showApiError(e, (dialog, id) -> {
                    LOG.debug2("Cancel ride error, calling sendExtraHeartbeat() 12");
                    resetHeartbeat();
                });
            }
        }
    }

    private class RideInfoResponseListener implements ResponseListener {

        @Override
        public void onResponse(Object response) {
            handleRideInfoResponse((RideInfoResponse) response);
        }

        public void handleRideInfoResponse(RideInfoResponse response) {
            onRideInfo(response);
            onRideInfo(response, rideInfoHandler);
        }
    }


    @Override
    public void onTouchDown(float x, float y) {
        super.onTouchDown(x, y);
        autoCenterEnabled = false;
        // After any touch, prepareActivity2 no longer centers the map on the start location.
        wasMapTouched = true;

        pickupAnalytics.onPinSelected(pinsController);

        // Tracking the touch in AC zoom mode, while the pins is still visible
        if(isAutocompleteZoomActive()) {
            // Both marker rects assume the origin drawable is anchored at its bottom centre, and
            // the dropoff marker is taken to be the same size. For a 40x60 marker at screen point
            // (200, 500), the rect is (180, 440, 220, 500).
            int markerHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.marker_origin, null).getIntrinsicHeight();
            int markerWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.marker_origin, null).getIntrinsicWidth();
            // measure(0, 0) passes an UNSPECIFIED MeasureSpec, so the measured size is the
            // bubble's natural size even before it is laid out.
            passengersBubble.measure(0, 0);
            int passengerBubblesHeight = passengersBubble.getMeasuredHeight();
            int passengerBubblesWidth = passengersBubble.getMeasuredWidth();
            Point pickupPosition = getMapController().toScreenPoint(getMapController().getPickupMarker());
            Point dropoffPosition = getMapController().toScreenPoint(getMapController().getDropoffMarker());
            if(pickupPosition != null && dropoffPosition != null ) {
                Rect pickupRect = new Rect(pickupPosition.x - markerWidth /2, pickupPosition.y - markerHeight,
                        pickupPosition.x + markerWidth /2, pickupPosition.y);
                Rect destinationRect = new Rect(dropoffPosition.x - markerWidth /2, dropoffPosition.y - markerHeight,
                        dropoffPosition.x + markerWidth /2, dropoffPosition.y);
                // The passengers bubble rect sits directly above the dropoff marker, with its
                // bottom edge at the marker's top.
                Rect passengersBubbleRect = new Rect(dropoffPosition.x - passengerBubblesWidth / 2, dropoffPosition.y - markerHeight - passengerBubblesHeight,
                        dropoffPosition.x + passengerBubblesWidth / 2, dropoffPosition.y - markerHeight);

                // Rect.contains includes the left and top edges but not the right and bottom ones.
                // onBeforeMarkerClick reads fareInfoShown: while it is true, a marker click does
                // not cancel autocomplete zoom mode.
                if(pickupRect.contains((int) x, (int) y) || destinationRect.contains((int) x, (int) y)){
                    fareInfoShown = true;
                } else {
                    // A tap on the passengers bubble counts only when a dropoff marker exists and
                    // lies within the service area.
                    fareInfoShown = getMapController().getDropoffMarker() != null && isWithinServiceArea(getMapController().getDropoffMarker().getPosition()) && passengersBubbleRect.contains((int) x, (int) y);
                }
            } else {
                // Without both marker positions on screen, no tap can count as a fare-info tap.
                fareInfoShown = false;
            }
        }
    }

    @Override
    protected void onMarkerClicked(LatLng markerPosition, String id, String title) {
        if (getMapController().isPickupMarker(markerPosition)) {
            if (gesturesBlocked) {
                refreshRideMarkers();
            }
            if(isAcceptedRideIssueShown) {
                refreshMapIfReady();
            }
            if(isAutocompleteZoomActive()){
                refreshFromRideStatus();
            }

            isWithinServiceArea(getMapController().getCenter());

            autoCenterEnabled = false;
            // Only selectable markers set an address; tapping any other pickup marker just turns
            // auto-centering off.
            if (getMapController().isSelectableMarker(markerPosition)) {

                LOG.debug2("1CLICK_STEP2, onMarkerSelected");

                int favoriteIndex = getMapController().markerIndex(id);
                pickupAnalytics.setFavoriteFromMap(favoriteIndex, addressType);
                setPickupOrDropoff(markerPosition, title);
            }
        } else if(getMapController().isPoiLocation(markerPosition)) {
            getMapController().showPoiSelection(markerPosition,
                    addressType, new PoiSelectionListener() {
                        @Override
                        public void onPrimaryAction() {
                            switch(addressType) {
                                case PICKUP:
                                    pickupAnalytics.setPickupSelection("poi");
                                    isPickupSet = true;
                                    break;
                                case DROPOFF:
                                    pickupAnalytics.setDropoffSelection("poi");
                                    dropoffEnabled = true;
                                    break;
                            }
                            setPickupOrDropoff(markerPosition, title);
                        }

                        @Override
                        public void onSecondaryAction() {
                            isWithinServiceArea(getMapController().getCenter());
                            // The secondary action resets the stop's state but still leaves the
                            // stop marked as set.
                            switch (addressType) {
                                case PICKUP:
                                    resetPickupState(false, false);
                                    isPickupSet = true;
                                    break;
                                case DROPOFF:
                                    resetDropoffState(false);
                                    dropoffEnabled = true;
                                    break;
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCameraChangeFinished() {

        super.onCameraChangeFinished();

        LOG.debug2("onCameraChangeFinished");

        LOG.debug2("BOOK_FLOW, Enable top view clicks 25 (should solve the issue that happened when clicking on the marker but then doing something that cancels the map movement before the action is finished)");
        // Re-enables the views that onBeforeMarkerClick disabled. Without this, a camera move
        // cancelled before a marker action finishes would leave them disabled.
        enableViewsAfterPickupDropoffSet();
    }

    @Override
    protected void onBeforeMarkerClick () {
        if(isAutocompleteZoomActive() && !fareInfoShown) {
            onAutocompleteZoomModeCancelEvent(new VisibilityChangedEvent(true));
        }
        refreshRideMarkers();
        refreshMapIfReady();
        refreshFromRideStatus();
        LOG.debug2("BOOK_FLOW, disableViewsWhileSettingPickupDropoff 1");

        // These stay disabled until setPickupOrDropoff or onCameraChangeFinished enables them
        // again.
        disableViewsWhileSettingPickupDropoff();
        getBottomButtons().setEnabled(false);

    }

    public void refreshMapIfReady() {
        if(isAcceptedRideIssueShown && getMapController() != null) {
            getMapController().refreshMapView();
        }
    }

    @SuppressLint("CheckResult")
    private void setPickupOrDropoff(LatLng markerPosition, String address) {

        // Pickup takes priority when its pin is visible. A dropoff is set only when a pickup
        // marker exists and the tapped marker is at a different position, so one spot cannot be
        // both ends of the ride.
        if (pinsController.isPickupVisible()) {
            updateFavoriteLabel(markerPosition, StopPoint.PICKUP);

            LOG.debug2("1CLICK_STEP2, setPickupDropoff pickup");

            handlePickupPressed();
            LOG.debug2("BOOK_FLOW, Enable top view clicks 10");
            enableViewsAfterPickupDropoffSet();

        } else if(getMapController().getPickupMarker() != null &&
                !getMapController().getPickupMarker().getPosition().equals(markerPosition) &&
                pinsController.isDropoffVisible()) {
            updateFavoriteLabel(markerPosition, StopPoint.DROPOFF);

            LOG.debug2("1CLICK_STEP2, setPickupDropoff dropoff");

            // The marker title fills all three text fields of the address.
            setDropoffAddress(new Address2(address, address, address));
        } else {
            // Neither stop can be set from this marker, so this undoes the disabling done in
            // onBeforeMarkerClick.
            LOG.debug2("BOOK_FLOW, setPickupDropoff, setPickupDropoffButtonsClickable = true");
            getBottomButtons().setEnabled(true);
            LOG.debug2("BOOK_FLOW, Enable top view clicks 11");
            enableViewsAfterPickupDropoffSet();
        }

    }

    private void updateFavoriteLabel(LatLng markerPosition, StopPoint point) {
        // The favorite is matched by the marker's exact coordinates. With no match, or an empty
        // label, the label falls back to "N/A", which is also its starting value.
        FavoritePlace marker = FavoritesAddressRepository.getInstance().getFavorite(markerPosition.latitude, markerPosition.longitude);
        if(point == StopPoint.PICKUP) {
            originFavoriteLabel = marker != null && !TextUtils.isEmpty(marker.getLabel()) ?
                    marker.getLabel() : "N/A";
            LOG.debug2("CHECK_MPARTICLE, origin fav label = " + originFavoriteLabel);
        } else if(point == StopPoint.DROPOFF) {
            destinationFavoriteLabel = marker != null && !TextUtils.isEmpty(marker.getLabel()) ?
                    marker.getLabel() : "N/A";
            LOG.debug2("CHECK_MPARTICLE, destination fav label = " + destinationFavoriteLabel);
        }
    }


    /**
     * True only when a last known location exists and its accuracy radius in meters is at most i.
     * With no location it is false.
     */
    private boolean isLocationAccurate(int i) {
        Location location = ViaRiderApplication.getInstance().getLastKnownLocation();
        return location != null && location.getAccuracy() <= i;
    }

    /**
     * Fetches the account rather than a proposal. On success, the account is stored in shared
     * state before it is posted on the event bus. Errors go to both the state manager and
     * rideStatusPoller.
     */
    protected void fetchRideProposal(GetAccountFailure issue) {

        new GetAccount(getCredentials2(), getCityId2(), getRegionInfoProvider(),
                false,
                account -> {
                    ViaRiderApplication.getInstance().getSharedState().setAccount(account);

                    ViaRiderApplication.getInstance().getEventBus().postAccount(account);
                },
                error -> {
                    getStateManager().onError(error);
                    rideStatusPoller.onError(error);
                }).setFailureInvestigation(issue).send();
    }

    private boolean dropoffEnabled;
    private boolean isPickupSet;

    private void prepareActivity2(boolean isForeground) {

        LOG.debug2(String.format("prepareActivity() -- %s", rideState));

        ProposalDeeplink deeplink = getProposalDeeplink(getIntent());

        // Only NONE in the foreground resets the screen to pickup entry. REQUESTED_RIDE only logs,
        // and any state not listed does nothing here.
        switch(rideState) {

            case NONE:
                if (isForeground) {

                    pickupAnalytics.setFlowStartTime(System.currentTimeMillis());

                    LOG.debug2("IN_RIDE, hide in prepareActivity");
                    resetRideUi();

                    if(getMapController() != null) getMapController().refreshRoute();
                    hideAllLayoutsAndReset();
                    if(getMapController() != null) getMapController().clearRouteLine();
                    pinsController.setDropoffVisibility(View.GONE);
                    pinsController.setDropoffInfoBubbleVisibility2(View.GONE);
                    pinsController.setPickupVisibility(View.VISIBLE);
                    // INVISIBLE, unlike GONE, keeps the bubble's space in the layout when no route
                    // is visible.
                    pinsController.setPassengersBubbleVisibility2(getMapController() != null && getMapController().hasVisibleRoute() ? View.VISIBLE : View.INVISIBLE);
                    setLocationMode(StopPoint.PICKUP);
                    refreshMapFocus();
                    if(getMapController() != null) {
                        getMapController().setAddressType(PlaceCategory.PICKUP);
                        getMapController().refreshMarkers();
                    }

                    setLocationMode(StopPoint.PICKUP);

                    LOG.debug2("1CLICK_STEP2, set pickup controller prepare activity");

                    dropoffSuggestions.hideSuggestions();

                    if(deeplink != null) {
                        handleDeeplink(deeplink);
                    }

                    getBottomButtons().setAddressInputMode(BottomButtonsController.AddressInputMode.PICKUP);
                    getPickupDropoffController().setAddressType(PlaceCategory.PICKUP);
                    getPickupDropoffController().resetAddresses();

                    updateMapPaddings(0);

                    // The polyline is removed from the map and the reference dropped, so a later
                    // reset does not remove it a second time.
                    if (routePolyline != null) {
                        routePolyline.remove();

                        routePolyline = null;
                    }
                    if(getMapRouteController() != null) {
                        getMapRouteController().reset();
                    }
                }
                else {
                    LOG.debug2(String.format("prepareActivity() -- %s break", rideState));
                }

                break;

            case REQUESTED_RIDE:
                LOG.debug2("1CLICK_STEP2, rider status = REQUESTED_RIDE");
                break;

            case ACCEPTED_RIDE:
                LOG.debug2("1CLICK_STEP2, rider status = ACCEPTED_RIDE");

                sendImportantHeartbeat(isDuringRide2());

                LOG.debug2("prepareActivity sending important hearbeat");

                // The ride status extra is read once and then removed, so a later call with the
                // same intent shows no dialog for it. RideStatus.valueOf throws on a name that is
                // not one of its constants.
                if(deeplink != null && deeplink.isValid() && getIntent().hasExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA")) {

                    RideStatus rideStatus = RideStatus.valueOf(getIntent().getStringExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA"));
                    getIntent().removeExtra("via.rider.activities.MapActivity.RIDE_STATUS_EXTRA");
                    if(rideStatus != null) {
                        if(RideStatus.ACCEPTED.equals(rideStatus)){
                            showMessageDialog(getString(R.string.deeplinking_already_in_pickup_msg));
                        }
                        else if(RideStatus.BOARDED.equals(rideStatus)) {
                            showMessageDialog(getString(R.string.deeplinking_already_in_ride_msg));
                        }
                    }
                }
                break;
        }

        LOG.debug2("SEARCHING MADDNESS mIsActivityPrepared = true");
        // Set whatever the ride state, including background calls.
        isActivityPrepared = true;
        boolean isInPuNotSetMode = getPickupDropoffController() != null && getPickupDropoffController().isPickupEditing() && getPickupDropoffController().getPickupState() == PickupDropoffPresenter.PickupState.PICKUP_NOT_SET;
        LOG.debug2("CHECK_CURRENT_LOCATION, prepareActivity, mWasCenteredOnStartLocation = " + wasCenteredOnStartLocation + ", mWasMapTouched = " + wasMapTouched + ", isInPuNotSetMode = "+isInPuNotSetMode +", googleMapController = "+getMapController());
        // Centering on the start location needs all of these: the first call, no map touch yet, a
        // pickup being edited but not set, a map controller, and no pending deeplink.
        if(!wasCenteredOnStartLocation && !wasMapTouched && isInPuNotSetMode && getMapController() != null && deeplink == null) {
            LOG.debug2("CHECK_CURRENT_LOCATION, prepareActivity, centerOnStartLocation");
            getIntent().removeExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT");
            getIntent().removeExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG");
            centerOnStartLocation2();
        }
        // Set even when the condition above failed, so no later call ever centers on the start
        // location.
        wasCenteredOnStartLocation = true;
    }

    /**
     * The origin is resolved in this order: explicit coordinates, then geocoding the origin text,
     * then the device location. Every path ends in applyPickupDeeplink, which goes on to the
     * dropoff.
     */
    private void processProposalDeeplink(@NonNull ProposalDeeplink deeplink) {
        LOG.debug2("processProposalDeeplink");
        //closing the menu
        drawerLayout.closeDrawers();

        //if the dialog is already showing, dismissing it
        if(isSuggestionDialogShowing()) {
            loadingDialog.dismissIfShowing();
        }

        //hiding the static markers
        pinsController.setDropoffVisibility(View.GONE);
        pinsController.setPickupVisibility(View.GONE);

        //show contacting
        showDropoffContacting();

        //hiding the passengers bubble
        pinsController.setPassengersBubbleVisibility2(View.GONE);

        pinsController.setPassengerCount(deeplink.getPassengersCount());

        requestServiceBounds(new BaseRiderActivity.ServiceBoundsListener() {
            @Override
            public void onServiceBoundsReceived(List<ServiceArea> serviceAreas) {
                //set Origin
                if(deeplink.getOriginLatLng() != null) {
                    //proceed with deeplink
                    applyPickupDeeplink(deeplink);
                } else if (!TextUtils.isEmpty(deeplink.getOrigin()) ) {
                    geocodeAddress(deeplink.getOrigin(), new LatLngListener() {
                        @Override
                        public void onLocation(@Nullable LatLng latLng) {
                            // If geocoding fails, the current location stands in.
                            // setAccepted(true) makes applyPickupDeeplink show the deeplink's
                            // origin text rather than the reverse-geocoded line, even when
                            // geocoding succeeded.
                            deeplink.setOriginLatLng(latLng != null ? latLng : GeoUtils.toLatLng(getCurrentLocation2()));
                            deeplink.setAccepted(true);
                            applyPickupDeeplink(deeplink);
                        }
                    });
                } else {
                    requestAsyncLocation(new MapPointListener() {
                        @Override
                        public void onPointSelected(LatLng latLng) {
                            // The origin is read from getCurrentLocation2() when the callback
                            // fires, not taken from the point passed to it.
                            deeplink.setOriginLatLng(GeoUtils.toLatLng(getCurrentLocation2()));
                            applyPickupDeeplink(deeplink);
                        }
                    }, 5000L);
                }
            }
        }, false, new GetAccountFailure(getClass(), "processProposalDeeplink"));
    }

    /**
     * A valid deeplink is handled only outside a ride. With a dropoff in progress or an active
     * proposal, it goes ahead only after an open driverMarkerPanel is dismissed; if neither a
     * proposal nor that panel is showing, it is dropped without a message.
     */
    private void handleDeeplink(@NonNull ProposalDeeplink deeplink) {
        if(deeplink != null && deeplink.isValid()) {
            if(isDuringRide2()) {
                if(getAcceptedProposalController() != null && getAcceptedProposalController().hasAcceptedProposal()) {
                    showMessageDialog(getString(R.string.deeplinking_already_in_pickup_msg));
                } else {
                    showMessageDialog(getString(R.string.deeplinking_already_in_ride_msg));
                }
            } else if(dropoffProgressView.getVisibility() == View.VISIBLE ||
                    proposalState.isActiveProposal()) {
                if(proposalState.isProposalShowing()) {
                    showMessageDialog(getString(R.string.deeplinking_already_in_proposal_msg));
                } else if(driverMarkerPanel != null && driverMarkerPanel.isShowing()) {
                    driverMarkerPanel.dismissIfShowing();

                    awaitingPriceConfirmation = false;
                    getBottomButtons().reset();
                    rideStatusPoller.setReferFriendsButtonVisibility(View.VISIBLE);
                    resetPickup();

                    processProposalDeeplink(deeplink);
                }
            } else {
                processProposalDeeplink(deeplink);
            }
        }
        else {
            showMessageDialog(getString(R.string.deeplinking_wrong_link_msg));
        }
    }

    /**
     * driverMarkerPanel also holds this message dialog, so only one is shown at a time.
     * handleDeeplink treats an open message as a panel it may dismiss.
     */
    private void showMessageDialog(@NonNull String message){
        if(driverMarkerPanel != null && driverMarkerPanel.isShowing()) {
            driverMarkerPanel.dismissIfShowing();
        }
        driverMarkerPanel = AlertDialogs.showMessageDialog(this, message);
    }

    /**
     * A non-null listener is called once per response. It gets the first result's location, or
     * null on an error or on a null, empty or geometry-less result.
     */
    private void geocodeAddress(final String address, final LatLngListener listener) {

        GeocodeAddress request = new GeocodeAddress(address,
                getString(R.string.string_google_maps_api_key),
                new ResponseListener() {

                    @Override
                    public void onResponse(Object response) {
                        handleGeocodeResponse((GeocodeResultsMessage) response);
                    }

                    public void handleGeocodeResponse(GeocodeResultsMessage geocodeResult) {

                        //handling the error is done by the listener

                        if(listener != null) {
                            if (geocodeResult != null &&
                                    geocodeResult.getGeocodedAddressList() != null &&
                                    ! geocodeResult.getGeocodedAddressList().isEmpty() &&
                                    geocodeResult.getGeocodedAddressList().get(0) != null &&
                                    geocodeResult.getGeocodedAddressList().get(0).getGeometry() != null) {

                                listener.onLocation(GeoUtils.toLatLng(
                                        geocodeResult
                                                .getGeocodedAddressList()
                                                .get(0)
                                                .getGeometry()
                                                .getLocation()
                                ));
                            }
                            else {
                                listener.onLocation(null);
                            }
                        }
                    }
                },
                new ErrorListener() {

                    @Override
                    public void onErrorResponse(APIError error) {
                        if(listener != null) {
                            listener.onLocation(null);
                        }
                    }
                }
        );

        request.send();
    }

    /**
     * The pickup, including its map update, is fully applied before resolveDeeplinkDropoff runs,
     * so the dropoff chain always starts after the pickup is set.
     */
    private void applyPickupDeeplink(@NonNull ProposalDeeplink deeplink) {
        getPickupDropoffController().setAutoTextUpdate(false);
        dropoffSuggestionState = null;
        addressSource = null;
        pickupLatLng = deeplink.getOriginLatLng();

        getPickupDropoffController().updatePickupAddress2(pickupLatLng,
                pickupAddress -> {

                    setPickupAddress(pickupAddress);
                    currentLatLng = pickupLatLng;

                    getMapController().centerMapOn(pickupLatLng);
                    getMapController().setLocation3(pickupLatLng, "", false, 0, () -> {
                        //setting the autostrings
                        if(deeplink.isAccepted()){
                            getPickupDropoffController().setPickupAddress2(deeplink.getOrigin());
                        } else {
                            // Without the accepted flag, the resolved address line is shown,
                            // falling back to the deeplink's origin text when that line is empty.
                            getPickupDropoffController().setPickupAddress2(!TextUtils.isEmpty(pickupAddress.getAddressLine()) ?
                                    pickupAddress.getAddressLine() : deeplink.getOrigin());
                        }
                        resolveDeeplinkDropoff(deeplink);
                    });

                }, false);
    }

    /**
     * Same order as the origin: coordinates, then geocoded text, then the current location. Here
     * the current location is taken at once, without waiting for a location update.
     */
    private void resolveDeeplinkDropoff(@NonNull ProposalDeeplink deeplink) {
        if(deeplink.getDestinationLatLng() != null) {
            applyDeeplinkDropoff(deeplink);
        }
        else if(!TextUtils.isEmpty(deeplink.getDestination())) {
            geocodeAddress(deeplink.getDestination(), new LatLngListener() {
                @Override
                public void onLocation(@Nullable LatLng latLng) {
                    deeplink.setDestinationLatLng(latLng != null ? latLng : GeoUtils.toLatLng(getCurrentLocation2()));
                    // setCancelled(true) does for the destination what setAccepted does for the
                    // origin: applyDeeplinkDropoff then shows the deeplink's destination text.
                    deeplink.setCancelled(true);
                    applyDeeplinkDropoff(deeplink);
                }
            });
        }
        else {
            deeplink.setDestinationLatLng(GeoUtils.toLatLng(getCurrentLocation2()));
            applyDeeplinkDropoff(deeplink);
        }
    }

    private void applyDeeplinkDropoff(@NonNull ProposalDeeplink deeplink) {
        isAwaitingButton = false;

        getPickupDropoffController().setDescribeDropoffVisibility2(View.VISIBLE);
        getPickupDropoffController().updatePickupIcon(true);
        serviceArea = null;
        addressSource = null;
        dropoffLatLng = deeplink.getDestinationLatLng();
        LOG.debug2("setDeeplinkDropoff() mAddressType=DROPOFF latLng: " + dropoffLatLng);
        getPickupDropoffController().setAddressType(PlaceCategory.DROPOFF);

        getPickupDropoffController().updateDropoffAddress2(dropoffLatLng, new AddressListener() {
            @Override
            public void onAddressResolved(Address2 dropoffAddress) {
                handleDestinationAddress(dropoffAddress);
                getMapController().showDropoffMarker(dropoffLatLng);
                getMapController().setLocation3(dropoffLatLng, "",  false, 0, () -> {
                    if(deeplink.isCancelled()){
                        getPickupDropoffController().setDropoffAddress2(deeplink.getDestination());
                    } else {
                        getPickupDropoffController().setDropoffAddress2(!TextUtils.isEmpty(dropoffAddress.getAddressLine()) ?
                                dropoffAddress.getAddressLine() : deeplink.getDestination());
                    }
                    // The deeplink is stored before the request is sent. If a scheduled time is
                    // already set, a prescheduled ride is requested instead of a proposal.
                    proposalDeeplink = deeplink;
                    trackEvent("Request ride", (Map) null);
                    //check if the scheduledTime is already set
                    if(getPickupDropoffController() != null && getPickupDropoffController().getScheduledTime() != null) {
                        requestPrescheduledRide(false);
                    } else {
                        requestProposal2();
                    }
                });
            }
        }, false);
    }

}
