/*
 * Moves and animates the Google Map camera for the rider screens and reports camera activity to
 * the rest of the app. The five map callbacks bound in bindMapListeners feed state flags.
 * Move-start records whether the user caused the move, and each move updates a zoom bucket. Idle
 * or cancel reports the settled position to the CameraListener and the registered ScrollListeners,
 * then posts a MapIdleEvent. Public methods start camera moves (fixed zoom, fitted bounds, a
 * two-stage pickup animation) and signal results through event-bus posts, LabelEvents and optional
 * completions, while lastCameraPosition keeps the last settled position that pan and scale
 * gestures snap back to.
 */
package via.rider.map;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.MapActivity;
import via.rider.share.RemoteConfigs.LocationConfig;
import via.rider.eventbus.event.CameraAnimationFinishedEvent;
import via.rider.eventbus.event.CameraEvent;
import via.rider.eventbus.event.LabelEvent;
import via.rider.eventbus.event.MapAction;
import via.rider.eventbus.event.MapIdleEvent;
import via.rider.eventbus.event.VisibilityChangedEvent;
import via.rider.listeners.ActionListener;
import via.rider.listeners.CompleteListener;
import via.rider.listeners.ScrollListener;
import via.rider.listeners.api.CameraListener;
import via.rider.model.ZoomAction;
import via.rider.repository.CityRepository;
import via.rider.util.GeoUtils;
import via.rider.util.IntentUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapCameraController extends MapController {

    protected static final ViaLogger log = ViaLogger.forClass(MapCameraController.class);

    /**
     * Registered scroll listeners keyed by listener class name; stays null until the first add
     * creates it.
     */
    private ConcurrentHashMap<String, ScrollListener> cameraListeners;

    /**
     * Last position the camera settled at. It is written when a non-moving LabelEvent is posted
     * and when a fit-bounds animation ends or is cancelled, and read by the multi-touch and scale
     * handlers.
     */
    protected CameraPosition lastCameraPosition;
    protected Location lastLocation;

    /**
     * Limits the map-loaded re-run in showMyLocationAndPickup to at most once per map; setMap
     * clears it.
     */
    private boolean hasHandledMapLoad;

    /**
     * Set while a fit-bounds or my-location animation runs; a new request of those kinds arriving
     * meanwhile is dropped rather than queued.
     */
    private boolean cameraAnimating;

    /**
     * Base padding in pixels that showRoute and showMyLocationAndPickup add to their framing.
     */
    private int offset = 0;

    /**
     * Zoom bucket last reported to mapListener; starting at NONE means the first camera move
     * always reports a bucket.
     */
    private ZoomAction zoomLevel = ZoomAction.NONE;

    /**
     * When true, the next idle or cancel callback skips reporting the position to mapListener and
     * clears the flag.
     */
    private boolean suppressIdleUpdate = false;
    /**
     * movedProgrammatically is set by animateToLatLng and consumed by the next move-start, which
     * then counts that move as a user move as well.
     */
    private boolean movedByUser = false;
    private boolean movedProgrammatically = false;
    private boolean startPositionSet = false;
    protected CityRepository cityRepository;
    private CameraListener mapListener;

    public MapCameraController(Activity activity, GoogleMap map, CameraListener listener) {
        super(activity, map);
        cityRepository = new CityRepository(activity);
        mapListener = listener;
        // Field initializers for the listener fields have already run at this point, so every
        // binding receives a non-null listener.
        bindMapListeners();
    }

    @Override
    public void setMap(GoogleMap map) {
        this.map = map;
        // A new map has not loaded yet, so the one-time re-run in showMyLocationAndPickup is
        // re-armed; all listeners are then rebound to the new map.
        hasHandledMapLoad = false;
        bindMapListeners();
    }

    @Override
    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    private void bindMapListeners() {
        map.setOnMarkerClickListener(markerClickListener);
        map.setOnCameraMoveCanceledListener(cameraMoveCanceledListener);
        map.setOnCameraIdleListener(cameraIdleListener);
        map.setOnCameraMoveListener(cameraMoveListener);
        map.setOnCameraMoveStartedListener(cameraMoveStartedListener);
    }

    @Override
    public void onZoom(double delta) {
        // Relative zoom around the current target without animation; for example a zoom of 15 with
        // delta 0.5 jumps to 15.5.
        double zoomLevel = map.getCameraPosition().zoom;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, (float) (zoomLevel + delta));
        map.moveCamera(cameraUpdate);
    }

    @Override
    public void onPan(float panX, float panY) {
        // Shifts the camera by the given pixel distances immediately, without animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(panX, panY);
        map.moveCamera(cameraUpdate);
    }

    @Override
    public void onPanMultiTouch() {
        // Puts the camera back on the last settled target, undoing drift from a multi-finger
        // gesture; does nothing before a settled position has been recorded.
        if (lastCameraPosition != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(lastCameraPosition.target);
            map.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void onScaleEnded(boolean endOfTwoFingers) {
        // After a two-finger scale the camera snaps back to the last settled target and the label
        // is posted as still in motion, which leaves lastCameraPosition unchanged. Any other end
        // posts a settled label and records the current position.
        if (endOfTwoFingers && lastCameraPosition != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(lastCameraPosition.target);
            map.moveCamera(cameraUpdate);
            postCameraChangeEvent(true, null);
        } else {
            postCameraChangeEvent(false, null);
        }
    }

    @Override
    public LatLng getCameraTarget() {
        return map.getCameraPosition().target;
    }

    /**
     * A cancelled move and an idle camera both end in the same handler.
     */
    private GoogleMap.OnCameraMoveCanceledListener cameraMoveCanceledListener = this::onCameraIdle;
    private GoogleMap.OnCameraIdleListener cameraIdleListener = this::onCameraIdle;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            // A move counts as the user's if it came from a gesture or followed animateToLatLng;
            // the programmatic flag is cleared here so it applies to one move only.
            movedByUser = reason == REASON_GESTURE || movedProgrammatically;
            movedProgrammatically = false;
            log.debug("GEOCODER_CHECK, mMovedByUser = " + movedByUser + ", reason = " + reason);
            notifyCameraMoveStarted(reason);
        }
    };
    /**
     * Posts the click, animates to the marker at zoom 17 and, on finish, reports the marker title
     * and the marker itself. Returning true consumes the click, so the map's default marker
     * handling does not run.
     */
    private GoogleMap.OnMarkerClickListener markerClickListener = marker -> {
        postEvent(MapAction.MARKER_CLICKED);
        postEvent(MapAction.CHANGE_STARTED);
        map.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(marker.getPosition())
                                .zoom(17f)
                                .build()
                ), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        postCameraChangeEvent(false, marker.getTitle());
                        postEvent(MapAction.CHANGE_FINISHED);
                        postEvent(marker);
                        // Keeps the next idle callback from reporting a new position to
                        // mapListener after this marker-driven move.
                        suppressIdleUpdate = true;
                    }

                    @Override
                    public void onCancel() {
                        postEvent(MapAction.CHANGE_FINISHED);
                    }
                }
        );
        return true;
    };

    private GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            notifyZoomChanged();
        }
    };

    public void animateCameraTo(final LatLng latLng, String title, boolean animate, int zoom, final ActionListener completion) {
        if (map != null) {
            // A non-empty title suppresses the next idle report to mapListener; an empty or null
            // title clears any earlier suppression.
            suppressIdleUpdate = !TextUtils.isEmpty(title);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(latLng)
                                    .zoom(animate ? zoom : map.getCameraPosition().zoom)
                                    .build()
                    ), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            postCameraChangeEvent(false, title);
                            // The completion runs whether the animation finishes or is cancelled,
                            // but only a finished animation posts the settled label.
                            if (completion != null) {
                                completion.onAction();
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (completion != null) {
                                completion.onAction();
                            }
                        }
                    });
        }
    }

    public void moveCameraToStartPosition(@NonNull final LatLng startPosition) {
        // Runs 100 ms later on the main thread. It jumps without animation to zoom 17, records the
        // settled position, and only then marks the start position as set.
        UiHelper.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                log.debug("GEOCODER_CHECK, moveCameraToStartPosition");
                map.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(startPosition)
                                .zoom(17.00f)
                                .build()
                ));
                postCameraChangeEvent(false, null);
                startPositionSet = true;
            }
        }, 100L);
    }

    public boolean isMovedByUser() {
        return movedByUser;
    }

    public void animateToLatLng(@NonNull LatLng latlng) {
        // Marks the coming move so the move-start handler counts it as user-driven.
        movedProgrammatically = true;

        CameraPosition.Builder builder = new CameraPosition.Builder();

        builder.zoom(17.00f);
        builder.target(latlng);
        CameraPosition cameraPosition = builder.build();
        // Moving the camera to location
        ViaRiderApplication.getInstance().getEventBus().post(new VisibilityChangedEvent(true));
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                ViaRiderApplication.getInstance().getEventBus().post(new CameraAnimationFinishedEvent());
                postCameraChangeEvent(false, null);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void animateToLocation(@NonNull Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        animateToLatLng(latLng);
    }

    public void centerOnLastKnownLocation(boolean animate, int zoom, ActionListener completion) {
        // Returns without moving when the Play Services check fails, and the completion is then
        // never called.
        if (!IntentUtils.checkPlayServices(activity)) {
            return;
        }

        LatLng latLng;
        // Without a known location each coordinate falls back on its own. A city center latitude
        // of 0 uses the default latitude while a non-zero city longitude is still kept, giving a
        // mixed point.
        if (lastLocation == null) {
            double latitude = cityRepository.getCity().getCityCenter().getLat() != 0 ?
                    cityRepository.getCity().getCityCenter().getLat() : LocationConfig.getDefaultLocation().getLatitude();
            double longitude = cityRepository.getCity().getCityCenter().getLng() != 0 ?
                    cityRepository.getCity().getCityCenter().getLng() : LocationConfig.getDefaultLocation().getLongitude();
            latLng = new LatLng(latitude,
                    longitude);
        } else {
            latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        log.debug("GEOCODER_CHECK, centerOnLastKnownLocation: " + latLng);
        // Passing a null title clears any pending idle suppression before the move.
        animateCameraTo(latLng, null, animate, zoom, completion);
    }

    private void postCameraChangeEvent(boolean inMotion, String title) {
        // Only a settled report updates lastCameraPosition, so in-motion labels never overwrite
        // the snap-back target; the LabelEvent is posted in both cases.
        if (!inMotion && map != null) {
            lastCameraPosition = map.getCameraPosition();
        }
        postEvent(new LabelEvent(inMotion, title));
    }

    /**
     * Padding sent to the map is offset plus the map_offset_top dimension, plus bottomPadding
     * outside a ride. With offset 20, a 40 px top dimension and bottomPadding 100 outside a ride,
     * the bounds get 160 px on every side.
     */
    private void fitBoundsAnimated(@NonNull LatLng startPosition, @NonNull LatLng destination, boolean includeCurrentLocation, int offset, final CompleteListener completion, boolean isInRide, int bottomPadding) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (startPosition != null) {
            builder.include(startPosition);
        }

        if (destination != null) {
            builder.include(destination);
        }

        if (includeCurrentLocation) {
            LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            builder.include(currentLatLng);
        }

        LatLngBounds bounds = builder.build();

        offset += getResources().getDimensionPixelOffset(R.dimen.map_offset_top);
        if (!isInRide) {
            offset += bottomPadding;
        }

        CameraUpdate cameraUpdate = null;
        // When the two ends measure below 340 by GeoUtils.getDistance, the camera centers on their
        // midpoint at zoom 16, and the built bounds, including any current location, are not used.
        if (GeoUtils.getDistance(startPosition, destination) < 340.0f) {
            float zoom = 16.0f;
            LatLng midpoint = GeoUtils.getMidpoint(startPosition, destination);
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(midpoint, zoom);
        } else {
            if (isInRide) {
                log.debug("BOARDING_CHECK, inRide, offset = " + offset);
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, offset);
            } else {
                log.debug("BOARDING_CHECK, offset = " + offset);
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, offset);
            }
        }

        try {
            // A request arriving while another fit animation runs is skipped. Both callbacks
            // record the reached position and release the flag.
            if (!cameraAnimating) {
                cameraAnimating = true;
                map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        lastCameraPosition = map.getCameraPosition();
                        cameraAnimating = false;
                    }

                    @Override
                    public void onCancel() {
                        lastCameraPosition = map.getCameraPosition();
                        cameraAnimating = false;
                    }
                });
            }
        } catch (IllegalStateException ex) {
            // Releasing the flag here keeps a failed start from blocking later requests.
            log.debug("Can't animate camera: " + ex.getMessage());
            cameraAnimating = false;
        }

        // The completion runs right after the animation is started or skipped, not when it ends.
        if (completion != null) {
            completion.onComplete();
        }
    }

    public void showRoute(@NonNull LatLng origin, @NonNull LatLng destination, boolean isInRide) {
        // Uses the stored offset, with no current location and no bottom padding.
        fitBoundsAnimated(origin, destination, false, offset, null, isInRide, 0);
    }

    public void showRouteWithPadding(@NonNull LatLng origin, @NonNull LatLng destination, boolean includeCurrentLocation, int offset, CompleteListener completion, boolean isInRide, int bottomPadding) {
        fitBoundsAnimated(origin, destination, includeCurrentLocation, offset, completion, isInRide, bottomPadding);
    }

    public void showMyLocationAndPickup(@NonNull final LatLng pickupLocation, @android.support.annotation.NonNull final Location myLocation, @Nullable final CompleteListener completion, final int padding) {
        log.debug("IN_RIDE, showMyLocAndPickup");
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (pickupLocation != null) {
            builder.include(pickupLocation);
        }

        if (myLocation != null) {
            LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            builder.include(myLatLng);
        }

        LatLngBounds bounds = builder.build();

        // Padding is the stored offset plus the caller's padding plus the map_offset_top
        // dimension; the logged value is only the stored offset.
        int offset = MapCameraController.this.offset + padding;
        log.debug("BOARDING_CHECK, showMyLocAndPickup, " + MapCameraController.this.offset);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                offset + getResources().getDimensionPixelOffset(R.dimen.map_offset_top));

        try {
            if (!cameraAnimating) {
                cameraAnimating = true;
                // Same single-animation guard as the fit-bounds path, with a fixed 300 ms
                // duration.
                map.animateCamera(cameraUpdate, 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        lastCameraPosition = map.getCameraPosition();
                        cameraAnimating = false;
                    }

                    @Override
                    public void onCancel() {
                        lastCameraPosition = map.getCameraPosition();
                        cameraAnimating = false;
                    }
                });
            }
        } catch (IllegalStateException ex) {
            log.debug("Can't animatie camera: " + ex.getMessage());
            cameraAnimating = false;
        }

        if (completion != null) {
            completion.onComplete();
        }

        // Once the map reports it has loaded, the same framing is requested again with the same
        // arguments. hasHandledMapLoad limits that to one re-run per map, and only when the
        // activity is a MapActivity; each call replaces the previously set loaded callback.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (activity instanceof MapActivity && !hasHandledMapLoad) {
                    showMyLocationAndPickup(pickupLocation, myLocation, completion, padding);
                    hasHandledMapLoad = true;
                }
            }
        });
    }

    public void showVanLocation(@NonNull LatLng location, @Nullable final CompleteListener completion) {
        log.debug("IN_RIDE, showVanLocation");
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(17.00f);
        builder.target(location);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
        // Animated without a callback, so the completion below runs as soon as the animation
        // starts.
        map.animateCamera(cameraUpdate);
        if (completion != null) {
            completion.onComplete();
        }
    }

    public void showOriginAndDestination(@NonNull LatLng origin, @NonNull LatLng destination, int offset, GoogleMap.CancelableCallback completion) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(origin);

        builder.include(destination);

        LatLngBounds bounds = builder.build();

        log.debug("BOARDING_CHECK, showOriginAndDestination, offset= " + offset);
        // Padding here is only the caller's offset, with no stored offset or top dimension added,
        // and the caller's callback receives finish or cancel directly.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, offset);
        map.animateCamera(cameraUpdate, completion);
    }

    public void resetPickupAnimation(@NonNull LatLng location) {
        // Both outcomes post the same RESET_PICKUP_ANIMATION_FINISHED event, so listeners see no
        // difference between a cancel and a finish.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder()
                        .target(location)
                        .zoom(13.35f)
                        .build()
        ), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                postEvent(new CameraEvent(CameraEvent.PickupAnimationAction.RESET_PICKUP_ANIMATION_FINISHED));
            }

            @Override
            public void onCancel() {
                postEvent(new CameraEvent(CameraEvent.PickupAnimationAction.RESET_PICKUP_ANIMATION_FINISHED));
            }
        });
    }

    /**
     * Runs in two stages: zoom to 13.35 at the current target, then apply the caller's update over
     * 500 ms. A finish posts the final camera position; a cancel in either stage, or any exception
     * while starting, posts the cancelled event.
     */
    public void animatePickupCamera(final CameraUpdate cameraUpdate) {
        try {
            final int PICKUP_ANIMATION_DURATION = 500;
            map.animateCamera(CameraUpdateFactory.zoomTo(13.35f), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    map.animateCamera(cameraUpdate, PICKUP_ANIMATION_DURATION, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            postEvent(new CameraEvent(getCameraPosition(), CameraEvent.PickupAnimationAction.SET_PICKUP_ANIMATION_FINISHED, true));
                        }

                        @Override
                        public void onCancel() {
                            postEvent(new CameraEvent(CameraEvent.PickupAnimationAction.SET_PICKUP_ANIMATION_CANCELLED));
                        }
                    });
                }

                @Override
                public void onCancel() {
                    postEvent(new CameraEvent(CameraEvent.PickupAnimationAction.SET_PICKUP_ANIMATION_CANCELLED));
                }
            });
        } catch (Exception e) {
            postEvent(new CameraEvent(CameraEvent.PickupAnimationAction.SET_PICKUP_ANIMATION_CANCELLED));
        }
    }

    private void notifyZoomChanged() {
        if (map != null) {
            float zoom = map.getCameraPosition().zoom;
            log.info("ZOOM_CHANGED: " + zoom);
            // Zoom 16 and above counts as ZOOM_IN, and anything below counts as ZOOM_OUT. Going
            // from 15.5 to 16.2 reports ZOOM_IN once, and further moves above 16 report nothing
            // until the zoom drops below 16 again.
            ZoomAction zoomAction = zoom >= 16 ? ZoomAction.ZOOM_IN : ZoomAction.ZOOM_OUT;
            if (!zoomAction.equals(zoomLevel)) {
                if (mapListener != null) {
                    mapListener.onLocationSelected(zoomAction);
                }
                zoomLevel = zoomAction;
            }
            // onIdle is called on every camera move, not only when the bucket changes.
            if (mapListener != null) {
                mapListener.onIdle();
            }
        }
    }

    private void onCameraIdle() {
        // The else branch also runs when the listener or map is missing, so the suppression flag
        // is cleared after one idle either way; scroll listeners and the MapIdleEvent are notified
        // regardless.
        if (mapListener != null && map != null && !suppressIdleUpdate) {
            mapListener.onCameraMove(map.getCameraPosition());
        } else {
            suppressIdleUpdate = false;
        }
        notifyCameraListenersIdle();
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isFarFromLastLocation(@NonNull LatLng latLng) {
        // True when location mode is off, no location is known yet, the argument is null, or the
        // two points are 1000 m or more apart; a point 999 m away returns false.
        boolean farApart = !GeoUtils.isLocationModeEnabled(activity)
                || lastLocation == null
                || latLng == null
                || SphericalUtil.computeDistanceBetween(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                    latLng) >= 1000.0;
        return farApart;
    }

    public void addCameraListener(@NonNull ScrollListener listener) {
        if (cameraListeners == null) {
            cameraListeners = new ConcurrentHashMap<>();
        }
        log.debug("CAM_LISTENER: Adding map camera listener: " + listener.getClass().getCanonicalName());
        // Keyed by class name, so a second instance of an already registered class is ignored and
        // the first one stays.
        if (!cameraListeners.containsKey(listener.getClass().getName())) {
            cameraListeners.put(listener.getClass().getName(), listener);
        }
    }

    public void removeCameraListener(@NonNull ScrollListener listener) {
        log.debug("CAM_LISTENER: Removing map camera listener: " + listener.getClass().getCanonicalName());
        if (cameraListeners != null) {
            // Removal also matches by class name, so any instance of the registered class removes
            // the stored listener.
            if (cameraListeners.containsKey(listener.getClass().getName())) {
                log.debug("CAM_LISTENER: Removing map camera listener. Size before: " + cameraListeners.size());
                cameraListeners.remove(listener.getClass().getName());
                log.debug("CAM_LISTENER: Removing map camera listener. Size after: " + cameraListeners.size());
            }
        }
    }

    private void notifyCameraListenersIdle() {
        // Each listener's onRefresh runs on idle; the MapIdleEvent is posted even when no listener
        // is registered.
        if (cameraListeners != null && !cameraListeners.isEmpty()) {
            for (Map.Entry<String, ScrollListener> entry : cameraListeners.entrySet()) {
                entry.getValue().onRefresh();
            }
        }
        ViaRiderApplication.getInstance().getEventBus().post(new MapIdleEvent());
    }

    private void notifyCameraMoveStarted(int reason) {
        // Passes the map's move-start reason code to each scroll listener's onPosition.
        if (cameraListeners != null && !cameraListeners.isEmpty()) {
            for (Map.Entry<String, ScrollListener> entry : cameraListeners.entrySet()) {
                entry.getValue().onPosition(reason);
            }
        }
    }

    /**
     * Becomes true only after the delayed jump in moveCameraToStartPosition has run.
     */
    public boolean isStartPositionSet() {
        return startPositionSet;
    }
}
