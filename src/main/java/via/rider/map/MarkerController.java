/*
 * Places and keeps up to date the ride markers on a Google map: pickup, dropoff, origin and
 * destination pins, two rendered label markers, the van, and favorite-place markers. Setters
 * either move a marker already on the map or remove it and add a new one, and the remove methods
 * null the field so the next setter starts fresh. Heartbeat responses enter through
 * onHeartbeatResponse, which shows or hides markers by ride status and passes the van position to
 * adjustVanMarker (optionally through a snap-to-road request) and then to updateVanMarker, which
 * either slides the van or jumps it. One Handler carries the slide frames, so clearing the van or
 * jumping it cancels every pending post. Icon widths and heights are cached in fields, filled when
 * an icon is set or read lazily from default drawables.
 */
package via.rider.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.map.MarkerLabelRenderer;
import via.rider.config.MarkerType;
import via.rider.eventbus.event.FlaggedEvent;
import via.rider.eventbus.event.RideStateEvent;
import via.rider.eventbus.event.WaitForRideInitialZoomEvent;
import via.rider.frontend.dto.DriverStateType;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.error.APIError;
import via.rider.frontend.request.GetSnapToRoad;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.api.LocationChangeListener;
import via.rider.model.FavoritePlace;
import via.rider.model.PlaceCategory;
import via.rider.model.WeightedLocation;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.repository.SeasonalConfigRepository;
import via.rider.share.HeartBeatManager;
import via.rider.util.AnalyticsEvents;
import via.rider.util.GeoUtils;
import via.rider.util.SnapToRoadHelper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Uses map, activity and postEvent inherited from MapController; every map change here is skipped
 * while map is null, except in centerOriginOnCamera.
 */
public class MarkerController extends MapController {

    protected static final ViaLogger LOGGER = ViaLogger.forClass(MarkerController.class);

    /**
     * Each marker field is null whenever that marker is not on the map; the remove methods and the
     * remove-then-add paths keep this rule so setters can test for null.
     */
    protected Marker pickupMarker;
    protected Marker dropoffMarker;
    protected Marker pickupLabelMarker;
    protected Marker vanMarker;
    /**
     * Every van marker created in updateVanMarker is appended here, so clearVanMarkers can remove
     * any that are still held.
     */
    protected List<Marker> vanMarkers;
    protected Marker originMarker;
    protected Marker destinationMarker;
    protected Marker dropoffLabelMarker;

    /**
     * Null means neither pickup nor dropoff mode, which makes refreshMarkers clear the favorites.
     */
    private RideStateEvent rideState;

    /**
     * mapListener gets notifyMovement calls, vanListener (set by setCallback) gets notifyPosition
     * calls, and vanMovementListener gets every slide frame; the constructor gives mapListener and
     * vanMovementListener the same listener.
     */
    private LocationChangeListener mapListener;
    private LocationChangeListener vanListener;
    private LocationChangeListener vanMovementListener;
    private GetSnapToRoad snapToRoadTask;
    /**
     * Set by onRequestError and cleared at the end of every onHeartbeatResponse, after
     * adjustVanMarker has read it, so the first van update after a failed request jumps rather
     * than slides.
     */
    private boolean heartbeatFailed;
    /**
     * Wall-clock millis of the last van update; it decides between slide and jump and also sets
     * the slide duration.
     */
    protected long lastBoardingCheckTime = 0;

    /**
     * A size of zero means not yet known, and the matching getter then loads it from a default
     * drawable.
     */
    private int pickupHeight = 0;
    private int dropoffHeight = 0;
    private int vanHeight = 0;
    private int dropoffPinHeight = 0;
    private int destinationHeight = 0;

    private int pickupWidth = 0;
    private int dropoffWidth = 0;
    private int vanWidth = 0;
    private int dropoffPinWidth = 0;
    private int destinationWidth = 0;

    /**
     * Filled together in showFavoriteMarkers: the marker list for removal and a map from marker id
     * to favorite type.
     */
    private List<Marker> favoriteMarkers = new ArrayList<>();
    private HashMap<String, Integer> markerFavoriteIds = new HashMap<>();

    private FavoritesAddressRepository favoritesRepository = FavoritesAddressRepository.getInstance();

    /**
     * new Handler() binds to the looper of the thread that builds the controller, so slide frames
     * run on that thread and construction needs a thread with a looper.
     */
    private Handler handler;

    public MarkerController(Activity activity, GoogleMap map, LocationChangeListener listener) {
        super(activity, map);
        mapListener = listener;
        // The same listener also gets each slide frame through vanMovementListener.
        handler = new Handler();
        vanMovementListener = listener;
    }

    @Override
    public void setMap(GoogleMap map) {
        // Only swaps the map reference; marker fields are left as they are.
        this.map = map;
    }

    public void setRideStateListener(RideStateEvent rideState) {
        this.rideState = rideState;
    }

    /**
     * Clears any shown favorites, then adds one centered marker per favorite with an icon for its
     * type and category. Visibility depends on the distance to the reference point from
     * resolveCameraTarget: over 10 m for PICKUP, over 300 m otherwise. For example, in DROPOFF
     * mode with a visible origin pin 200 m from a favorite, that favorite is added but hidden; in
     * PICKUP mode a favorite 15 m from the camera center is shown.
     */
    public void showFavoriteMarkers(@NonNull PlaceCategory category) {

        // Reads the field once so the null check and the loop use the same map.
        GoogleMap map = this.map;
        if (map == null) {
            return;
        }
        clearFavoriteMarkers();
        // The collections may have been set to null elsewhere, so they are rebuilt before use.
        if (favoriteMarkers == null) {
            favoriteMarkers = new ArrayList<>();
        }
        if (markerFavoriteIds == null) {
            markerFavoriteIds = new HashMap<>();
        }
        List<FavoritePlace> favoriteList = getFavorites();
        for (FavoritePlace obj : favoriteList) {
            // Favorites too close to the current target are hidden
            Marker marker = map.addMarker(
                    new MarkerOptions()
                            .icon(getFavoriteIcon(obj.getType(), category))
                            .anchor(0.5f, 0.5f)
                            .title(obj.getTitle())
                            .position(new LatLng(obj.getLatitude(), obj.getLongitude()))
                            .visible(distanceBetween(resolveCameraTarget(map.getCameraPosition(), category == PlaceCategory.PICKUP), new LatLng(obj.getLatitude(), obj.getLongitude())) > (category == PlaceCategory.PICKUP ? 10 : 300))
            );
            favoriteMarkers.add(marker);
            // Keeps the favorite type under the marker id so getFavoriteIndex can answer for a
            // tapped marker.
            markerFavoriteIds.put(marker.getId(), obj.getType());
        }
    }

    /**
     * Removes every favorite marker from the map and empties both collections; doing nothing on
     * null collections makes repeated calls harmless.
     */
    public void clearFavoriteMarkers() {
        if (favoriteMarkers != null) {
            for (Marker favoritePickupMarker : favoriteMarkers) {
                favoritePickupMarker.remove();
            }
            favoriteMarkers.clear();
        }
        if (markerFavoriteIds != null) {
            markerFavoriteIds.clear();
        }
    }

    /**
     * For pickup the camera center is the reference; for dropoff the visible origin pin is used
     * when present, else the camera center.
     */
    private LatLng resolveCameraTarget(@NonNull CameraPosition cameraPosition, boolean isPickup) {
        if (!isPickup) {
            if (originMarker != null && originMarker.isVisible()) {
                return originMarker.getPosition();
            }
        }
        return cameraPosition.target;
    }

    /**
     * Returns the favorite type stored for the marker id, or 0 when the id is unknown or the map
     * is null.
     */
    public int getFavoriteIndex(@NonNull String markerId) {
        if (markerFavoriteIds != null) {
            return markerFavoriteIds.containsKey(markerId) ? markerFavoriteIds.get(markerId) : 0;
        }
        return 0;
    }

    /**
     * Great-circle distance in meters from the Maps utility library.
     */
    private double distanceBetween(@NonNull LatLng start, @NonNull LatLng end) {
        return SphericalUtil.computeDistanceBetween(start, end);
    }

    private List<FavoritePlace> getFavorites() {
        return FavoritesAddressRepository.getInstance().getFavoritesList();
    }

    /**
     * Chooses the favorite set by ride mode: neither mode clears them, pickup only shows PICKUP
     * favorites, dropoff only shows DROPOFF favorites. When both modes report true, no branch
     * matches and the markers stay as they were.
     */
    public void refreshMarkers() {
        if (!isDropoffState() && !isPickupState()) {
            clearFavoriteMarkers();
        } else if (isPickupState() && !isDropoffState()) {
            showFavoriteMarkers(PlaceCategory.PICKUP);
        } else if (isDropoffState() && !isPickupState()) {
            showFavoriteMarkers(PlaceCategory.DROPOFF);
        }
    }

    /**
     * With animated true and a marker already present, the marker is moved and re-iconed in place;
     * otherwise any old marker is removed and a new one added. The chosen icon's size is cached
     * first so getPickupHeight and getPickupWidth match what is on the map.
     */
    public void setPickupMarker(LatLng position, RideSupplier rideSupplier, boolean animated) {

        LOGGER.info("Set pickup marker: " + position);

        if (map != null) {

            Drawable marker = getPickupIcon(rideSupplier);
            pickupHeight = marker.getIntrinsicHeight();
            pickupWidth = marker.getIntrinsicWidth();

            if (pickupMarker != null && animated) {
                pickupMarker.setPosition(position);
                pickupMarker.setIcon(toBitmapDescriptor(marker));
            } else {

                if (pickupMarker != null) {
                    pickupMarker.remove();
                    pickupMarker = null;
                }

                pickupMarker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(toBitmapDescriptor(marker)));
            }
        }
    }

    /**
     * Replaces any dropoff label with a new marker showing a bitmap that MarkerLabelRenderer draws
     * from title and subtitle. The bitmap size is written to destinationHeight and
     * destinationWidth, so getDestinationHeight and getDestinationWidth return the label size
     * after this call.
     */
    public void setDropoffLabel(LatLng position, String title, String subtitle, MarkerLabelRenderer.LabelCallback callback) {

        LOGGER.info("Set dropoff marker: " + position);

        if (map != null) {

            if (dropoffLabelMarker != null) {
                dropoffLabelMarker.remove();
                dropoffLabelMarker = null;
            }

            MarkerLabelRenderer renderer = new MarkerLabelRenderer(activity, title, subtitle, callback);

            Bitmap bitmap = renderer.getBitmap();

            destinationHeight = bitmap.getHeight();
            destinationWidth = bitmap.getWidth();

            dropoffLabelMarker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        }
    }

    /**
     * Replaces any pickup label the same way; its bitmap size goes to dropoffPinHeight and
     * dropoffPinWidth, which getDropoffPinHeight and getDropoffPinWidth then return.
     */
    public void setPickupLabel(LatLng position, String title, String subtitle, MarkerLabelRenderer.LabelCallback callback) {

        LOGGER.info("Set dropoff marker: " + position);

        if (map != null) {

            if (pickupLabelMarker != null) {
                pickupLabelMarker.remove();
                pickupLabelMarker = null;
            }

            MarkerLabelRenderer renderer = new MarkerLabelRenderer(activity, title, subtitle, callback);

            Bitmap bitmap = renderer.getBitmap();

            dropoffPinHeight = bitmap.getHeight();
            dropoffPinWidth = bitmap.getWidth();

            pickupLabelMarker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        }
    }

    /**
     * The marker is created once with the seasonal dropoff icon; later calls only move it and keep
     * the current icon.
     */
    public void setDropoffMarker(LatLng position) {

        LOGGER.info("Set dropoff marker: " + position);

        if (map != null) {

            if (dropoffMarker == null) {
                dropoffMarker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(toBitmapDescriptor(SeasonalConfigRepository.getInstance().getIcon(MarkerType.DROPOFF_MARKER))));
            } else {
                dropoffMarker.setPosition(position);
            }

        }
    }

    /**
     * Reads the camera before setOriginMarker's null check, so map must be set when this is
     * called.
     */
    public void centerOriginOnCamera() {
        setOriginMarker(map.getCameraPosition().target);
    }

    /**
     * Created once with the seasonal origin icon, then only moved.
     */
    public void setOriginMarker(LatLng position) {
        LOGGER.info("Set pickup marker: " + position);

        if (map != null) {
            if (originMarker == null) {
                originMarker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(toBitmapDescriptor(SeasonalConfigRepository.getInstance().getIcon(MarkerType.ORIGIN_PIN))));
            } else {
                originMarker.setPosition(position);
            }
        }
    }

    /**
     * Always removed and re-added, because enabled picks between the destination icon and the
     * disabled icon.
     */
    public void setDestinationMarker(LatLng position, boolean enabled) {

        LOGGER.info("Set dropoff marker: " + position);

        if (map != null) {

            if (destinationMarker != null) {
                destinationMarker.remove();
                destinationMarker = null;
            }

            destinationMarker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(toBitmapDescriptor(enabled ? SeasonalConfigRepository.getInstance().getIcon(MarkerType.DESTINATION_PIN) : SeasonalConfigRepository.getInstance().getIcon(MarkerType.MARKER_DISABLED))));
        }
    }

    /**
     * Slides the van along a straight line to finalPosition, one frame every 25 ms. It does
     * nothing when the target or van is missing or the van is already within 2 m. The duration is
     * kept only when it is between 0 and 12000 ms exclusive, else 10000 ms: a 5000 ms gap slides
     * in 5 s, while 0 or 15000 ms both become 10 s.
     */
    private void animateVanMovement(final LatLng finalPosition, final float bearing,
                                    long duration, LocationChangeListener listener) {
        if (finalPosition == null || vanMarker == null || SphericalUtil.computeDistanceBetween(finalPosition, vanMarker.getPosition()) <= 2) {
            LOGGER.debug("VAN_MOVEMENT: unable to perform van movement");
            return;
        }
        final long startTime = System.currentTimeMillis();
        final LatLng startPosition = vanMarker.getPosition();
        final Interpolator interpolator = new LinearInterpolator();

        long targetDuration = duration > 0 && duration < 12000 ? duration : 10000;
        LOGGER.debug("VAN_MOVEMENT: " + "Duration: " + targetDuration + "ms. Method got duration = " + duration + "ms");
        LOGGER.debug("VAN_MOVEMENT: " + "van animation. Current loc: " + vanMarker.getPosition() + "; Target loc: " + finalPosition);
        LOGGER.debug("VAN_MOVEMENT: " + "van animation. Distance: " + (SphericalUtil.computeDistanceBetween(finalPosition, vanMarker.getPosition())));

        // Two-point path from the current van position to the target, used to keep each frame on
        // that segment.
        final List<LatLng> routes = new ArrayList<LatLng>() {{
            add(vanMarker.getPosition());
            add(finalPosition);
        }};

        // Drops any frames of an earlier slide so that only one animation moves the van at a time.
        handler.removeCallbacksAndMessages(null);

        // The rotation is set once, to the bearing from the current position to the target, and is
        // not changed per frame.
        vanMarker.setRotation((float) computeBearing(vanMarker.getPosition(), finalPosition));

        handler.post(new Runnable() {
            long lastEventTime = startTime;
            @Override
            public void run() {
                // When the van is gone or already exactly at the target, the frame skips movement
                // and reschedules itself in 25 ms; only a later removeCallbacksAndMessages stops
                // it.
                if (vanMarker == null || Objects.equals(vanMarker.getPosition(), finalPosition)) {
                    LOGGER.debug("VAN_MOVEMENT: " + "VanMarker == NULL !");
                    handler.postDelayed(this, 25);
                    return;
                }
                long elapsed = System.currentTimeMillis() - startTime;

                // LinearInterpolator returns its input, so t is just elapsed/duration and keeps
                // growing past 1; at 2500 ms of 10000, t is 0.25 and the van is a quarter of the
                // way along.
                float t = interpolator.getInterpolation((float) elapsed / targetDuration);
                // Posts FlaggedEvent(false) at most once every 2 seconds of sliding.
                if (System.currentTimeMillis() - lastEventTime > 2000){
                    postEvent(new FlaggedEvent(false));
                    lastEventTime = System.currentTimeMillis();
                }

                // Blends latitude and longitude separately in degrees, which for short hops is
                // close to the straight segment.
                double lng = t * finalPosition.longitude + (1 - t) * startPosition.longitude;
                double lat = t * finalPosition.latitude + (1 - t) * startPosition.latitude;

                // Once t passes 1 the blended point lies beyond the target, so the 0.1 m path
                // check below rejects it and the van stays at its last point on the segment.
                LatLng newLocation = new LatLng(lat, lng);

                // Only move along the straight segment between start and target
                if (PolyUtil.isLocationOnPath(newLocation, routes, false, 0.1)) {
                    vanMarker.setPosition(newLocation);
                    // The listener gets the new point with the bearing from it to the target, plus
                    // the pickup and dropoff positions or null.
                    listener.onLocationChanged(new WeightedLocation(newLocation, (float) computeBearing(vanMarker.getPosition(), finalPosition)),
                            pickupMarker != null ? pickupMarker.getPosition() : null, dropoffMarker != null ? dropoffMarker.getPosition() : null);
                }

                // Scheduling stops with the first frame that reaches t of 1 or more.
                if (t < 1.0) {
                    handler.postDelayed(this, 25);
                }
            }
        });

    }

    /**
     * Initial great-circle bearing from the first point to the second in degrees clockwise from
     * north. Due north gives 0, due east along the equator gives atan2(positive, 0) = 90, due west
     * gives -90, which the last step turns into 270.
     */
    private double computeBearing(LatLng latLng1, LatLng latLng2) {
        //Converting longitude and latitude from degrees to radians
        double lat1 = Math.toRadians(latLng1.latitude);

        double lat2 = Math.toRadians(latLng2.latitude);

        double longitudeDifference = Math.toRadians(latLng2.longitude - latLng1.longitude);

        double y = Math.sin(longitudeDifference) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(longitudeDifference);

        // atan2 returns (-180, 180]; adding 360 and taking the remainder maps it into [0, 360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    public void removePickupMarker() {
        // removeMarker always returns null, so each remove method both takes the marker off the
        // map and clears its field.
        pickupMarker = removeMarker(pickupMarker);
    }

    public void removeDropoffMarker() {
        dropoffMarker = removeMarker(dropoffMarker);
    }

    public void removePickupLabelMarker() {
        pickupLabelMarker = removeMarker(pickupLabelMarker);
    }

    public void removeOriginMarker() {
        originMarker = removeMarker(originMarker);
    }

    public void removeDestinationMarker() {
        destinationMarker = removeMarker(destinationMarker);
    }

    public void removeDropoffLabelMarker() {
        dropoffLabelMarker = removeMarker(dropoffLabelMarker);
    }

    /**
     * Removes every ride marker and the van, including its pending slide frames and snap request;
     * favorite markers are not touched.
     */
    public void removeAllMarkers() {
        removePickupMarker();
        removeDropoffMarker();
        removeOriginMarker();
        removeDestinationMarker();
        removePickupLabelMarker();
        removeDropoffLabelMarker();
        clearVanMarkers();
    }

    /**
     * Cancels any pending snap-to-road request, removes the van and any markers in vanMarkers, and
     * drops all Handler posts so no slide frame runs afterwards.
     */
    public void clearVanMarkers() {
        LOGGER.debug("MarkerController: clearAllVanMarkers()");
        if (snapToRoadTask != null) {
            LOGGER.debug("MarkerController: canceling snap to road api");
            snapToRoadTask.cancel();
            snapToRoadTask = null;
        }

        vanMarker = removeVanMarker(vanMarker);
        if (vanMarkers != null && !vanMarkers.isEmpty()) {
            for (Marker m : vanMarkers) {
                m.remove();
            }
            vanMarkers.clear();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Always returns null; callers assign the result back to their field.
     */
    private Marker removeMarker(Marker marker) {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        return marker;
    }

    private Marker removeVanMarker(Marker marker) {
        LOGGER.debug("VanMarker: removeVanMarker");
        if (marker != null) {
            marker.remove();
            marker = null;
        }
        return marker;
    }

    public Marker getPickupMarker() {
        return pickupMarker;
    }

    public Marker getOriginMarker() {
        return originMarker;
    }

    public Marker getDestinationMarker() {
        return destinationMarker;
    }

    public void showDropoffInfo() {
        if (dropoffMarker != null) {
            dropoffMarker.showInfoWindow();
        }
    }

    public void hideDropoffInfo() {
        if (dropoffMarker != null) {
            dropoffMarker.hideInfoWindow();
        }
    }

    public void showPickupInfo() {
        if (pickupMarker != null) {
            pickupMarker.showInfoWindow();
        }
    }

    public void hidePickupInfo() {
        if (pickupMarker != null) {
            pickupMarker.hideInfoWindow();
        }
    }

    public void showOriginInfo() {
        if (originMarker != null) {
            originMarker.showInfoWindow();
        }
    }

    public void hideOriginInfo() {
        if (originMarker != null) {
            originMarker.hideInfoWindow();
        }
    }

    public void showDestinationInfo() {
        if (destinationMarker != null) {
            destinationMarker.showInfoWindow();
        }
    }

    public void hideDestinationInfo() {
        if (destinationMarker != null) {
            destinationMarker.hideInfoWindow();
        }
    }

    public Marker getDropoffMarker() {
        return dropoffMarker;
    }

    public Marker getVanMarker() {
        return vanMarker;
    }

    public Marker getPickupLabelMarker() {
        return pickupLabelMarker;
    }

    public Marker getDropoffLabelMarker() {
        return dropoffLabelMarker;
    }

    /**
     * Type 1 picks the work drawables, type 2 the home drawables, and 3 or any other value the
     * custom drawables, each in a pickup or dropoff version by category.
     */
    private BitmapDescriptor getFavoriteIcon(int type, @NonNull PlaceCategory category) {
        switch (type) {
            case 1:
                return UiHelper.toBitmapDescriptor(activity, category == PlaceCategory.PICKUP ? R.drawable.ic_pu_fav_work : R.drawable.ic_do_fav_work);
            case 2:
                return UiHelper.toBitmapDescriptor(activity, category == PlaceCategory.PICKUP ? R.drawable.ic_pu_fav_home : R.drawable.ic_do_fav_home);
            case 3:
            default:
                return UiHelper.toBitmapDescriptor(activity, category == PlaceCategory.PICKUP ? R.drawable.ic_pu_fav_custom : R.drawable.ic_do_fav_custom);
        }
    }

    private boolean isDropoffState() {
        return rideState != null && rideState.isDropoffMode();
    }

    private boolean isPickupState() {
        return rideState != null && rideState.isPickupMode();
    }

    public void setCallback(LocationChangeListener listener) {
        vanListener = listener;
    }

    /**
     * Sends the position to mapListener with no pickup and the given point as the dropoff
     * argument.
     */
    protected void notifyMovement(@NonNull LatLng position, @NonNull LatLng destination) {
        if (mapListener != null) {
            mapListener.onLocationChanged(new WeightedLocation(position), null, destination);
        }
    }

    /**
     * Sends the van position to vanListener with the current pickup and dropoff positions, or null
     * for either marker that is absent.
     */
    protected void notifyPosition(@NonNull LatLng position) {
        if (vanListener != null) {
            vanListener.onLocationChanged(new WeightedLocation(position),
                    pickupMarker != null ? pickupMarker.getPosition() : null, dropoffMarker != null ? dropoffMarker.getPosition() : null);
        }
    }

    /**
     * Makes the next heartbeat's van update jump instead of slide.
     */
    public void onRequestError(APIError e) {
        heartbeatFailed=true;
    }

    /**
     * Does nothing but reset heartbeatFailed while the pending ride is searching for a driver or
     * has none available. Otherwise it needs ride details with a status, a dropoff location and a
     * van latlng, then acts by status: ACCEPTED updates the van and may hide favorites, BOARDED
     * may remove pickup, destination, origin and favorites before updating the van, and NO_SHOW
     * may show pickup favorites. hideFavorites gates all marker hiding and showing.
     */
    public void onHeartbeatResponse(RideStateMessage response, boolean hideFavorites) {
        LOGGER.debug("VanMarker: onHeartBeatResponse");
        // True when there is no pending status, or when it is neither SEARCHING_FOR_DRIVER nor
        // NO_AVAILABLE_DRIVER.
        if ((response.getPendingRideStatus() == null || !response.getPendingRideStatus().equals(RideStatus.SEARCHING_FOR_DRIVER))
                && (response.getPendingRideStatus() == null || !response.getPendingRideStatus().equals(RideStatus.NO_AVAILABLE_DRIVER))) {
            if (response != null && response.getCurrentRideDetails() != null &&
                    response.getCurrentRideDetails().getRideStatus() != null &&
                    response.getCurrentRideDetails().getRideInfo().getDropoff().getLocation() != null &&
                    response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation() != null &&
                    response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getLatlng() != null){

                LatLng latLng = GeoUtils.toLatLng(response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getLatlng());
                LOGGER.debug("VanMarker: onHeartBeatResponse, rideStatus = " + response.getCurrentRideDetails().getRideStatus());
                switch (response.getCurrentRideDetails().getRideStatus()) {
                    case ACCEPTED:
                        adjustVanMarker(response, latLng);
                        if (hideFavorites) {
                            clearFavoriteMarkers();
                        }
                        // A driver being reassigned removes the van just updated and cancels any
                        // snap request it started.
                        if (response.getCurrentRideDetails().getRideInfo().getDriverState() != null && DriverStateType.reassigning.equals(response.getCurrentRideDetails().getRideInfo().getDriverState().getDriverStateType())) {
                            clearVanMarkers();
                        }
                        break;
                    case BOARDED:
                        LOGGER.debug("IN_RIDE, adjustVanMarker");
                        if (hideFavorites) {
                            removePickupMarker();
                            removeDestinationMarker();
                            clearFavoriteMarkers();
                            removeOriginMarker();
                        }
                        adjustVanMarker(response, latLng);
                        break;
                    case NO_SHOW:
                        if (hideFavorites) {
                            showFavoriteMarkers(PlaceCategory.PICKUP);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs after adjustVanMarker so that call still saw a failure from onRequestError.
        heartbeatFailed=false;
    }

    /**
     * Captures slide now, so a snap result delivered later still uses this response's value even
     * after heartbeatFailed is reset.
     */
    private void adjustVanMarker(RideStateMessage response, LatLng latLng) {
        final boolean slide = !heartbeatFailed;
        LOGGER.debug("VanMarker: adjustVanMarker");


        // When the server asks for snapping, the point goes to the Roads snap request with the key
        // from resources; otherwise the raw point is used directly.
        if (response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getShouldSnap()  && latLng != null) {
            LOGGER.debug("SNAP_LOC: request snap to road");

            snapToRoadTask = SnapToRoadHelper.snapToRoad(latLng, ViaRiderApplication.getInstance().getString(R.string.string_google_roads_key), new SnapToRoadHelper.SnapToRoadListener() {
                @Override
                public void onSnapped(LatLng snappedLatLng) {
                    LOGGER.debug("SNAP_LOC: Routing succeed");
                    // The snapped point is used only while HeartBeatManager still reports ACCEPTED
                    // or BOARDED, so a result that comes in after the ride moved on is dropped.
                    if (RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus()) || RideStatus.BOARDED.equals(HeartBeatManager.getInstance().getRideStatus())) {
                        updateVanMarker(snappedLatLng, response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getBearing(), slide, response.getRideSupplier());
                    }
                }

                @Override
                public void onError(Exception e) {
                    LOGGER.debug("SNAP_LOC: Routing error");
                    if (RideStatus.ACCEPTED.equals(HeartBeatManager.getInstance().getRideStatus()) || RideStatus.BOARDED.equals(HeartBeatManager.getInstance().getRideStatus())) {
                        AnalyticsEvents.logErrorEvent("GoogleSnapToRoadsApiFailure", MarkerController.class.getName(), "2", e.getMessage());
                        updateVanMarker(latLng, response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getBearing(), slide, response.getRideSupplier());
                        notifyMovement(latLng, null);
                    }
                }
            });
        } else {
            LOGGER.debug("SNAP_LOC: set van loc");
            if (latLng != null) {
                updateVanMarker(latLng, response.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getBearing(), slide, response.getRideSupplier());
            }
        }
    }

    /**
     * First update adds a flat van marker, centered and rotated by bearing, announces its position
     * and posts WaitForRideInitialZoomEvent and FlaggedEvent(false). Later updates slide when
     * slide is true and the last update was at most 30 s ago, else jump. With slide true and the
     * last update 8 s ago, the van slides over 8000 ms; 40 s ago, or after a failed heartbeat, it
     * jumps and posts FlaggedEvent(true).
     */
    private void updateVanMarker(LatLng latLng, double bearing, boolean slide, RideSupplier rideSupplier) {
        LOGGER.debug("CHECK_BOARDING, VAN_MOVEMENT: HB response: slide van = " + slide);
        // After more than 30 seconds without an update the van jumps instead of sliding
        boolean boardingCheckNeeded = (System.currentTimeMillis() - lastBoardingCheckTime) > TimeUnit.SECONDS.toMillis(30);
        GoogleMap map = this.map;
        if (map != null) {
            if (vanMarker == null) {
                if (vanMarkers == null) {
                    vanMarkers = new ArrayList<>();
                }
                LOGGER.debug("CHECK_BOARDING, BOARDING_CHECK, !!! ADD VAN MARKER !!!");
                Drawable vanIcon = getVanIcon(rideSupplier);
                vanHeight = vanIcon.getIntrinsicHeight();
                vanWidth = vanIcon.getIntrinsicWidth();
                vanMarker = map.addMarker(
                        new MarkerOptions()
                                .position(latLng)
                                .icon(toBitmapDescriptor(vanIcon))
                                .anchor(0.5f, 0.5f)
                                .flat(true)
                                .rotation((float) bearing)
                );
                vanMarkers.add(vanMarker);
                notifyPosition(latLng);
                postEvent(new WaitForRideInitialZoomEvent());
                postEvent(new FlaggedEvent(false));
            } else {
                if (slide && !boardingCheckNeeded) {
                    // The duration is the gap since the last update, so the slide takes about as
                    // long as the heartbeat interval before animateVanMovement limits it.
                    animateVanMovement(latLng, (float) bearing, System.currentTimeMillis() - lastBoardingCheckTime, vanMovementListener);
                    LOGGER.debug("CHECK_BOARDING, VAN_MOVEMENT: position: " + latLng + " duration: " + (System.currentTimeMillis() - lastBoardingCheckTime));
                } else {
                    LOGGER.debug("CHECK_BOARDING, setVanMarker");
                    // Ends any slide still running so it cannot move the van back along the old path.
                    handler.removeCallbacksAndMessages(null);
                    vanMarker.setFlat(true);
                    vanMarker.setPosition(latLng);
                    vanMarker.setAnchor(0.5f, 0.5f);
                    vanMarker.setRotation((float) bearing);
                    // The icon is rebuilt on each jump so a change of ride supplier shows, and its
                    // size is cached again.
                    Drawable vanIcon = getVanIcon(rideSupplier);
                    vanHeight = vanIcon.getIntrinsicHeight();
                    vanWidth = vanIcon.getIntrinsicWidth();
                    vanMarker.setIcon(toBitmapDescriptor(vanIcon));
                    notifyPosition(latLng);
                    postEvent(new FlaggedEvent(true));
                }
            }
            // Stamped after either path so the next call measures its gap from this update.
            lastBoardingCheckTime = System.currentTimeMillis();
            vanMarker.setVisible(true);
        }
    }

    /**
     * Shared-taxi rides get the taxi van icon; any other supplier, or null, gets the normal van
     * icon.
     */
    public Drawable getVanIcon(RideSupplier rideSupplier) {
        return rideSupplier == RideSupplier.SHARED_TAXI ?
                SeasonalConfigRepository.getInstance().getIcon(MarkerType.TAXI_VAN_MARKER) :
                SeasonalConfigRepository.getInstance().getIcon(MarkerType.VAN_MARKER);
    }

    /**
     * Suppliers are checked in order; null or any other supplier falls back to the standard pickup
     * icon.
     */
    public Drawable getPickupIcon(RideSupplier rideSupplier) {

        if (rideSupplier == RideSupplier.SHARED_TAXI)
            return SeasonalConfigRepository.getInstance().getIcon(MarkerType.SHARED_TAXI_MARKER);
        if (rideSupplier == RideSupplier.VIA_EXPRESS)
            return SeasonalConfigRepository.getInstance().getIcon(MarkerType.VIA_EXPRESS_MARKER);
        if (rideSupplier == RideSupplier.PUBLIC_TRANSPORT)
            return SeasonalConfigRepository.getInstance().getIcon(MarkerType.PUBLIC_TRANSPORT_MARKER);

        return SeasonalConfigRepository.getInstance().getIcon(MarkerType.PICKUP_MARKER);
    }

    /**
     * Ignored when no pickup marker exists; otherwise the size cache is updated along with the
     * icon.
     */
    public void setPickupIcon(Drawable drawable) {
        if (pickupMarker != null) {
            pickupHeight = drawable.getIntrinsicHeight();
            pickupWidth = drawable.getIntrinsicWidth();
            pickupMarker.setIcon(toBitmapDescriptor(drawable));
        }
    }

    /**
     * Unlike the other icon setters, no size is cached for the origin pin.
     */
    public void setOriginIcon(Drawable drawable) {
        if (originMarker != null) {
            originMarker.setIcon(toBitmapDescriptor(drawable));
        }
    }

    public void setDropoffIcon(Drawable drawable) {
        if (dropoffMarker != null) {
            dropoffHeight = drawable.getIntrinsicHeight();
            dropoffWidth = drawable.getIntrinsicWidth();
            dropoffMarker.setIcon(toBitmapDescriptor(drawable));
        }
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap for the map. The
     * drawable must report a positive intrinsic width and height, since Bitmap.createBitmap
     * rejects zero or negative sizes and a plain color drawable reports -1.
     */
    private BitmapDescriptor toBitmapDescriptor(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bm);
        drawable.setBounds(
                0,
                0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Falls back to the pickup_marker drawable until an icon is set; a drawable that is truly 0
     * tall is reloaded on every call.
     */
    public int getPickupHeight() {
        if (pickupHeight == 0) {
            pickupHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.pickup_marker, null).getIntrinsicHeight();
        }
        return pickupHeight;
    }

    public int getPickupWidth() {
        if (pickupWidth == 0) {
            pickupWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.pickup_marker, null).getIntrinsicWidth();
        }
        return pickupWidth;
    }

    public int getDropoffHeight() {
        if (dropoffHeight == 0) {
            dropoffHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.dropoff_marker, null).getIntrinsicHeight();
        }
        return dropoffHeight;
    }

    public int getVanHeight() {
        if (vanHeight == 0) {
            vanHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.van_marker, null).getIntrinsicHeight();
        }
        return vanHeight;
    }

    /**
     * Until setPickupLabel runs, the fallback is the dropoff_marker drawable.
     */
    public int getDropoffPinHeight() {
        if (dropoffPinHeight == 0) {
            dropoffPinHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.dropoff_marker, null).getIntrinsicHeight();
        }
        return dropoffPinHeight;
    }

    /**
     * Until setDropoffLabel runs, the fallback is the marker_destination drawable.
     */
    public int getDestinationHeight() {
        if (destinationHeight == 0) {
            destinationHeight = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.marker_destination, null).getIntrinsicHeight();
        }
        return destinationHeight;
    }

    public int getDropoffWidth() {
        if (dropoffWidth == 0) {
            dropoffWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.dropoff_marker, null).getIntrinsicWidth();
        }
        return dropoffWidth;
    }

    public int getVanWidth() {
        if (vanWidth == 0) {
            vanWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.van_marker, null).getIntrinsicWidth();
        }
        return vanWidth;
    }

    public int getDropoffPinWidth() {
        if (dropoffPinWidth == 0) {
            dropoffPinWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.dropoff_marker, null).getIntrinsicWidth();
        }
        return dropoffPinWidth;
    }

    public int getDestinationWidth() {
        if (destinationWidth == 0) {
            destinationWidth = ResourcesCompat.getDrawable(ViaRiderApplication.getInstance().getResources(), R.drawable.marker_destination, null).getIntrinsicWidth();
        }
        return destinationWidth;
    }

    /**
     * Compares positions by exact LatLng equality, so a point differing by any rounding does not
     * match.
     */
    public boolean containsFavoriteMarker(LatLng destination) {
        for (Marker marker:favoriteMarkers) {
            if (marker.getPosition().equals(destination)) {
                return true;
            }
        }
        return false;
    }
}
