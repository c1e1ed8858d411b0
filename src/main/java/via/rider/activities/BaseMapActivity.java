/*
 * Hosts a Google map in an activity and routes map, gesture, camera and event-bus callbacks into a
 * BookingMapController that is created lazily. onCreate connects a GoogleApiClient, registers on
 * the event bus and adds the map fragment. onStart asks that fragment for its map, and onMapReady
 * then wires the controller, location buttons, map style, service-area request and subclass hooks
 * before centering on the start location. Camera moves and explicit locations flow into
 * lookupAddress, which picks a service-area label, the current address or a reverse geocode and
 * hands the text to initBraintree. Service-area polygons are fetched through a queue of pending
 * listeners that each response or error empties.
 */
package via.rider.activities;

import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CurrentLocationButton;
import via.rider.components.InRideLocationButton;
import via.rider.components.MapGestureLayout;
import via.rider.components.MapWrapperLayout;
import via.rider.presenter.RideViewDispatcher;
import via.rider.map.BookingMapController;
import via.rider.map.ServiceAreaController;
import via.rider.fragments.MapHostFragment;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.ServiceAreaRetryRequest;
import via.rider.frontend.response.ServicePolygonsResponse;
import via.rider.eventbus.event.LabelEvent;
import via.rider.eventbus.event.MapAction;
import via.rider.eventbus.event.StateChangeEvent;
import via.rider.listeners.ActionListener;
import via.rider.listeners.api.CameraListener;
import via.rider.model.GetAccountFailure;
import via.rider.model.MarkerType;
import via.rider.model.ProposalDeeplink;
import via.rider.model.ZoomAction;
import via.rider.repository.AddressHistoryRepository;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.util.IntentUtils;
import via.rider.util.Optional;
import via.rider.util.PermissionsHelper;
import via.rider.util.TextHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Base class for activities that show the Google map.
 * Takes care of GMS connection handling and location updates.
 */
public abstract class BaseMapActivity extends BraintreePaymentActivity
        implements GoogleMap.OnMapLoadedCallback,
        OnMapReadyCallback,
        MapGestureLayout.GestureListener,
        CameraListener {
    private static final ViaLogger logger = ViaLogger.forClass(BaseMapActivity.class);
    protected MapHostFragment mapFragment;
    /**
     * Created in onMapReady or on demand by getMapController once googleMap is set; until then it
     * is null, which is why most methods here check it before use.
     */
    private BookingMapController mapController;
    protected Location lastLocation;
    protected CurrentLocationButton currentLocationButton;

    /**
     * Listeners waiting for the service-area request that is being sent or is already in flight;
     * created on the first requestServiceBounds call and emptied on every response and every
     * error.
     */
    private List<ServiceBoundsListener> pendingServiceBoundsListeners;

    protected GoogleMap googleMap;
    protected GoogleApiClient googleApiClient;
    protected MapWrapperLayout mapWrapperLayout;
    protected ProposalDeeplink proposalDeeplink = null;
    protected SupportMapFragment supportMapFragment;
    protected RideViewDispatcher stateManager;
    /**
     * Set to true by both onMapReady and onMapLoaded and never reset in this class.
     */
    protected boolean mapLoaded = false;
    protected RideSupplier rideSupplier = RideSupplier.VIA;
    protected AddressHistoryRepository addressHistoryRepository;
    protected FavoritesAddressRepository favoritesAddressRepository;

    /**
     * Index of the style last applied to googleMap; -1 means none, so the first applyMapStyle(0)
     * is never skipped.
     */
    private int mapStyleIndex = -1;
    private String mapStyleJson;
    /**
     * Base style with an added rule that makes business POIs visible; built in onMapReady from
     * mapStyleJson.
     */
    private String mapStyleJsonWithPoi;

    /**
     * Runs after the map has rendered; controls are re-evaluated because the controller may only
     * now report itself initialized, then subclasses react through onLocationUpdated before the
     * controller is told.
     */
    @Override
    public void onMapLoaded() {
        mapLoaded = true;
        logger.debug("CHECK_FAV_ADDRESS, MAP_LOADED");
        logger.debug("1CLICK_STEP2, CommonBaseMapActivity, onMapLoaded()");
        setMapControlsEnabled(isMapInitialized());
        onLocationUpdated();
        getMapController().onMapLoaded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client serves location and Places geo-data calls; it is connected here and
        // disconnected in onDestroy.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API).build();

        googleApiClient.connect();

        addressHistoryRepository = new AddressHistoryRepository(this);

        // The layout must contain this view, since onMapReady calls attachMap on it without a null
        // check.
        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

        // Registration activates the @Subscribe handlers below; onDestroy unregisters to balance
        // it.
        ViaRiderApplication.getInstance().getEventBus().register(this);

        favoritesAddressRepository = FavoritesAddressRepository.getInstance();

        // The fragment is added under the subclass's container id, and loadMapFragment later finds
        // it by that same id.
        supportMapFragment = MapHostFragment.newInstance();

        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(getMapContainerId(), supportMapFragment, "map");
        fragmentTransaction.commit();

        currentLocationButton = (CurrentLocationButton) findViewById(R.id.ivCurrentLocation);
        currentLocationButton.setButtonType(MarkerType.LOCATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment is resumed explicitly, and then the location permission is checked again so
        // the my-location layer can appear once permission has been granted.
        if (supportMapFragment != null) {
            supportMapFragment.onResume();
        }
        updateMyLocationEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (supportMapFragment != null) {
            supportMapFragment.onPause();
        }
        // The controller stays null until a map exists, so pausing before the map loads skips the
        // button update.
        if (getMapController() != null) {
            getMapController().updateCurrentLocationButton();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug("onStart()");
        // getStateManager creates the dispatcher on demand, so this check always passes and the
        // dispatcher is told the activity is in the foreground.
        if (getStateManager() != null) {
            getStateManager().dispatchForegroundChange(true);
        }
        // The map is requested only when Play services pass the check; otherwise googleMap stays
        // null and the map-dependent methods fall through their null checks.
        if (IntentUtils.checkPlayServices(this)) {
            loadMapFragment();
        }
    }

    @Override
    protected void onStop() {
        logger.debug("onStop()");

        if (getStateManager() != null) {
            getStateManager().dispatchForegroundChange(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Event-bus unregistration and client disconnect come before super.onDestroy, mirroring
        // the registration order in onCreate.
        ViaRiderApplication.getInstance().getEventBus().unregister(this);
        googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Needs a non-null controller; onMapReady calls it only after the controller has been created
     * or given the new map.
     */
    protected void setupLocationButtons() {
        getMapController().setCurrentLocationButton(currentLocationButton);
        if (getInRideLocationButton() != null) {
            getMapController().setInRideLocationButton(getInRideLocationButton());
        }
    }

    public abstract InRideLocationButton getInRideLocationButton();

    /**
     * Requests the map from the map fragment unless the map is already loaded.
     */
    protected void loadMapFragment() {
        // A map that has already been delivered is kept, so repeated calls from onStart,
        // setLocation and setAddressForLocation are cheap.
        if (googleMap != null) {
            // Map already loaded
            return;
        }
        mapFragment = (MapHostFragment) getSupportFragmentManager().findFragmentById(
                getMapContainerId());

        // If the fragment is not yet attached under the container id nothing happens; a later call
        // to this method tries again.
        if (mapFragment == null)
            return;
        mapFragment.getMapAsync(this);
    }


    /**
     * Sets up the map controller, the map style and the map listeners once the map is ready.
     *
     * @param googleMap The initialized google map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        logger.debug("onMapReady");
        // An existing controller is reused and given the new map instance, so state it holds
        // survives a second map delivery.
        if (getMapController() == null) {
            logger.debug("onMapReady creating getGoogleMapController() instance");
            mapController = new BookingMapController(this, googleMap, this);
        } else {
            getMapController().setMap(googleMap);
        }
        updateMyLocationEnabled();
        setupLocationButtons();
        // mapFragment was assigned by loadMapFragment before getMapAsync was called, so it is set
        // when this callback runs.
        mapFragment.setMapInteractionListener(getMapController());
        this.googleMap = googleMap;
        mapLoaded = true;
        // The remaining steps work on the map itself and are skipped when it is null.
        if (this.googleMap == null) {
            return;
        }

        // The pickup marker bitmap's pixel height is passed to the wrapper layout along with the
        // map.
        int bitmapHeight = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.pickup_marker, null)).getBitmap().getHeight();

        mapWrapperLayout.attachMap(googleMap, bitmapHeight);

        mapStyleJson = SeasonalConfigRepository.getInstance().getMapStyle(this);
        // The seasonal style wins when present; TextUtils.isEmpty treats both null and "" as
        // absent and falls back to the bundled raw style.
        if (TextUtils.isEmpty(mapStyleJson)) {
            mapStyleJson = TextHelper.readRawResource(R.raw.map_style);
        }

        // A style rule that makes business POIs visible, ending with "]" so that it also closes
        // the outer array.
        String poi_on_json = "{\n" +
                "    \"featureType\": \"poi.business\",\n" +
                "    \"stylers\": [\n" +
                "      {\n" +
                "        \"visibility\": \"on\"\n" +
                "      }\n" +
                "    ]\n" +
                "  }]";

        // Drops the base style's last character, expected to be the array's closing bracket, and
        // appends the rule; for example "[{A}]" becomes "[{A}" and then "[{A},{poi}]".
        mapStyleJsonWithPoi = mapStyleJson.substring(0, mapStyleJson.length() - 1) + "," + poi_on_json;

        // The base style goes first; because mapStyleIndex starts at -1, this call always reaches
        // setMapStyle.
        applyMapStyle(0);

        logger.debug("CHECK_FAV_ADDRESS, getmapasync");
        // A forced request with no listener: polygons are fetched whatever the queue holds, and
        // only applyServiceArea sees the result.
        requestServiceBounds(null, true, new GetAccountFailure(getClass(), "onMapReady"));
        // onMapLoaded is registered here, so it can fire only after this map instance has passed
        // the setup above.
        this.googleMap.setOnMapLoadedCallback(this);
        initViews();
        setupMapListeners();
        logger.debug("CHECK_CURRENT_LOCATION, onMapReady");
        // Runs last so subclass views and listeners exist before the first address lookup and
        // camera animation.
        centerOnStartLocation();
    }

    public void centerOnStartLocation() {
        // The address lookup starts before the camera animates to the same point.
        LatLng startLoc = getCurrentLocationForMapStart();
        logger.debug("CHECK_CURRENT_LOCATION, centerOnStartLocation() setAddressForFirstTime: " + startLoc);
        setAddressForLocation(startLoc);
        if (getMapController() != null) {
            getMapController().animateToLatLng(startLoc);
        }
    }

    @SuppressLint("MissingPermission")
    public void updateMyLocationEnabled() {
        if (getMapController() != null) {
            // The my-location layer is only switched on here, never off, and only when every
            // location permission is granted.
            if (PermissionsHelper.hasAllPermissions(this, PermissionsHelper.locationPermissions)) {
                getMapController().setMyLocationVisible(true);
            }
        }
    }

    /**
     * Sets the GoogleMap style from the loaded style json strings.
     *
     * @param mapStyleIndex 0 for the base style, any other value for the style with business POIs shown.
     */
    protected void applyMapStyle(int mapStyleIndex) {
        // Skips redundant restyling; two calls to applyMapStyle(1) reach setMapStyle once. Without
        // a map the index is left unchanged, so a later call applies the style.
        if (mapStyleIndex == this.mapStyleIndex || googleMap == null)
            return;
        googleMap.setMapStyle(new MapStyleOptions(mapStyleIndex == 0 ? mapStyleJson : mapStyleJsonWithPoi));
        this.mapStyleIndex = mapStyleIndex;
    }

    @Override
    public void onCameraMove(@NonNull CameraPosition cameraPosition) {
        // Only moves the controller reports as in progress trigger lookups; the first default
        // camera callback is only logged.
        if (getMapController().isCameraMoving()) {

            logger.debug("GEOCODER_CHECK, onCameraMoved(): address = " + getAddress() + ", " + cameraPosition);

            // Address lookup is suppressed while a proposal deeplink is set. When the van is
            // visible, a null address makes lookupAddress use a service-area label or a reverse
            // geocode instead of reusing the current text.
            if (proposalDeeplink == null) {
                lookupAddress(cameraPosition.target.latitude, cameraPosition.target.longitude,
                        getMapController().isVanVisible() ? null : getAddress());
            }
            handleCameraChange(cameraPosition);
        } else {
            logger.debug("GEOCODER_CHECK, FIRST default onCameraMoved: " + cameraPosition);
        }
    }

    /**
     * Also called from onCameraMove after the lookup, so the controls, the controller's camera
     * position and the subclass hook all follow every real camera move.
     */
    protected void handleCameraChange(CameraPosition cameraPosition) {
        setMapControlsEnabled(isMapInitialized());
        updateCameraPosition(cameraPosition);
        onLocationUpdated();
    }

    @Override
    public void onIdle() {
        logger.debug("INF_CHECK, onCameraMoving");
        mapWrapperLayout.updateContentDescription();
    }

    @Override
    public void onLocationSelected(ZoomAction zoomAction) {
    }

    /**
     * This method should be called when the application needs the address to be looked up.
     *
     * @param latLng The LatLng of the location for which the address should be retrieved.
     *               Can be null. In that case, the camera target is used.
     * @return Whether the address has actually been set.
     */
    public boolean setAddressForLocation(LatLng latLng) {
        // A missing map is requested first; delivery is asynchronous, so this call carries on
        // without it and falls back to false when neither a point nor a camera target is known.
        if (googleMap == null) {
            loadMapFragment();
        }
        setMapControlsEnabled(isMapInitialized());
        // An explicit point takes precedence over the camera target. True means a lookup was
        // started, not that an address has been resolved yet.
        if (latLng != null) {
            lookupAddress(latLng.latitude, latLng.longitude, getAddress());
            return true;
        } else if (getMapController() != null && getMapController().getCameraTarget() != null) {
            logger.debug("setAddress() latLng: "
                    + getMapController().getCameraTarget().latitude + "," + getMapController().getCameraTarget().longitude);

            lookupAddress(getMapController().getCameraTarget().latitude,
                    getMapController().getCameraTarget().longitude,
                    getAddress());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passes the application's last known location to the map controller.
     */
    protected void updateLastKnownLocation() {
        // Without Play services the stored lastLocation is left as it was.
        if (!IntentUtils.checkPlayServices(this)) {
            return;
        }
        Location lastKnownLocation = ViaRiderApplication.getInstance().getLastKnownLocation();
        // lastLocation is overwritten only when both a known location and a controller exist, so
        // otherwise the previous value remains.
        if (lastKnownLocation != null && getMapController() != null) {
            lastLocation = lastKnownLocation;
            getMapController().setLastLocation(lastLocation);
        }
    }

    public abstract int getMapContainerId();

    /**
     * Shorthand for a camera move with no address and no completion listener.
     */
    protected void setLocation(LatLng latlng, boolean animate, final int zoomLevel) {
        setLocation(latlng, null, animate, zoomLevel, null);
    }

    protected void setLocation(LatLng latlng, String address, boolean animate, final int zoomLevel, ActionListener listener) {
        // The map is requested first; if the controller is still null the camera move is dropped.
        loadMapFragment();
        if (getMapController() != null) {
            // The area type is reset to UNKNOWN, and the started hook fires before the camera
            // begins to animate.
            getMapController().setAreaType(ServiceAreaController.AreaType.UNKNOWN);

            onCameraChangeStarted();
            getMapController().animateCameraTo(latlng, address, animate, zoomLevel, listener);
        }
    }

    protected void disableMapInteraction() {
        if (getMapController() != null) {
            getMapController().disableGestures();
        }
    }

    protected void enableMapInteraction() {
        if (getMapController() != null) {
            getMapController().configureMapGestures();
        }
    }

    protected void centerOnCurrentLocation(boolean animate, int zoomLevel) {
        if (IntentUtils.checkPlayServices(this)) {
            // The last known location is refreshed first so the controller centers on the newest
            // fix; the listener re-evaluates the controls after the move.
            updateLastKnownLocation();
            if (getMapController() != null) {
                getMapController().centerOnLastKnownLocation(animate, zoomLevel, new ActionListener() {
                    @Override
                    public void onAction() {
                        setMapControlsEnabled(isMapInitialized());
                    }
                });
            }
        }
    }

    /**
     * Tries to resolve a failed Play services connection.
     */
    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {
        super.onApiClientConnectionFailed(connectionResult);
        logger.warn("onConnectionFailed()");
        // A resolvable failure launches the Play services resolution flow under request code 9000;
        // an unresolvable one is passed to checkPlayServices.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, 9000);
            } catch (IntentSender.SendIntentException e) {
                logger.warn("connection failed: " + e);
            }
        } else {
            IntentUtils.checkPlayServices(this);
        }
    }


    @CallSuper
    @Override
    public void onDoubleTap() {
        if (getMapController() != null) {
            getMapController().onDoubleTap();
            // The camera position after the double-tap zoom is written back into the controller.
            updateCameraPosition(getMapController().getCameraPosition());
        }
    }

    @CallSuper
    @Override
    public void onZoom(double scaleFactor) {
        // Unlike onDoubleTap, this and onPan, onPanMultiTouch and onScaleEnded call the controller
        // without a null check, so they rely on the map being ready before gestures arrive.
        getMapController().onZoom(scaleFactor);
    }

    @CallSuper
    @Override
    public void onPan(float scrollX, float scrollY) {
        getMapController().onPan(scrollX, scrollY);
    }

    @CallSuper
    @Override
    public void onPanMultiTouch() {
        getMapController().onPanMultiTouch();
    }

    @CallSuper
    @Override
    public void onScrollEnd() {
        if (getMapController() != null) {
            getMapController().onScrollEnd();
        }
    }

    @CallSuper
    @Override
    public void onTouchDown(float x, float y) {
        if (getMapController() != null) {
            getMapController().onTouchDown(x, y);
        }
    }

    @CallSuper
    @Override
    public void onDisabledTouch(MotionEvent event) {
    }

    @CallSuper
    @Override
    public void onScaleEnded(boolean userInitiated) {
        getMapController().onScaleEnded(userInitiated);
    }

    @Override
    protected void reconnectSession() {
        super.reconnectSession();

        // When the session reconnects during a camera move, the address is looked up again at the
        // camera target, because a null argument selects it.
        if (getMapController() != null && getMapController().isCameraMoving()) {
            logger.debug("GEOCODER_CHECK onInternetConnected()");
            setAddressForLocation(null);
        }
    }

    protected LatLng getCurrentLocationForMapStart() {
        // lastKnown is dereferenced on both paths, so getCurrentLocationOrDefault must return non-null
        // here. Intent extras override it only when both latitude and longitude are present.
        GeoPoint lastKnown = getCurrentLocationOrDefault();
        logger.debug("CHECK_CURRENT_LOCATION, getCurrentLocationForMapStart(), lastKnown: "
                + (lastKnown != null ? lastKnown.getLat() + ", " + lastKnown.getLng() : (Object) null));
        if (getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT")
                && getIntent().hasExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG")) {
            logger.debug("CHECK_CURRENT_LOCATION, return Extra current location: "
                    + getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT", lastKnown.getLat())
                    + ", " + getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG", lastKnown.getLng()));
            // If an extra exists but is not stored as a double, getDoubleExtra returns the
            // lastKnown coordinate given as its default.
            return new LatLng(getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LAT",
                    lastKnown.getLat()), getIntent().getDoubleExtra("via.rider.activities.MapActivity.EXTRA_CURRENT_LOCATION_LNG",
                    lastKnown.getLng()));
        } else {
            return new LatLng(lastKnown.getLat(), lastKnown.getLng());
        }
    }

    /**
     * @param listener  listener to receive the service bounds once they are available. Can be null.
     * @param available boolean indicating if this request should be made immediately. If false and
     *                  the map controller already holds service areas, those are sent to the listener.
     */
    protected void requestServiceBounds(final ServiceBoundsListener listener, boolean available, GetAccountFailure failureInvestigation) {
        // Worked cases: forced always sends. Unforced with a loaded controller map and an empty
        // queue sends. Unforced with a loaded map and one queued listener does not send, but the
        // new listener is queued for the response already in flight. Unforced with a controller
        // whose map is not loaded does not send and answers the listener at once from the
        // controller's areas.
        final boolean isExecuteRequest =
                available
                        || ((this.getMapController() == null || this.getMapController().isMapLoaded())
                        && (this.pendingServiceBoundsListeners == null || this.pendingServiceBoundsListeners.isEmpty()));
        // The queue is created lazily, so the error and response handlers may find it unset only
        // if no call ever got here.
        if (this.pendingServiceBoundsListeners == null) {
            this.pendingServiceBoundsListeners = new ArrayList<>();
        }
        // Listeners are queued for a request that is sent now or already in flight. When the
        // controller's map is not loaded yet, the listener is called directly below instead.
        if (listener != null && (isExecuteRequest || this.getMapController() == null
                || this.getMapController().isMapLoaded())) {
            this.pendingServiceBoundsListeners.add(listener);
        }

        logger.debug("getServiceBounds" +
                        " isExecuteRequest=" + isExecuteRequest +
                        " forceRequest=" + available +
                        " getGoogleMapController() == null: " + (this.getMapController() == null) +
                        " mPendingServiceBoundsListeners=" + pendingServiceBoundsListeners
        );

        if (isExecuteRequest) {
            // Without stored credentials no request is sent and the user is logged out instead.
            Optional<AccountSession> credentials = credentialsRepository.getCredentials();
            if (credentials.isPresent()) {
                new ServiceAreaRetryRequest(credentials.get(),
                        this.getCityId(),
                        getRegionInfoProvider(),
                        new ResponseListener() {
                            @Override
                            public void onResponse(Object response) {
                                // The response is cast to ServicePolygonsResponse.
                                handlePolygons((ServicePolygonsResponse) response);
                            }

                            // Every queued listener receives the same polygon list, null entries
                            // are skipped, and the queue is emptied afterwards.
                            public void handlePolygons(final ServicePolygonsResponse response) {
                                // The subclass applies the polygons before any queued listener is
                                // told about them.
                                applyServiceArea(response);

                                if (pendingServiceBoundsListeners != null) {
                                    for (ServiceBoundsListener serviceBoundsListener :
                                            pendingServiceBoundsListeners) {
                                        if (serviceBoundsListener != null) {
                                            serviceBoundsListener.onServiceBoundsReceived(response.getPolygonList());
                                        }
                                    }
                                    pendingServiceBoundsListeners.clear();
                                }
                            }
                        }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(APIError error) {
                        // The queue is emptied, so the next unforced call sends a request again.
                        if (pendingServiceBoundsListeners != null) {
                            pendingServiceBoundsListeners.clear();
                        }
                    }
                })
                        .setFailureInvestigation(failureInvestigation)
                        .send();
            } else {
                // Queued listeners stay in the queue here, so later unforced calls see a non-empty
                // queue and do not send.
                UiHelper.logout(this);
            }
        } else if (this.getMapController() != null && !this.getMapController().isMapLoaded() && listener != null) {
            // Synchronous reply from the areas the controller already holds; no network call is
            // made.
            listener.onServiceBoundsReceived(this.getMapController().getAreas());
        }
    }

    protected void updateCameraPosition(CameraPosition cameraPosition) {
        // No null check: callers must ensure the controller exists, as handleCameraChange does by
        // running only from onCameraMove.
        getMapController().setCameraPosition(cameraPosition);
    }

    protected boolean isMapInitialized() {
        // False until a controller exists and reports itself initialized; used to gate the map
        // controls.
        return getMapController() != null && getMapController().isInitialized();
    }

    protected boolean isWithinServiceArea(LatLng location) {
        // Dereferences the controller directly, so it can only be used once the map is ready.
        return getMapController().isInServiceArea(location);
    }

    protected void setMapControlsEnabled(boolean isEnabled) {
        if (getMapController() != null) {
            getMapController().setMapControlsEnabled(isEnabled);
        }
    }

    /**
     * Hooks that only log here; onCameraStateChanged and setLocation call them, and subclasses
     * override them to react.
     */
    protected void onCameraChangeStarted() {
        logger.debug("onCameraChangeStarted");
    }

    protected void onCameraChangeFinished() {
        logger.debug("onCameraChangeFinished");
    }

    protected void onBeforeMarkerClick() {
        logger.debug("onBeforeMarkerClick");
    }

    public abstract void initViews();

    /**
     * Called at the end of onMapReady.
     */
    public abstract void setupMapListeners();

    public abstract void initBraintree(String address);

    public abstract void applyServiceArea(ServicePolygonsResponse response);

    /**
     * Empty hook called from onMapLoaded and handleCameraChange.
     */
    protected void onLocationUpdated() {

    }

    protected ServiceArea findServiceArea(LatLng location) {
        // Always passes true as the second flag to findServiceAreaAt.
        return findServiceAreaAt(location, true);
    }

    /**
     * Looks up the service area at the given location through the map controller.
     *
     * @param location Location to be checked.
     * @return Null if there is no map controller or no service area; otherwise the service area.
     */
    protected ServiceArea findServiceAreaAt(LatLng location, boolean includeAirportAlt) {
        return getMapController() != null ? getMapController().findAreaAt(location, includeAirportAlt) : null;
    }

    /**
     * Geocode and fill the text fields.
     *
     * @param lat            Latitude
     * @param lng            Longitude
     * @param currentAddress Address used when the location is not in a manually selected service area.
     *                       If empty, the location is reverse geocoded.
     */
    protected void lookupAddress(final double lat, final double lng, String currentAddress) {

        // Precedence: the label of a manually whitelisted service area at the point, then a
        // non-empty currentAddress, then a reverse geocode. For example, a point inside such an
        // area uses its label even when currentAddress is "X".
        final ServiceArea serviceArea = findServiceArea(new LatLng(lat, lng));
        if (serviceArea != null && serviceArea.isManualWhitelistSelection()) {
            initBraintree(serviceArea.getLabel());
        } else if (!TextUtils.isEmpty(currentAddress)) {
            initBraintree(currentAddress);
        } else {

            logger.debug("lookupAddress() latLng: " + new LatLng(lat, lng));

            reverseGeocode(new LatLng(lat, lng));
        }
    }

    protected abstract String getAddress();

    protected abstract void reverseGeocode(LatLng latLng);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetAddress(LabelEvent event) {
        // Event labels are applied only while the started flag is set and never in
        // FavoritePickupDropoffActivity.
        if (!(this instanceof FavoritePickupDropoffActivity)) {
            if (started) {
                initBraintree(event.getLabel());
            }
        }
    }

    /**
     * Handles {@link MapAction} events.
     *
     * @param mapAction triggered {@link MapAction}.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraStateChanged(MapAction mapAction) {
        // Any other MapAction value is ignored.
        switch (mapAction) {
            case CHANGE_STARTED:
                onCameraChangeStarted();
                return;
            case CHANGE_FINISHED:
                onCameraChangeFinished();
                return;
            case MARKER_CLICKED:
                onBeforeMarkerClick();
                return;

            default:
                return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkerSelected(Marker mapMarker) {
        // The marker is reduced to its position, id and title before it reaches the subclass hook.
        onMarkerClicked(mapMarker.getPosition(), mapMarker.getId(), mapMarker.getTitle());
    }

    protected void onMarkerClicked(LatLng position, String id, String title) {
    }

    @Subscribe
    public void onServiceAreaEvent(final StateChangeEvent stateEvent) {
        // Only SERVICE_AREA_LOADED triggers the hook; the controls are re-evaluated after every
        // state event. With no thread mode given, EventBus runs this on the posting thread.
        switch (stateEvent.getState()) {
            case SERVICE_AREA_LOADED:
                onServiceAreaLoaded();
                break;
            default:
                break;
        }

        setMapControlsEnabled(isMapInitialized());
    }

    /** Called when a SERVICE_AREA_LOADED state event arrives. */
    protected void onServiceAreaLoaded() {

    }

    protected void setMapGesturesEnabled(boolean enabled) {
        ((MapHostFragment) supportMapFragment).setMapEnabled(enabled);
        if (googleMap != null) {
            googleMap.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    public BookingMapController getMapController() {
        // Lazily builds the controller once a map exists; before that this returns null.
        if (mapController == null && googleMap != null) {
            mapController = new BookingMapController(this, googleMap, this);
        }
        return mapController;
    }

    public RideViewDispatcher getStateManager() {
        // Created on first access and never reset, so this getter never returns null.
        if (stateManager == null) {
            stateManager = new RideViewDispatcher();
        }
        return stateManager;
    }

    /**
     * Callback for retrieving the service bounds
     */
    protected interface ServiceBoundsListener {
        void onServiceBoundsReceived(List<ServiceArea> serviceAreas);
    }
}
