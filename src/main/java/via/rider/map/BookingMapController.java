/*
 * Runs the booking map by sharing its work among helpers built in the constructor:
 * MarkerController (routeDisplay) owns the pickup, dropoff, origin, destination, van and favorite
 * markers; MapCameraController (vanMapHelper) makes most camera moves; ServiceAreaController
 * (cameraController) owns the service-area polygons and area lookups; ProposalMapRenderer draws
 * proposal routes; PoiMarkerController handles POI markers. Touch and gesture callbacks go to the
 * camera, marker and service-area helpers, and touches also set flags that stop automatic camera
 * moves during a ride or while waiting for one. Two tracking modes share one switch-off: van
 * tracking, where van updates arrive through routeDisplay's callback, and current-location
 * tracking through the map's my-location listener. stopLocationTracking ends both, and is called
 * on any drag of more than 100 m and on every van location update. The current-location and
 * in-ride buttons are toggles whose type names the view their next click will show.
 */
package via.rider.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.mparticle.MParticle;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.FavoritePickupDropoffActivity;
import via.rider.activities.MapActivity;
import via.rider.dialogs.PoiBaseDialog.PoiSelectionListener;
import via.rider.components.CurrentLocationButton;
import via.rider.components.InRideLocationButton;
import via.rider.components.SingleClickListener;
import via.rider.eventbus.event.EventTango;
import via.rider.eventbus.event.RideStateEvent;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.response.RideStateMessage;
import via.rider.frontend.response.ServicePolygonsResponse;
import via.rider.listeners.ActionListener;
import via.rider.listeners.CompleteListener;
import via.rider.listeners.FlagListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.TouchListener;
import via.rider.listeners.api.CameraListener;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.CarLocationType;
import via.rider.model.MarkerType;
import via.rider.model.PlaceCategory;
import via.rider.model.StopPoint;
import via.rider.model.WeightedLocation;
import via.rider.presenter.ExpenseCodePresenter;
import via.rider.presenter.ProposalPresenter;
import via.rider.presenter.AddressInputMode;
import via.rider.repository.RideRepository;
import via.rider.repository.ZoomTrackingRepository;
import via.rider.util.AlertDialogs;
import via.rider.util.GeoUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.UiHelper;

/**
 * The MapController wrapping the camera, marker, service area, proposal and POI handling of the app map.
 */
public class BookingMapController extends MapController implements LocationChangeListener, TouchListener {
    /**
     * Camera helper built with the global camera listener; it makes the animated wait-for-ride and
     * in-ride camera moves, holds the padding offset and answers whether a point is far from its
     * last location.
     */
    protected MapCameraController vanMapHelper;
    /**
     * Marker helper; every marker getter here reads from it, and its callback is either
     * mapListener or this controller while van tracking runs.
     */
    protected MarkerController routeDisplay;
    /**
     * Service-area helper; it holds the polygons, answers area and allowed-location lookups and
     * gives the city camera position.
     */
    protected ServiceAreaController cameraController;
    /**
     * Toggle button for pickup plus current location versus pickup plus van. Its type names the
     * view the next click shows: LOCATION asks for the current location, CAR for the van.
     */
    private CurrentLocationButton currentLocationButton;
    /**
     * In-ride toggle between the van alone and the van-to-dropoff route. As with the other button,
     * the type names the view the next click shows.
     */
    private InRideLocationButton inRideLocationButton;
    /**
     * Set by startVanTracking and cleared by stopLocationTracking, including on every van
     * location update.
     */
    private boolean trackingVan;
    /**
     * True while the my-location listener installed by startCurrentLocationTracking is active.
     */
    private boolean trackingCurrentLocation;
    /**
     * Rider location at the last camera refit during current-location tracking, used to skip fixes
     * that moved 10 m or less. It is written only when a pickup marker exists, and
     * stopLocationTracking does not clear it.
     */
    private Location lastLocation;
    /**
     * Camera target at ACTION_DOWN, compared with the target at ACTION_UP to measure how far a
     * drag moved the map. It is cleared once a long drag stops tracking.
     */
    private LatLng lastTouchTarget = null;
    private PermissionsHelper permissionHelper = new PermissionsHelper();
    /**
     * Set on the first touch while the in-ride button is visible. While true, showVanInRideOnMap
     * makes no camera moves. It is cleared by a click on the in-ride button, by a touch while that
     * button is gone, or by resetRideMode.
     */
    private boolean mapMovedInRideMode = false;
    /**
     * Set on a touch while a ride id exists and the current-location button is visible. While
     * true, showVanInWaitForRideOnMap makes no camera moves. It is cleared by button clicks, by a
     * touch while the button is gone, or by resetRideMode.
     */
    private boolean mapMovedInWaitForRideMode = false;
    /**
     * Becomes true in onMapLoaded; no code here resets it.
     */
    private boolean mapLoaded = false;

    /**
     * May stay null. In that case logZoomClick leaves out the route attributes, clearRouteMarkers
     * does nothing and hasVisibleRoute returns false.
     */
    private RideRouteOverlay routeListener;
    /**
     * Draws origin, pickup and destination proposals and holds the proposal zoom mode.
     */
    private ProposalMapRenderer routeRequester;
    /**
     * POI marker helper, refreshed on every camera move.
     */
    private PoiMarkerController vanCameraHelper;
    /**
     * Receives van location changes: directly from routeDisplay once setMapListener runs, or
     * forwarded by onLocationChanged while van tracking runs.
     */
    private LocationChangeListener mapListener;
    /**
     * Holds the name of the last zoom mode, LOCATION or CAR, chosen by the wait-for-ride camera
     * views.
     */
    private ZoomTrackingRepository zoomTrackingRepository;
    /**
     * The presence of a ride id decides whether touches count as moving the map in wait-for-ride
     * mode and which screen name zoom clicks log.
     */
    private RideRepository rideRepository;

    /**
     * @param activity     The hosting activity
     * @param map          The map to base on
     * @param cameraHelper A global camera listener
     */
    public BookingMapController(final Activity activity, final GoogleMap map, final CameraListener cameraHelper) {
        // The superclass stores activity and map; every later line reads them through the
        // inherited fields.
        super(activity, map);
        // Top padding keeps camera fits and centering below the marker space at the top of the
        // map.
        map.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.map_marker_padding_top), 0, 0);
        map.setIndoorEnabled(false);
        LOG.debug("BOOK_FLOW, enableGestures 5");
        // Runs before the helpers exist; it only changes the map's UI settings.
        configureMapGestures();
        vanMapHelper = new MapCameraController(activity, map, cameraHelper);
        // The marker helper also receives this controller at creation time.
        routeDisplay = new MarkerController(activity, map, this);
        cameraController = new ServiceAreaController(activity, map);
        routeRequester = new ProposalMapRenderer(activity, map);
        vanCameraHelper = new PoiMarkerController(activity, map);
        zoomTrackingRepository = new ZoomTrackingRepository(activity);
        rideRepository = new RideRepository(activity);
    }

    public void setRouteListener(final RideRouteOverlay listener) {
        // Needed only for the route attributes in zoom logs and for clearRouteMarkers and
        // hasVisibleRoute.
        this.routeListener = listener;
    }

    /**
     * The listener is also handed to the marker controller as its callback. startVanTracking
     * later replaces that callback with this controller, which forwards to the listener.
     */
    public void setMapListener(final LocationChangeListener listener) {
        this.mapListener = listener;
        // Done here so the marker helper reports location changes straight to the new listener.
        // startVanTracking later replaces that callback with this controller.
        if (routeDisplay != null) {
            routeDisplay.setCallback(mapListener);
        }
    }

    @Override
    public void setMap(@NonNull final GoogleMap map) {
        // The new map goes to the superclass and to the camera, marker and service-area helpers.
        // The proposal renderer and POI helper keep the map they were built with.
        super.setMap(map);
        vanMapHelper.setMap(map);
        routeDisplay.setMap(map);
        cameraController.setMap(map);
    }

    /**
     * Logs a "zoom_click" event. For example, clicking the van view while waiting for ride 42 with
     * a route shown logs zoom_mode=carlocation, Ride_screen=wfr, Ride_id=42, Is_route_shown=yes,
     * plus is_route_tasks_shown set by the stop-marker count.
     */
    public void logZoomClick(@NonNull String zoomMode, @NonNull String rideScreen) {
        final Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("zoom_mode", zoomMode);
        eventAttributes.put("Ride_screen", rideScreen);

        // The ride id is added only when the repository holds one. The route flags are added only
        // when a route listener is set.
        if (rideRepository != null && rideRepository.getRideId().isPresent()) {
            eventAttributes.put("Ride_id", String.valueOf(rideRepository.getRideId().orElse(null)));
        }

        if (routeListener != null) {
            eventAttributes.put("Is_route_shown", routeListener.hasRoute() ? "yes" : "no");
            eventAttributes.put("is_route_tasks_shown", routeListener.hasMultipleStopMarkers() ? "yes" : "no");
        }

        logEvent("zoom_click", MParticle.EventType.Other, eventAttributes);
    }

    /**
     * The local current location button (show current location)
     *
     * @param currentButton Current location button
     */
    public void setCurrentLocationButton(@NonNull CurrentLocationButton currentButton) {
        this.currentLocationButton = currentButton;
        this.currentLocationButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clicks arriving after the activity reference is gone are ignored.
                if (activity == null) {
                    return;
                }

                // Two click paths. On the favorites screen, or when any of the pickup, dropoff and
                // van markers is missing, the click recenters on the rider. In MapActivity with
                // all three markers present, it toggles between pickup plus current location and
                // pickup plus van.
                if (activity instanceof FavoritePickupDropoffActivity || !hasAllLocations()) {
                    if (activity instanceof MapActivity) {
                        // The screen name is "set_pu" while choosing the pickup and "set_do"
                        // otherwise.
                        String locationMode = ((MapActivity) activity).getLocationMode() == StopPoint.PICKUP ? "set_pu" : "set_do";
                        logZoomClick("mylocation", locationMode);
                    }

                    // With location services off, the rider gets the settings prompt instead of a
                    // permission request.
                    if (GeoUtils.isLocationModeEnabled(activity)) {
                        // check for location permissions
                        permissionHelper.requestPermissionsWithListener(activity, 1, granted -> {
                            // A granted permission with no last known location leaves the camera
                            // where it is and posts no event.
                            if (granted) {
                                Location last = ViaRiderApplication.getInstance().getLastKnownLocation();
                                if (last != null) {
                                    animateToLocation(last);
                                    // The event is posted only after a real recenter.
                                    postEvent(new EventTango());
                                }
                            } else if (permissionHelper.isPermanentlyDenied(PermissionsHelper.locationPermissions)) {
                                // Permission not granted and permanently denied: offer to open the settings.
                                PermissionsHelper.showGoToSettingsDialog(activity, activity.getString(R.string.permission_location_prompt), goToSettings -> {
                                    LOG.debug("Permissions: open permissions settings = " + goToSettings);
                                    if (goToSettings) {
                                        PermissionsHelper.openAppSettings(activity);
                                    }
                                });
                            }
                        }, PermissionsHelper.locationPermissions);
                    } else {
                        // Location services are off, so the settings prompt is shown.
                        showLocationSettingsPrompt();
                    }
                } else if (activity instanceof MapActivity) {
                    // LOCATION means this click shows the pickup and current location, and that
                    // view then turns the button type to CAR.
                    if (currentLocationButton.getButtonType().equals(MarkerType.LOCATION)) {
                        LOG.debug("TRACKING_WAIT_FOR_RIDE, Click: Center on PU + Current Location");
                        // The button stays visible only while a van marker exists. Pulsing stops
                        // in both cases.
                        if (getVanMarker() != null) {
                            currentLocationButton.setVisibility(View.VISIBLE);
                            currentLocationButton.stopPulsing();
                        } else {
                            currentLocationButton.setVisibility(View.GONE);
                            currentLocationButton.stopPulsing();
                        }

                        String locationMode = ((MapActivity) activity).getLocationMode() == StopPoint.PICKUP ? "set_pu" : "set_do";
                        // Logged as "wfr" once a ride id exists; before that, the pickup/dropoff
                        // screen name is used.
                        logZoomClick("mylocation", rideRepository.getRideId().isPresent() ? "wfr" : locationMode);
                        // Clearing the flag lets showVanInWaitForRideOnMap follow the van again.
                        mapMovedInWaitForRideMode = false;
                        showPickupAndCurrentLocationInWaitForRide();
                    } else {
                        if (vanMapHelper != null) {
                            LOG.debug("TRACKING_WAIT_FOR_RIDE, Click: Center on PU + Van");
                            mapMovedInWaitForRideMode = false;

                            // True when the pickup is near the camera helper's last location;
                            // false when there is no pickup marker or it is far away.
                            boolean needZoomOut = getPickupMarker() != null && !vanMapHelper.isFarFromLastLocation(getPickupMarker().getPosition());

                            logZoomClick("carlocation", "wfr");
                            // Also turns the button type back to LOCATION and, when both markers
                            // exist, starts van tracking.
                            showPickupAndVanInWaitForRide(needZoomOut, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called for in-ride updates. It frames the van, or the pickup when no van marker exists yet,
     * to match the in-ride button's last click.
     */
    public void showVanInRideOnMap(@NonNull LatLng pickupLatLng, @Nullable LatLng dropOffLatLng) {
        // skip camera moves once the user has moved the map during the ride
        if (!mapMovedInRideMode) {
            LOG.debug("IN_RIDE, showVanInRideOnMap; " + pickupLatLng);
            LatLng vanLatLng = getVanMarker() != null ? getVanMarker().getPosition() : pickupLatLng;

            // A CAR_DROPOFF type means the last click chose the van alone, so the update keeps
            // that view. With any other type, or with no button, the van-to-dropoff route is
            // framed. The dropoff may be null here.
            if (inRideLocationButton != null && inRideLocationButton.getButtonType().equals(CarLocationType.CAR_DROPOFF)) {
                vanMapHelper.showVanLocation(vanLatLng, null);
            } else {
                // center on route
                vanMapHelper.showRoute(vanLatLng, dropOffLatLng, true);
            }
        }
    }

    /**
     * Keeps framing the pickup and the van while a ride is awaited, but only when the button type
     * is LOCATION, the type set by the pickup-and-van view.
     */
    public void showVanInWaitForRideOnMap() {
        LOG.debug("TRACKING_WAIT_FOR_RIDE, showVanInWaitForRideOnMap: mIsMapMovedInWaitForRideMode = " + mapMovedInWaitForRideMode);
        // skip camera moves once the user has moved the map while waiting for the ride
        if (!mapMovedInWaitForRideMode && currentLocationButton != null && currentLocationButton.getButtonType().equals(MarkerType.LOCATION)) {
            if (getPickupMarker() != null && getVanMarker() != null) {
                // needZoomOut is true when the pickup is near the helper's last location. The
                // camera helper's offset and the pickup marker height are passed with the two
                // positions.
                final boolean needZoomOut = !vanMapHelper.isFarFromLastLocation(getPickupMarker().getPosition());
                vanMapHelper.showRouteWithPadding(getVanMarker().getPosition(), getPickupMarker().getPosition(), needZoomOut, vanMapHelper.getOffset(), null, false, getPickupIndex());
            }
        }
    }

    public void setInRideLocationButton(@NonNull InRideLocationButton inRideLocationButton) {
        this.inRideLocationButton = inRideLocationButton;
        this.inRideLocationButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(final View v) {
                // Clicks are blocked for one second so a burst of taps cannot start overlapping
                // camera moves.
                v.setClickable(false);
                UiHelper.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 1000L);

                // The toggle works only inside MapActivity.
                if (activity == null || !(activity instanceof MapActivity)) {
                    return;
                }

                // Clearing the flag lets showVanInRideOnMap follow the van again.
                mapMovedInRideMode = false;

                // With no van marker the button hides itself, and the next touch then clears
                // mapMovedInRideMode.
                if (getVanMarker() == null) {
                    inRideLocationButton.setVisibility(View.GONE);
                } else {
                    inRideLocationButton.setVisibility(View.VISIBLE);

                    // Toggles the view. CAR_DROPOFF frames the van and the dropoff, then switches
                    // the type to CURRENT_CAR_LOCATION. Any other type centers on the van, then
                    // switches to CAR_DROPOFF.
                    if (inRideLocationButton.getButtonType().equals(CarLocationType.CAR_DROPOFF)) {
                        // With no dropoff marker, the click changes neither the camera nor the
                        // button type.
                        if (getDropoffMarker() != null) {
                            LOG.debug("IN_RIDE, center on car-dropoff");
                            inRideLocationButton.setButtonType(CarLocationType.CURRENT_CAR_LOCATION);
                            vanMapHelper.showRoute(getVanMarker().getPosition(), getDropoffMarker().getPosition(), true);

                            logZoomClick("routelocation", "in-ride");
                        }
                    } else {
                        LOG.debug("IN_RIDE, center on car");
                        inRideLocationButton.setButtonType(CarLocationType.CAR_DROPOFF);
                        vanMapHelper.showVanLocation(getVanMarker().getPosition(), null);

                        logZoomClick("mylocation", "in-ride");
                    }
                }
            }
        });
    }

    public void updateCurrentLocationButton() {
        // Stopping the pulse is the only update made.
        if (currentLocationButton != null) {
            currentLocationButton.stopPulsing();
        }
    }

    public void animateCamera(@NonNull LatLng first, @NonNull LatLng second, int padding, final GoogleMap.CancelableCallback callback) {
        // Fits both points with the given padding; the callback goes to the camera helper.
        vanMapHelper.showOriginAndDestination(first, second, padding, callback);
    }

    private boolean hasAllLocations() {
        // True only when pickup, dropoff and van markers all exist. The current-location button
        // uses it to tell the in-ride toggle apart from plain recentering.
        return getPickupMarker() != null && getDropoffMarker() != null && getVanMarker() != null;
    }

    private void startVanTracking() {
        LOG.debug("LOC_TRACKING: startVanTracking() 4");
        // Removes the my-location listener first, so both tracking modes are never active
        // together.
        stopLocationTracking();
        trackingVan = true;
        LOG.debug("LOC_TRACKING: startVanTracking()");
        // From now on, van updates come to onLocationChanged here, which stops tracking and
        // forwards them to mapListener.
        routeDisplay.setCallback(this);
    }

    public void startCurrentLocationTracking() {
        LOG.debug("LOC_TRACKING: stopLocationTracking() 5");
        // Clears any van tracking before the my-location listener is installed.
        stopLocationTracking();
        if (map != null) {
            LOG.debug("LOC_TRACKING: startCurrentLocationTracking()");
            trackingCurrentLocation = true;
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    LOG.debug("LOC_TRACKING: onMyLocationChange");
                    // The camera refits only on the first fix or after the rider moves more than
                    // 10 m. For example, a fix 8 m from lastLocation is skipped and one 12 m away
                    // refits. Without a pickup marker nothing moves and lastLocation stays
                    // unchanged, so every fix is checked again.
                    if (lastLocation == null || (lastLocation != null && location.distanceTo(lastLocation) > 10)) {
                        if (getPickupMarker() != null) {
                            vanMapHelper.showMyLocationAndPickup(getPickupMarker().getPosition(), location, null, getPickupIndex());

                            lastLocation = location;
                        }
                    }
                }
            });
        }
    }

    public void stopLocationTracking() {
        // Both flags and the my-location listener are cleared. routeDisplay's callback is left as
        // it is, so van updates keep reaching onLocationChanged.
        trackingVan = false;
        trackingCurrentLocation = false;
        if (map != null) {
            map.setOnMyLocationChangeListener(null);
        }
    }

    public void updateLocationButton() {
        Location last = ViaRiderApplication.getInstance().getLastKnownLocation();
        // Returns without a change when there is no button, no map or no known location.
        if (currentLocationButton == null || map == null || last == null) {
            return;
        }

        LatLng cameraTarget = getCameraTarget();
        // A Location is built from the camera target so distanceTo gives the rider's distance from
        // the map center in meters.
        Location camera = new Location("");
        camera.setLatitude(cameraTarget.latitude);
        camera.setLongitude(cameraTarget.longitude);

        // Under 0.3 m means the camera is centered on the rider, so the button is reset to full
        // scale and hidden. Otherwise a hidden button is shown again.
        if (last.distanceTo(camera) < 0.3f) {
            currentLocationButton.setScaleX(1);
            currentLocationButton.setScaleY(1);
            currentLocationButton.setVisibility(View.GONE);
            currentLocationButton.stopPulsing();
        } else if (currentLocationButton.getVisibility() == View.GONE) {
            currentLocationButton.setVisibility(View.VISIBLE);
        }

        // Pulse when the current location is off-screen
        final LatLngBounds latLngBounds = getVisibleBounds();
        // For example, when getVisibleBounds falls back to the (0, 0) bounds, any real location is
        // outside them, so the button pulses.
        if (!latLngBounds.contains(new LatLng(last.getLatitude(), last.getLongitude()))) {
            currentLocationButton.startPulsing();
        } else {
            currentLocationButton.stopPulsing();
        }
    }

    /**
     * Update current location button
     */
    @SuppressLint("CheckResult")
    public void checkCurrentLocation(final AddressInputMode.ButtonType addressMode) {
        //noinspection ResultOfMethodCallIgnored
        Observable.create((ObservableOnSubscribe<Optional<Location>>) emitter ->
                emitter.onNext(Optional.ofNullable(ViaRiderApplication.getInstance().getLastKnownLocation())))
                .subscribeOn(io.reactivex.schedulers.Schedulers.trampoline())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Optional<Location>>) loc -> updateCurrentLocationState(addressMode, loc),
                        (Consumer<Throwable>) throwable -> LOG.debug(throwable.getMessage()));
    }

    /**
     * Update current location button state
     *
     * @param loc current location
     */
    private void updateCurrentLocationState(final AddressInputMode.ButtonType addressMode, Optional<Location> loc) {
        // With no current-location button, nothing changes.
        if (currentLocationButton != null) {
            // A hidden button switches to CAR when a van exists and location services are off,
            // since the rider's own location cannot be shown.
            if (currentLocationButton.getVisibility() == View.GONE && getVanMarker() != null
                    && !GeoUtils.isLocationModeEnabled(ViaRiderApplication.getInstance())) {
                currentLocationButton.setButtonType(MarkerType.CAR);
            }

            // In CAR type the button always stays visible and still; the distance and bounds
            // checks below are skipped.
            if (currentLocationButton.getButtonType().equals(MarkerType.CAR)) {
                currentLocationButton.stopPulsing();
                currentLocationButton.setVisibility(View.VISIBLE);
                return;
            }

            if (map == null) {
                return;
            }

            LatLng cameraTarget = getCameraTarget();
            Location camera = new Location("");
            camera.setLatitude(cameraTarget.latitude);
            camera.setLongitude(cameraTarget.longitude);

            // Starts at the 0.3 m threshold so that a missing location never counts as centered.
            // With no location, the check below is false and the button is not hidden.
            float locDistance = 0.3f;
            if (loc.isPresent()) {
                locDistance = loc.get().distanceTo(camera);
            }

            LOG.debug("CHECK_CURRENT_LOCATION, currLocation = " + loc + ", cameraTarget = " + cameraTarget + ", distance = " + locDistance);

            // The button is hidden on the rider only while there is no van marker. With a van, it
            // stays as the way back to the van view.
            if (locDistance < 0.3f && getVanMarker() == null) {
                currentLocationButton.setScaleX(1);
                currentLocationButton.setScaleY(1);
                currentLocationButton.setVisibility(View.GONE);
                currentLocationButton.stopPulsing();
            } else if (currentLocationButton.getVisibility() == View.GONE) {
                currentLocationButton.setVisibility(View.VISIBLE);
            }

            // Pulse when the current location is off-screen, except in dropoff mode
            final LatLngBounds latLngBounds = getVisibleBounds();
            // The pulse stops when the location is unknown, while choosing the dropoff, or when
            // the location is on screen. It starts only when a known location is off screen during
            // pickup choice.
            if (!loc.isPresent() || (addressMode == AddressInputMode.ButtonType.DROPOFF)
                    || latLngBounds.contains(new LatLng(loc.get().getLatitude(), loc.get().getLongitude()))) {
                currentLocationButton.stopPulsing();
            } else {
                currentLocationButton.startPulsing();
            }
        }
    }

    /**
     * Show location settings
     */
    protected void showLocationSettingsPrompt() {
        // The positive button opens the system location settings. Cancel has no listener and only
        // closes the dialog.
        AlertDialogs.showTitledDialog(activity, getResources().getString(R.string.please_enable_location),
                getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(locationSettings);
                    }
                }, getResources().getString(R.string.cancel), null, false);
    }

    public void configureMapGestures() {
        // With no map, only a debug line is logged.
        if (map != null) {
            // zoom and scroll gestures are disabled while touch exploration is on
            AccessibilityManager accessibilityManager = (AccessibilityManager) ViaRiderApplication.getInstance()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Touch exploration is a screen-reader mode in which drag gestures would otherwise
            // move the map.
            boolean isAccessibilityEnabled = accessibilityManager.isTouchExplorationEnabled();
            final UiSettings uiSettings = map.getUiSettings();
            uiSettings.setCompassEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);

            // Every gesture is switched off here, including rotate and tilt above, and then only
            // zoom and scroll are turned back on below.
            uiSettings.setAllGesturesEnabled(false);

            // re-enable zoom and scroll gestures
            uiSettings.setZoomGesturesEnabled(!isAccessibilityEnabled);
            uiSettings.setScrollGesturesEnabled(!isAccessibilityEnabled);

            uiSettings.setMapToolbarEnabled(false);
        } else {
            LOG.debug("BOOK_FLOW, mGoogleMap == null");
        }
    }

    /**
     * Called once the map has loaded its first frame.
     */
    public void onMapLoaded() {
        // Set once; nothing here resets it, even when setMap installs another map.
        mapLoaded = true;
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    /**
     * Whether the controller has a map to work on.
     */
    public boolean isInitialized() {
        // True whenever a map reference is held, whether or not it has finished loading.
        return map != null;
    }

    /**
     * Moves the camera to the position at once.
     */
    public void setCameraPosition(@NonNull CameraPosition cameraPosition) {
        if (map != null) {
            // Moves at once with no animation; nothing happens without a map.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Turns the rider's map gestures on (as configureMapGestures sets them) or off.
     */
    public void setMapControlsEnabled(boolean enabled) {
        // Enabling goes back to configureMapGestures, so touch exploration still keeps zoom and
        // scroll off.
        if (enabled) {
            configureMapGestures();
        } else {
            disableGestures();
        }
    }

    /**
     * Brings the service areas and points of interest up to date with the current camera.
     */
    public void refreshCamera() {
        if (map != null) {
            // Replays the current camera position through onCameraMove, which updates the service
            // areas and then the POI markers.
            onCameraMove(map.getCameraPosition());
        }
    }

    public void disableGestures() {
        // Disables every gesture; configureMapGestures is the way to turn them back on.
        if (map != null) {
            final UiSettings uiSettings = map.getUiSettings();
            uiSettings.setAllGesturesEnabled(false);
        } else {
            LOG.debug("BOOK_FLOW, googleMap == null");
        }
    }

    @Override
    public void onZoom(double oldValue) {
        // Each gesture callback goes in the same order to the camera, marker and service-area
        // helpers. The proposal and POI helpers get none of them.
        vanMapHelper.onZoom(oldValue);
        routeDisplay.onZoom(oldValue);
        cameraController.onZoom(oldValue);
    }

    @Override
    public void onDoubleTap() {
        LOG.debug("IN_RIDE_SCROLL, onDoubleTap()");
        vanMapHelper.onDoubleTap();
        routeDisplay.onDoubleTap();
        cameraController.onDoubleTap();
    }

    @Override
    public void onPan(float dx, float dy) {
        vanMapHelper.onPan(dx, dy);
        routeDisplay.onPan(dx, dy);
        cameraController.onPan(dx, dy);
    }

    @Override
    public void onPanMultiTouch() {
        vanMapHelper.onPanMultiTouch();
        routeDisplay.onPanMultiTouch();
        cameraController.onPanMultiTouch();
    }

    @Override
    public void onScaleEnded(boolean isManuallyZoomed) {
        vanMapHelper.onScaleEnded(isManuallyZoomed);
        routeDisplay.onScaleEnded(isManuallyZoomed);
        cameraController.onScaleEnded(isManuallyZoomed);
    }

    @Override
    public void onScrollEnd() {
        LOG.debug("IN_RIDE_SCROLL, onScrolled()");
        vanMapHelper.onScrollEnd();
        routeDisplay.onScrollEnd();
        cameraController.onScrollEnd();
    }

    @Override
    public void onTouchDown(float x, float y) {
        vanMapHelper.onTouchDown(x, y);
        routeDisplay.onTouchDown(x, y);
        cameraController.onTouchDown(x, y);

        // Runs after the helpers see the touch, so each mode can record that the rider moved the
        // map.
        checkMapMovedInRideMode();
        checkMapMovedInWaitForRideMode();
    }

    private void checkMapMovedInRideMode() {
        // On the first touch while the in-ride button is visible, the flag is set and the button
        // type flips. For example, while the van alone is shown (CAR_DROPOFF), the type becomes
        // CURRENT_CAR_LOCATION, so the next click returns to the van view.
        if (inRideLocationButton != null && inRideLocationButton.getVisibility() == View.VISIBLE && !mapMovedInRideMode) {
            LOG.debug("IN_RIDE, checkMapMovedInRideMode, change button type");
            mapMovedInRideMode = true;
            CarLocationType buttonType = inRideLocationButton.getButtonType() == CarLocationType.CAR_DROPOFF ?
                    CarLocationType.CURRENT_CAR_LOCATION : CarLocationType.CAR_DROPOFF;
            inRideLocationButton.setButtonType(buttonType);
        } else if (inRideLocationButton != null && inRideLocationButton.getVisibility() == View.GONE) {
            mapMovedInRideMode = false;
        }
    }

    private void checkMapMovedInWaitForRideMode() {
        // Only counts while a ride id exists. A null Optional is checked as well as an empty one.
        if (rideRepository.getRideId() != null && rideRepository.getRideId().isPresent()) {
            // A touch while the button is visible stops automatic pickup-and-van framing until the
            // button is clicked.
            if (currentLocationButton != null && currentLocationButton.getVisibility() == View.VISIBLE && !mapMovedInWaitForRideMode) {
                LOG.debug("TRACKING_WAIT_FOR_RIDE, checkMapMovedInWaitForRideMode = true");
                mapMovedInWaitForRideMode = true;
            } else if (currentLocationButton != null && currentLocationButton.getVisibility() == View.GONE) {
                LOG.debug("TRACKING_WAIT_FOR_RIDE, checkMapMovedInWaitForRideMode = false");
                mapMovedInWaitForRideMode = false;
            }
        }
    }

    public void setAreaType(ServiceAreaController.AreaType areaType) {
        // Forwards the area type to the service-area helper through its setMapController method.
        cameraController.setMapController(areaType);
    }

    /**
     * @return {@code true} if there are no areas to track
     */
    public boolean hasNoAreas() {
        return cameraController.hasNoAreas();
    }

    /**
     * Show the polygon areas based on the settings loaded
     */
    public void applyServiceArea(ServicePolygonsResponse result) {
        // Hands the loaded polygons to the service-area helper, which decides what to draw.
        cameraController.loadSettings(result);
    }

    /**
     * Update the current camera position from the map after a change
     *
     * @param cameraPosition The position change
     */
    public void onCameraMove(CameraPosition cameraPosition) {
        // Service areas are updated before the POI markers.
        cameraController.onCameraMoved(cameraPosition);
        vanCameraHelper.updatePoiMarkers();
    }


    public boolean isCameraInServiceArea() {
        // Asks the service-area helper about the current camera target.
        return cameraController.isCameraInServiceArea();
    }

    public boolean isInServiceArea(LatLng latLng) {
        return cameraController.isInServiceArea(latLng);
    }

    public String getDestinationBlockedMessage() {
        return cameraController.getDestinationBlockedMessage();
    }

    public void setDimmed(boolean dimmed) {
        cameraController.setDimmed(dimmed);
    }

    public ServiceArea findAreaAt(LatLng point, boolean countPartial) {
        return cameraController.findAreaAt(point, countPartial);
    }

    public ServiceArea findWhitelistedAreaAt(LatLng point) {
        // Returns null when there is no service-area helper.
        return cameraController != null ? cameraController.findWhitelistedAreaAt(point) : null;
    }

    @Nullable
    public List<ServiceArea> getAreas() {
        // May be null, as annotated.
        return cameraController.getAreas();
    }

    public void setLoading(boolean loading) {
        cameraController.setLoading(loading);
    }

    public CameraPosition getCityCameraPosition(Context context) {
        // Used by resetPickupCamera as the fallback position for the pickup camera update.
        return cameraController.getCityCameraPosition(context);
    }

    public CameraUpdate getCameraUpdateForMarker(Marker marker, boolean shouldUseMapZoom, CameraPosition cameraPosition) {
        // shouldUseMapZoom is the flag resetPickupCamera receives as animated.
        return cameraController.getCameraUpdateForMarker(marker, shouldUseMapZoom, cameraPosition);
    }

    public void moveCameraToStartPosition(@NonNull LatLng from) {
        vanMapHelper.moveCameraToStartPosition(from);
    }

    public void setLastLocation(Location location) {
        // Only the camera helper's copy is updated; the lastLocation field here keeps its own
        // value.
        vanMapHelper.setLastLocation(location);
    }

    /**
     * Zoom to a location with specific options
     *
     * @param point     The point to center on
     * @param padding   The screen padding
     * @param callback  The completion callback
     */
    public void animateCameraTo(LatLng point, String address, boolean showRightBottom, int padding, ActionListener callback) {
        // The address and showRightBottom flag go unchanged to the camera helper.
        vanMapHelper.animateCameraTo(point, address, showRightBottom, padding, callback);
    }

    /**
     * Zoom to the last location
     *
     * @param shouldUseCityZoom Use city-wide zoom
     * @param padding           The bounds padding to use
     * @param callback          The completion callback
     */
    public void centerOnLastKnownLocation(boolean shouldUseCityZoom, int padding, ActionListener callback) {
        // The padding and city-zoom flag go to the camera helper, which decides the zoom.
        vanMapHelper.centerOnLastKnownLocation(shouldUseCityZoom, padding, callback);
    }

    /**
     * Get the visible bounds of the map
     *
     * @return The visible bounds
     */
    public LatLngBounds getVisibleBounds() {
        LatLngBounds bounds;
        try {
            // Reads the region currently on screen from the map projection.
            bounds = map.getProjection().getVisibleRegion().latLngBounds;
        } catch (IllegalArgumentException e) {
            // fall back to bounds around (0, 0)
            bounds = LatLngBounds.builder().include(new LatLng(0D, 0D)).build();
        }
        return bounds;
    }

    /**
     * Animate to a zoomed-in current location
     *
     * @param location The current location
     */
    public void animateToLocation(@NonNull Location location) {
        // @NonNull is not enforced at run time, so a null location is ignored here.
        if (location != null) {
            vanMapHelper.animateToLocation(location);
        }
    }

    public void animateToLatLng(@NonNull LatLng latLng) {
        // Animates to the point with the camera helper's own zoom rules.
        vanMapHelper.animateToLatLng(latLng);
    }

    public void showWaitForRideInitialLocation() {
        LOG.debug("TRACKING_WAIT_FOR_RIDE: showWaitForRideInitialLocation");
        // The current-location button must already be set, because it is used with no null check
        // here and in both views below.
        currentLocationButton.setVisibility(View.VISIBLE);

        // check for pickup area
        if (getVanMarker() != null && getPickupMarker() != null) {
            // A pickup far from the last location opens on the pickup and the van. Otherwise, or
            // when the van or pickup is missing, it opens on the pickup and the rider.
            final boolean needZoomOut = vanMapHelper.isFarFromLastLocation(getPickupMarker().getPosition());
            if (needZoomOut) {
                showPickupAndVanInWaitForRide(false, null);
            } else {
                showPickupAndCurrentLocationInWaitForRide();
            }
        } else {
            showPickupAndCurrentLocationInWaitForRide();
        }
    }

    private void showPickupAndCurrentLocationInWaitForRide() {
        // CAR type means the next click switches to the van view. LOCATION is stored as the
        // current zoom mode.
        currentLocationButton.setButtonType(MarkerType.CAR);
        zoomTrackingRepository.setZoomMode(MarkerType.LOCATION.name());

        Marker pu = getPickupMarker();
        // When the pickup is far from the rider, or location services are off, only the pickup is
        // shown and tracking stops, so no fix can pull the camera back to the rider.
        if (pu != null && (vanMapHelper.isFarFromLastLocation(pu.getPosition()) || !GeoUtils.isLocationModeEnabled(activity))) {
            // zoom on PU only
            LOG.debug("TRACKING_WAIT_FOR_RIDE: showPickupAndCurrentLocationInWaitForRide (location far)");
            stopLocationTracking();
            animateToLatLng(pu.getPosition());
        } else {
            // zoom PU + current location
            Location currentLoc = ViaRiderApplication.getInstance().getLastKnownLocation();
            LOG.debug("TRACKING_WAIT_FOR_RIDE: showPickupAndCurrentLocationInWaitForRide show rider + pickup, currentLoc = "
                    + currentLoc + ", pu = " + getPickupMarker());

            // With a pickup, both points are framed and current-location tracking keeps refitting
            // them. With no pickup, the camera centers on a known location. With neither, the
            // camera stays.
            if (pu != null && pu.getPosition() != null) {
                vanMapHelper.showMyLocationAndPickup(pu.getPosition(), currentLoc, null, getPickupIndex());
                startCurrentLocationTracking();
            } else if (currentLoc != null) {
                animateToLocation(currentLoc);
            }
        }
    }

    private void showPickupAndVanInWaitForRide(boolean needZoomOut, CompleteListener mIsInnerCallback) {
        LOG.debug("TRACKING_WAIT_FOR_RIDE: showPickupAndVanInWaitForRide, includeCurrentLocation = " + needZoomOut + ", pu = " + getPickupMarker() + ", van = " + getVanMarker());
        // CAR is stored as the zoom mode, and the button type LOCATION makes the next click show
        // the rider.
        zoomTrackingRepository.setZoomMode(MarkerType.CAR.name());
        currentLocationButton.setButtonType(MarkerType.LOCATION);

        // The camera move, the callback and van tracking all happen only when both markers exist.
        // Otherwise only the zoom mode and button type change.
        if (getVanMarker() != null && getPickupMarker() != null) {
            // zoom PU + van
            vanMapHelper.showRouteWithPadding(getVanMarker().getPosition(), getPickupMarker().getPosition(), needZoomOut, vanMapHelper.getOffset(), mIsInnerCallback, false, getPickupIndex());
            startVanTracking();
        }
    }

    public void resetPickupAnimation(@NonNull LatLng position) {
        // Delegates to the camera helper with the given position.
        vanMapHelper.resetPickupAnimation(position);
    }

    public void resetPickupCamera(boolean animated, Context context) {
        CameraPosition cameraPosition = getCityCameraPosition(context);
        LOG.debug("BOOK_FLOW, disableGestures 3");
        // Gestures are turned off before the animation, and configureMapGestures turns them back
        // on.
        disableGestures();
        animatePickupCamera(getCameraUpdateForMarker(getOriginMarker(), animated, cameraPosition));
    }

    public void animatePickupCamera(CameraUpdate update) {
        // Runs the given update through the camera helper.
        vanMapHelper.animatePickupCamera(update);
    }

    /**
     * Sets a ride state listener
     *
     * @param listener The ride state event
     */
    public void setRideStateListener(final RideStateEvent listener) {
        // The listener tells the marker helper which address type is being chosen; setAddressType
        // builds one from a place category.
        routeDisplay.setRideStateListener(listener);
    }

    /**
     * Load favorite locations
     *
     * @param favorites Favorite locations to show
     */
    public void showFavoriteMarkers(@NonNull PlaceCategory favorites) {
        // The given category goes to the marker helper, which draws its favorite markers.
        routeDisplay.showFavoriteMarkers(favorites);
    }

    /**
     * Remove favorite location markers
     */
    public void clearFavoriteMarkers() {
        routeDisplay.clearFavoriteMarkers();
    }

    public void showServiceArea() {
        if (cameraController != null) {
            // Shows the dimming polygons, if the service-area helper exists.
            cameraController.showDimPolygons();
        }
    }

    public void hideServiceArea() {
        if (cameraController != null) {
            cameraController.hideDimPolygons();
        }
    }

    /**
     * Shows the pickup info
     */
    public void showPickupInfo() {
        // Opens the pickup label. resetPickupOffset closes it and zeros the camera offset.
        routeDisplay.showPickupInfo();
    }

    /**
     * Show the take me from label on top of the origin marker
     */
    public void showOriginInfo() {
        // resetOriginOffset closes this label and zeros the camera offset.
        routeDisplay.showOriginInfo();
    }

    /**
     * Show the take me to label on top of the destination marker
     */
    public void showDestinationInfo() {
        // resetDestinationOffset closes this label and zeros the camera offset.
        routeDisplay.showDestinationInfo();
    }

    /**
     * Get the favorite icon offset for list alignment
     *
     * @param type The favorite type
     * @return The offset
     */
    public int getFavoriteIndex(@NonNull String type) {
        // The offset comes from the marker helper for the given favorite type.
        return routeDisplay.getFavoriteIndex(type);
    }

    /**
     * Update all markers aligned with the map
     */
    public void refreshMarkers() {
        // The marker helper redraws the favorites that match the address type set by
        // setAddressType.
        routeDisplay.refreshMarkers();
    }

    /**
     * Set pickup marker
     *
     * @param point      The pickup point
     * @param supplier   The underlying supplier icon
     * @param runOverlap Whether to handle overlapping PU and DO
     */
    public void setPickupMarker(LatLng point, RideSupplier supplier, boolean runOverlap) {
        // The runOverlap flag goes to the marker helper with the point and supplier.
        routeDisplay.setPickupMarker(point, supplier, runOverlap);
    }

    /**
     * Set dropoff marker
     *
     * @param point The dropoff point
     */
    public void setDropoffLocation(LatLng point) {
        // Despite its name, this sets the dropoff marker.
        routeDisplay.setDropoffMarker(point);
    }

    /**
     * Remove the dropoff marker
     */
    public void removeDropoffMarker() {
        // Only the dropoff marker goes; its label and the destination marker stay until removed.
        routeDisplay.removeDropoffMarker();
    }

    /**
     * Remove the pickup marker
     */
    public void removePickupMarker() {
        // Only the pickup marker goes; its label is removed by removePickupLabelMarker.
        routeDisplay.removePickupMarker();
    }

    /**
     * Center origin on the map
     */
    public void centerOriginOnCamera() {
        // The marker helper centers the origin marker on the camera.
        routeDisplay.centerOriginOnCamera();
    }

    public void setOriginMarker(LatLng point) {
        // Places the origin pin at the given point.
        routeDisplay.setOriginMarker(point);
    }

    public void removeOriginMarker() {
        // Removes only the origin pin.
        routeDisplay.removeOriginMarker();
    }

    public void removePickupLabelMarker() {
        // Removes the pickup label marker alone.
        routeDisplay.removePickupLabelMarker();
    }

    public void setDestinationMarker(LatLng point) {
        // The marker gets a flag saying whether the point lies inside a service area.
        routeDisplay.setDestinationMarker(point, isInServiceArea(point));
    }

    public void removeDropoffLabelMarker() {
        // Removes the dropoff label marker alone.
        routeDisplay.removeDropoffLabelMarker();
    }

    public void removeDestinationMarker() {
        // Removes only the destination marker.
        routeDisplay.removeDestinationMarker();
    }

    public void removeAllMarkers() {
        // Removes every marker the marker helper holds.
        routeDisplay.removeAllMarkers();
    }

    public void clearVanAndStopTracking() {
        // The van markers are removed before tracking stops.
        routeDisplay.clearVanMarkers();
        LOG.debug("LOC_TRACKING: stopLocationTracking() 1");
        stopLocationTracking();
    }

    public Marker getPickupMarker() {
        // Each marker getter may return null when that marker is absent; the callers here check
        // for that.
        return routeDisplay.getPickupMarker();
    }

    public Marker getDropoffMarker() {
        return routeDisplay.getDropoffMarker();
    }

    public Marker getOriginMarker() {
        return routeDisplay.getOriginMarker();
    }

    public Marker getDestinationMarker() {
        return routeDisplay.getDestinationMarker();
    }

    public Marker getVanMarker() {
        return routeDisplay.getVanMarker();
    }

    /**
     * Update the map with new ride state coming from a heartbeat
     *
     * @param result   The heartbeat response
     * @param isZoomIn Whether to zoom in
     */
    public void onHeartbeatResponse(RideStateMessage result, boolean isZoomIn) {
        // The heartbeat result and zoom flag go to the marker helper.
        routeDisplay.onHeartbeatResponse(result, isZoomIn);
    }

    public void setOffset(int offset) {
        // This offset is what vanMapHelper.getOffset returns when the wait-for-ride views frame
        // the van and pickup.
        vanMapHelper.setOffset(offset);
    }

    public void resetPickupOffset() {
        // Each reset closes its info label, then zeros the shared camera offset.
        routeDisplay.hidePickupInfo();
        setOffset(0);
    }

    public void resetOriginOffset() {
        routeDisplay.hideOriginInfo();
        setOffset(0);
    }

    public void resetDestinationOffset() {
        routeDisplay.hideDestinationInfo();
        setOffset(0);
    }

    @Override
    public void onTouch(MotionEvent event) {
        // A null event is ignored.
        if (event == null) {
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LOG.debug("USER INTERACTION WITH MAP: ACTION_DOWN");
                if (map != null) {
                    // Records where the camera stood when the gesture began.
                    lastTouchTarget = map.getCameraPosition().target; // Save where the last touch (which starts the movement) started at;
                }
                break;
            case MotionEvent.ACTION_UP:
                LOG.debug("USER INTERACTION WITH MAP: ACTION_UP");
                if (lastTouchTarget != null && map != null) {
                    // Computed in meters over the sphere. For example, a pan that shifts the
                    // center 150 m stops tracking, while a 60 m pan leaves it running.
                    double dist = SphericalUtil.computeDistanceBetween(map.getCameraPosition().target, lastTouchTarget);
                    if (dist > 100) {
                        LOG.debug("USER INTERACTION WITH MAP: ACTION_UP. Stopping tracking van/user location");
                        // Cleared so a later up event without a new down event cannot stop
                        // tracking again. After a short drag the value stays until the next down
                        // event replaces it.
                        lastTouchTarget = null;
                        LOG.debug("LOC_TRACKING: stopLocationTracking() 2");
                        stopLocationTracking(); // Stop tracking the van when the user moves the map
                    }
                }
                break;
            default:
                break;
        }
    }

    public void addCameraListener(@NonNull ScrollListener listener) {
        // Registers the listener with the camera helper.
        vanMapHelper.addCameraListener(listener);
    }

    public void removeCameraListener(@NonNull ScrollListener listener) {
        // Removes the listener from the camera helper.
        vanMapHelper.removeCameraListener(listener);
    }

    /**
     * Show the dropoff info and van on the map
     */
    public void showDropoffInfoAndVan() {
        // Only the dropoff info is shown; the van is not touched here.
        routeDisplay.showDropoffInfo();
    }

    public void hideDropoffInfoAndVan() {
        // Only the dropoff info is hidden.
        routeDisplay.hideDropoffInfo();
    }

    @Override
    public void onLocationChanged(@NonNull WeightedLocation location, @Nullable LatLng preVanLocation, @Nullable LatLng newVanLocation) {
        // Called by the marker helper after startVanTracking. Every van update ends both tracking
        // modes before the listener hears of it.
        LOG.debug("CHECK_ZOOM_MODES, GMC onVanLocationChanged");
        stopLocationTracking();
        if (mapListener != null) {
            // With no map listener set, the update only stops tracking.
            mapListener.onLocationChanged(location, preVanLocation, newVanLocation);
        }
    }

    public void resetRideMode () {
        LOG.debug("TRACKING_WAIT_FOR_RIDE, resetRideMode");
        // Both flags are cleared, so automatic camera moves resume in either mode.
        mapMovedInWaitForRideMode = false;
        mapMovedInRideMode = false;
    }

    /**
     * The caller must already hold a location permission; the lint check for it is suppressed.
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(anyOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
    public void setMyLocationVisible(boolean visible) {
        LOG.debug("Change my location dot visibility = " + visible);

        if (map != null) {
            // Shows or hides the map's blue location dot.
            map.setMyLocationEnabled(visible);
        }
    }

    public Point getScreenPoint(Marker marker) {
        // Gives null for a null marker. For any other marker the map is read directly, so a map
        // must be set.
        return marker != null ? map.getProjection().toScreenLocation(marker.getPosition()) : null;
    }

    public float getZoom() {
        // With no map, it reports a zoom of 17.
        return map != null ? map.getCameraPosition().zoom : 17.0f;
    }

    public void setPickupIcon(final Drawable drawable) {
        // The drawable goes to the marker helper.
        routeDisplay.setPickupIcon(drawable);
    }

    public void setOriginIcon(final Drawable pickup) {
        routeDisplay.setOriginIcon(pickup);
    }

    public void setDropoffIcon(final Drawable drawable) {
        routeDisplay.setDropoffIcon(drawable);
    }

    public void checkLocationAsync(LatLng location, FlagListener listener, RideSupplier supplier, RideSupplier... allowed) {
        // The listener is answered by the service-area helper for the given supplier and allowed
        // suppliers.
        cameraController.checkLocationAsync(location, listener, supplier, allowed);
    }

    public boolean isLocationAllowed(LatLng location) {
        // A location is allowed for any of these five suppliers.
        return cameraController.isLocationAllowed(location, RideSupplier.SHARED_TAXI, RideSupplier.FLEX,
                RideSupplier.VIA, RideSupplier.VIA_EXPRESS, RideSupplier.VIA_PRIVATE);
    }

    public boolean isVanVisible() {
        Marker vanMarker = routeDisplay.getVanMarker();
        // False both with no van marker and with a hidden one.
        return vanMarker != null && vanMarker.isVisible();
    }

    public boolean isCameraMoving() {
        // Reports whether the camera helper marks the last move as made by the user.
        return vanMapHelper.isMovedByUser();
    }

    public void onRequestError(APIError apiError) {
        if (routeDisplay != null) {
            routeDisplay.onRequestError(apiError);
        }
    }

    public int getPickupIndex() {
        // The value is the pickup marker height, or 0 without a marker helper. The wait-for-ride
        // views pass it to the camera helper.
        return routeDisplay != null ? routeDisplay.getPickupHeight() : 0;
    }

    public int getVanIndex() {
        // Returns the same value as getVanHeight.
        return routeDisplay != null ? routeDisplay.getVanHeight() : 0;
    }

    public int getDropoffWidth() {
        return routeDisplay != null ? routeDisplay.getDropoffWidth() : 0;
    }

    public int getVanHeight() {
        return routeDisplay != null ? routeDisplay.getVanHeight() : 0;
    }

    public int getVanWidth() {
        return routeDisplay != null ? routeDisplay.getVanWidth() : 0;
    }

    public void centerOnPickup() {
        // Centers on the origin marker, which must exist.
        vanMapHelper.animateToLatLng(getOriginMarker().getPosition());
    }

    public void clearMapRoutes() {
        // Does the same as clearOverlays.
        routeRequester.clearOverlays();
    }

    @Nullable
    public String getRouteZoomMode() {
        // The proposal renderer's current zoom mode, which may be null.
        return routeRequester.getProposalMode().getValue();
    }

    public boolean isCurrentLocationVisible() {
        // True when the camera target is not far from the camera helper's last location.
        return !vanMapHelper.isFarFromLastLocation(getCameraTarget());
    }

    public void showProposalArea() {
        // Shows the proposal area through the service-area helper.
        cameraController.showProposalArea();
    }

    public void hideProposalArea() {
        cameraController.hideProposalArea();
    }

    public void showOriginDestinationProposal(
            boolean showMyLocation,
            RideSupplier supplier,
            int padding,
            ProposalPresenter presenter,
            ExpenseCodePresenter expenseCodePresenter,
            LatLng pickup,
            LatLng dropoff) {
        // The marker helper is passed along so the renderer can work on the same markers.
        routeRequester.showOriginDestinationProposal(showMyLocation, supplier, padding, presenter, routeDisplay, expenseCodePresenter, pickup, dropoff);
    }

    public void showOriginPickupProposal(
            LatLng destination,
            RideSupplier supplier,
            int padding,
            ProposalPresenter presenter) {
        // The renderer also gets the marker helper.
        routeRequester.showOriginPickupProposal(destination, supplier, padding, presenter, routeDisplay);
    }

    public void clearOverlays() {
        routeRequester.clearOverlays();
    }

    public boolean containsFavoriteMarker(LatLng location) {
        // Checks the given point against the favorite markers.
        return routeDisplay.containsFavoriteMarker(location);
    }

    public boolean isInPoiList(LatLng location) {
        // Checks the POI helper's list for the given point.
        return vanCameraHelper.isInPoiList(location);
    }

    public void onMarkerSelected(LatLng point, StopPoint mode, PoiSelectionListener listener) {
        // Selection results go to the given listener.
        vanCameraHelper.onMarkerSelected(point, mode, listener);
    }

    public void showVanTracking() {
        // Despite the name, this only makes the POI markers visible.
        if (vanCameraHelper != null) {
            vanCameraHelper.setPoiMarkersVisible(true);
        }
    }

    public void hideVanTracking() {
        // Hides the POI markers.
        if (vanCameraHelper != null) {
            vanCameraHelper.setPoiMarkersVisible(false);
        }
    }

    /**
     * Releases the map objects and location tracking when the screen goes away.
     */
    public void clear() {
        // Tracking stops first, so no listener can refit the camera while markers and overlays are
        // being removed.
        stopLocationTracking();
        removeAllMarkers();
        clearFavoriteMarkers();
        clearOverlays();
    }

    /**
     * The pickup is set: the dropoff-side markers go when the dropoff is reset, and the listener
     * receives the location changes from now on.
     */
    public void setPickupState(boolean resetDropoff, LocationChangeListener listener) {
        // Resetting the dropoff removes its marker, the destination marker and the dropoff label.
        if (resetDropoff) {
            removeDropoffMarker();
            removeDestinationMarker();
            removeDropoffLabelMarker();
        }
        // Replaces the marker helper's callback with the new listener.
        setMapListener(listener);
        // The camera then moves off the set pickup; the end of that animation opens dropoff entry.
        resetPickupCamera(true, activity);
    }

    /**
     * Tells the marker controller whether pickup or dropoff is being chosen, which decides the
     * favorites shown by refreshMarkers.
     */
    public void setAddressType(PlaceCategory category) {
        // PICKUP sets only the first flag and DROPOFF only the second. Any other category leaves
        // both false.
        routeDisplay.setRideStateListener(new RideStateEvent(category == PlaceCategory.PICKUP, category == PlaceCategory.DROPOFF));
    }

    public void clearRouteMarkers() {
        if (routeListener != null) {
            // Does nothing without a route listener.
            routeListener.reset();
        }
    }

    public boolean hasVisibleRoute() {
        // False when no route listener is set.
        return routeListener != null && routeListener.isRouteShown();
    }

    /**
     * The passengers bubble belongs to a pickup that can be booked, so it shows only while the
     * camera is inside a service area.
     */
    public boolean canShowPassengersBubble() {
        return isCameraInServiceArea();
    }

    public void clearRideRepository() {
        // Drops the stored ride data, so later ride-id checks find none.
        rideRepository.drop();
    }

    /**
     * A taxi-only area is one served by shared taxis alone.
     */
    public boolean isTaxiOnlyArea(LatLng point) {
        // Partial areas are not counted. A point outside every area gives false.
        ServiceArea area = findAreaAt(point, false);
        return area != null && area.getRideSupplier() == RideSupplier.SHARED_TAXI;
    }

    public boolean isGpsLocationSet() {
        // True once the application holds any last known location.
        return ViaRiderApplication.getInstance().getLastKnownLocation() != null;
    }

    public boolean isPickupMarker(LatLng point) {
        // Uses exact LatLng equality, so a point that differs even slightly does not match.
        return getPickupMarker() != null && getPickupMarker().getPosition().equals(point);
    }

    @Nullable
    public LatLng getPickupLatLng() {
        // Null when there is no pickup marker.
        return getPickupMarker() != null ? getPickupMarker().getPosition() : null;
    }

    @Nullable
    public LatLng getDropoffLatLng() {
        return getDropoffMarker() != null ? getDropoffMarker().getPosition() : null;
    }

    @Nullable
    public LatLng getDestinationLatLng() {
        return getDestinationMarker() != null ? getDestinationMarker().getPosition() : null;
    }

    public int getDropoffMarkerHeight() {
        // Returns 0 without a marker helper.
        return routeDisplay != null ? routeDisplay.getDropoffHeight() : 0;
    }

    public int getPickupMarkerWidth() {
        return routeDisplay != null ? routeDisplay.getPickupWidth() : 0;
    }

    /**
     * Animates the camera to show both points within the current map padding.
     */
    public void fitBounds(@NonNull LatLng first, @NonNull LatLng second) {
        if (map != null) {
            // The padding is 0, so only the map padding set in the constructor frames the two
            // points.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(first).include(second).build(), 0));
        }
    }

    public void showPickupMarker() {
        setMarkerVisible(getPickupMarker(), true);
    }

    public void hidePickupMarker() {
        setMarkerVisible(getPickupMarker(), false);
    }

    public void showDropoffMarker() {
        setMarkerVisible(getDropoffMarker(), true);
    }

    public void hideDropoffMarker() {
        setMarkerVisible(getDropoffMarker(), false);
    }

    /**
     * Hides the origin pin that marks the chosen pickup point.
     */
    public void hidePickupPin() {
        setMarkerVisible(getOriginMarker(), false);
    }

    /**
     * Hides the pickup, dropoff, origin and destination markers; they stay on the map.
     */
    public void hideAllMarkers() {
        hidePickupMarker();
        hideDropoffMarker();
        hidePickupPin();
        // The destination marker has no show or hide method of its own, so it is hidden directly.
        setMarkerVisible(getDestinationMarker(), false);
    }

    private void setMarkerVisible(@Nullable Marker marker, boolean visible) {
        // Absent markers are skipped, so these show and hide methods work at any stage of booking.
        if (marker != null) {
            marker.setVisible(visible);
        }
    }
}
