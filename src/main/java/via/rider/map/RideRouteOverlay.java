/*
 * Draws the current ride's route and its stops on a Google map and keeps them in step with
 * incoming ride tokens and van positions. A token whose route identifier or ride status changes
 * triggers a GetRoute request. Its response stores the route points, draws the polyline once,
 * rebuilds the stop markers and projects the route from the van's location. Projection runs on a
 * computation thread and applies its result on the main thread, trimming markers that fall off the
 * projected line. The first stop within the notify distance of the van gets a bubble icon that
 * fades in beside a pulsing dot. Work that needs the map can be deferred with runWhenReady until
 * setMap supplies one.
 */
package via.rider.map;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.mparticle.MParticle;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.map.StopPointBubble;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.common.listeners.PlaceDetails;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.dto.RoutePoint;
import via.rider.frontend.dto.RouteStop;
import via.rider.frontend.error.APIError;
import via.rider.frontend.error.CouldNotGetRiderCurrentRideRouteError;
import via.rider.frontend.request.GetRoute;
import via.rider.frontend.response.RideStateMessage;
import via.rider.listeners.api.TokenListener;
import via.rider.listeners.RouteListener;
import via.rider.model.WeightedLocation;
import via.rider.repository.CityRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.util.AnalyticsEvents;
import via.rider.util.DeviceInfo;
import via.rider.util.GeoUtils;
import via.rider.util.Optional;
import via.rider.util.RouteSnapper;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Uses the map and activity inherited from MapController, and receives ride tokens through the
 * TokenListener callbacks.
 */
public class RideRouteOverlay extends MapController implements TokenListener {

    private final ViaLogger log = ViaLogger.forClass(RideRouteOverlay.class);

    /**
     * Identifier of the route last requested; it is null after reset, or after the server reports
     * no route for the current ride, so that a later token with the same identifier asks again.
     */
    private String routeIdentifier;

    private Polyline routePolyline;
    private Bitmap dotBitmap;
    /**
     * Points from the last GetRoute response; reset makes this an empty list, so the size checks
     * in isRouteShown and logRouteRefresh work before any response arrives.
     */
    private List<RoutePoint> routePoints;
    /**
     * Route as snapped by RouteSnapper from the van location; these are the points the polyline
     * shows.
     */
    private List<RoutePoint> projectedPoints = new ArrayList<>();
    /**
     * Stops keyed by the LatLng of the route point that carries their id, so a marker's position
     * can be used to look up the stop for its bubble.
     */
    private Map<LatLng, RouteStop> stopPointsByLatLng = new HashMap<>();

    private WeightedLocation vanLocation;
    /**
     * First stop, in server order, that lies within notifyDistance of the van; that stop gets the
     * bubble and the fade-in animation.
     */
    private LatLng firstStopLatLng;

    private List<Marker> stopMarkers = new ArrayList<>();
    private Disposable projectionDisposable;
    private RouteListener routeListener;
    /**
     * Threshold from the route response, compared against GeoUtils.getDistance in
     * isWithinNotifyDistance.
     */
    private int notifyDistance;
    private boolean routeChanged;

    /**
     * Marker whose bubble is showing; updateMarkerIcons checks it so that the fade-in runs once
     * per marker.
     */
    private Marker selectedMarker;

    private RideStatus rideStatus;
    private CityRepository cityRepository;
    private RideStateMessage currentRide;

    /**
     * Passed to StopPointBubble.fitToBounds so bubbles are sized to the visible map area.
     */
    private Rect[] mapPadding;
    /**
     * Holds only one action; a second runWhenReady before a map arrives replaces the first.
     */
    private Runnable pendingAction;

    public RideRouteOverlay(Activity activity, GoogleMap googleMap) {
        super(activity, googleMap);
        this.cityRepository = new CityRepository(activity);
        // Initialises the route lists to empty and clears the identifier; with no polyline or
        // markers yet, nothing is removed from the map.
        reset();
        dotBitmap = UiHelper.getBitmapFromDrawable(activity, R.drawable.blue_dot);
    }

    public void setRouteListener(RouteListener routeListener) {
        this.routeListener = routeListener;
    }

    /**
     * Runs the action once the overlay has a map: at once, or when setMap hands one over.
     */
    public void runWhenReady(@NonNull Runnable action) {
        if (map != null) {
            action.run();
        } else {
            // A later call replaces this action rather than queuing it.
            pendingAction = action;
        }
    }

    @Override
    public void setMap(@NonNull GoogleMap map) {
        super.setMap(map);
        if (pendingAction != null) {
            // The field is cleared before running, so the action runs once even if setMap is
            // called again.
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
    }

    @Override
    public void onTokenReceived(RideStateMessage rideToken, boolean fromDeeplink) {
        // Kept only so that logRouteRefresh can report the ride and rider ids.
        currentRide = rideToken;

        String nextRouteIdentifier = rideToken.getRouteIdentifier();
        RideStatus newRideStatus = null;
        if (rideToken.getCurrentRideDetails() != null) {
            newRideStatus = rideToken.getCurrentRideDetails().getRideStatus();
        }
        // The van location is replaced only when the whole chain is present; otherwise the
        // previous location is kept for projection.
        if (rideToken.getCurrentRideDetails() != null
                && rideToken.getCurrentRideDetails().getRideInfo() != null
                && rideToken.getCurrentRideDetails().getRideInfo().getVanInfo() != null
                && rideToken.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation() != null
                && rideToken.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation().getLatlng() != null) {
            vanLocation = toVanLocation(
                    rideToken.getCurrentRideDetails().getRideInfo().getVanInfo().getCurrentLocation());
        }

        // With no route, the drawn route is cleared, and the listener is told only when the ride
        // status differs from the one held from the previous token.
        if (TextUtils.isEmpty(nextRouteIdentifier)) {
            reset();
            if (routeListener != null && !Objects.equals(newRideStatus, rideStatus)) routeListener.onRouteUpdated();
        } else if (!TextUtils.equals(nextRouteIdentifier, this.routeIdentifier) ||
                (newRideStatus != null && !newRideStatus.equals(this.rideStatus))) {
            // A refetch happens on a new identifier, or on the same identifier with a new non-null
            // status, for example a move away from ACCEPTED.
            routeChanged = newRideStatus != null && !newRideStatus.equals(this.rideStatus);
            requestRoute(nextRouteIdentifier);
            // Stored when the request is sent, not when it answers, so repeated tokens with the
            // same identifier and status do not send duplicate requests.
            this.routeIdentifier = nextRouteIdentifier;
        }

        if (!TextUtils.isEmpty(nextRouteIdentifier)) {
            // Re-evaluates which stop is first against the possibly updated van location.
            updateMarkerIcons();
        }
        // Saved after the comparisons above, so the next token is compared against this one.
        rideStatus = newRideStatus;
        log.info("RIDE VISUALIZATION ROUTE " + TextUtils.join(";", projectedPoints));
    }

    private void logRouteRefresh(boolean isSuccessful) {
        Map<String, String> props = new HashMap<>();
        if (currentRide != null && currentRide.getCurrentRideDetails() != null) {
            props.put("Ride_id", String.valueOf(currentRide.getCurrentRideDetails().getRideId()));
            if (currentRide.getCurrentRideDetails().getRideInfo() != null) {
                props.put("rider_id", String.valueOf(currentRide.getCurrentRideDetails().getRideInfo().getRiderId()));
            }
        }
        props.put("route_id", routeIdentifier);
        props.put("Is_route_shown", routePoints.size() > 0 ? "yes" : "no");
        props.put("is_route_tasks_shown", stopPointsByLatLng.size() > 0 ? "yes" : "no");
        props.put("get_route_successful", isSuccessful ? "yes" : "no");
        // ACCEPTED maps to "wfr"; every other status, including null, maps to "in-ride".
        props.put("phase", RideStatus.ACCEPTED.equals(rideStatus) ? "wfr" : "in-ride");
        AnalyticsEvents.logEvent("route_refresh_impression", MParticle.EventType.Other, props);
    }

    @Override
    public void onTokenError(APIError error) {
        //do nothing
    }

    /**
     * Needs stored credentials, and otherwise only logs a warning; all map changes happen in the
     * response callback. The city id is sent only in multi-city mode.
     */
    private void requestRoute(String routeIdentifier) {
        CredentialsRepository credentialsRepository = new CredentialsRepository(activity);
        Optional credentials = credentialsRepository.getCredentials();
        if (credentials.isPresent()) {
            AccountSession andrClient = (AccountSession) credentials.get();
            new GetRoute(
                    andrClient,
                    ViaRiderApplication.getInstance().isMultiCity() ? getCityId() : null,
                    routeIdentifier,
                    new DeviceInfo(activity).getInfo(),
                    routeResponse -> {
                        // Cancels any projection still running against the previous route points,
                        // so its stale result cannot overwrite the new route.
                        if (projectionDisposable != null) {
                            projectionDisposable.dispose();
                        }

                        routePoints = routeResponse.getRoutePoints();
                        notifyDistance = routeResponse.getNotifyDistance();
                        // The polyline is created once from the current projectedPoints, which may
                        // be empty; after that, only projectRoute changes its points.
                        if (routePolyline == null) {
                            drawRoutePolyline();
                        }
                        // Without a van location, the polyline keeps its current points until
                        // onVanLocationChanged supplies one.
                        if (vanLocation != null) {
                            projectRoute(vanLocation);
                        }

                        routeChanged = routeChanged || routeResponse.getStopPoints().size() != stopPointsByLatLng.size();
                        // Markers are rebuilt before the listener is notified, so the listener
                        // sees the new stops.
                        updateStopMarkers(routeResponse.getRoutePoints(), routeResponse.getStopPoints());

                        if (routeListener != null) {
                            routeListener.onRouteUpdated();
                        }
                        logRouteRefresh(true);
                    },
                    error -> {
                        try {
                            // Rethrows to branch on the error's type: a missing ride route clears
                            // the identifier so the next token retries, while other API errors are
                            // only printed.
                            throw error;
                        } catch (CouldNotGetRiderCurrentRideRouteError ignored) {
                            this.routeIdentifier = null;
                        } catch (APIError apiError) {
                            apiError.printStackTrace();
                        }
                        logRouteRefresh(false);
                        log.errorWithThrowable("GetRouteRequest failed", error);
                    }).send();
        } else {
            log.warn("Get Route was called while user is not logged in");
        }
    }

    private void drawRoutePolyline() {
        routePolyline = map.addPolyline(new PolylineOptions()
                .addAll(toLatLngs(projectedPoints))
                .width(activity.getResources().getDimension(R.dimen.polyline_width))
                .color(ContextCompat.getColor(activity, R.color.primaryPickupColor)));
    }

    /**
     * Maps each non-zero stopPointId to its point's LatLng, then places stops in the order the
     * server lists them, skipping stops with no matching point. Example: point ids 0, 7, 0, 9 and
     * stops [9, 7] give markers at point 9 and then point 7, and the first of these within the
     * notify distance becomes firstStopLatLng.
     */
    private void updateStopMarkers(List<RoutePoint> points, List<RouteStop> stopPoints) {
        List<LatLng> allStopMarkers = new ArrayList<>();
        Map<Object, LatLng> pointsLatLngsMap = new HashMap<>();
        for (RoutePoint point : points) {
            if (point.getStopPointId() != 0) {
                pointsLatLngsMap.put(point.getStopPointId(), point.getGoogleLatLng());
            }
        }

        firstStopLatLng = null;
        stopPointsByLatLng = new HashMap<>();
        for (RouteStop stopPoint : stopPoints) {
            LatLng stopPointLatLng = pointsLatLngsMap.get(stopPoint.getId());
            if (stopPointLatLng != null) {
                if (firstStopLatLng == null && isWithinNotifyDistance(stopPointLatLng)) {
                    firstStopLatLng = stopPointLatLng;
                }
                allStopMarkers.add(stopPointLatLng);
                stopPointsByLatLng.put(stopPointLatLng, stopPoint);
            }
        }

        // When a different first stop is found, the old selection is dropped so the bubble moves;
        // with no first stop, the selection stays.
        if (selectedMarker != null && firstStopLatLng != null &&
                !selectedMarker.getPosition().equals(firstStopLatLng)) {
            selectedMarker = null;
        }

        // The route's last point is added as an end marker; it is not in stopPointsByLatLng, so it
        // always shows the dot.
        if (points.size() > 1) {
            allStopMarkers.add(points.get(points.size() - 1).getGoogleLatLng());
        }

        // Markers are recreated on every response; a position equal to the selected marker's keeps
        // its bubble icon.
        clearStopMarkers();
        for (LatLng stopMarker : allStopMarkers) {
            boolean isMarkerBubbleVisible = selectedMarker != null && stopMarker.equals(selectedMarker.getPosition());
            stopMarkers.add(map.addMarker(new MarkerOptions()
                    .icon(isMarkerBubbleVisible ? getStopMarkerIcon(stopMarker, true) : BitmapDescriptorFactory.fromBitmap(dotBitmap))
                    .anchor(0.5f, 0.5f)
                    .zIndex(-1)
                    .position(stopMarker)));
        }

        // Chooses the first stop among the new markers and starts its animation if it has none
        // showing yet.
        updateMarkerIcons();
    }

    /**
     * Returns a bubble only for positions that are known stops and when a bubble is requested;
     * every other case, including the end marker, gets the plain dot.
     */
    private BitmapDescriptor getStopMarkerIcon(LatLng stopMarkerLatLng, boolean isBubbleVisible) {
        RouteStop stopPoint = null;
        if (stopPointsByLatLng.containsKey(stopMarkerLatLng)) {
            stopPoint = stopPointsByLatLng.get(stopMarkerLatLng);
        }

        if (stopPoint != null && isBubbleVisible) {
            StopPointBubble markerIcon = new StopPointBubble(ViaRiderApplication.getInstance(), stopPoint, true);
            if (mapPadding != null) {
                markerIcon.fitToBounds(mapPadding, map);
            }
            return BitmapDescriptorFactory.fromBitmap(markerIcon.getBitmap());
        } else {
            return BitmapDescriptorFactory.fromBitmap(dotBitmap);
        }
    }

    private void projectRoute(WeightedLocation vanLocation) {
        // With no route points there is nothing to snap to, so the current projection and markers
        // are left as they are.
        if (routePoints.isEmpty()) {
            return;
        }

        projectionDisposable = new RouteSnapper(vanLocation, false, routePoints)
                .snap()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Runs on the main thread through observeOn, which is needed because the
                    // polyline and markers are changed here.
                    projectedPoints = result.getStops();
                    if (routePolyline != null) {
                        routePolyline.setPoints(toLatLngs(projectedPoints));
                    }

                    // Markers whose positions no longer lie on the projected line are removed, and
                    // stay removed until the next route response recreates them.
                    removeMarkersOffRoute();
                }, throwable -> log.errorWithThrowable("Projection for IRV failed", throwable));
    }

    private WeightedLocation toVanLocation(PlaceDetails position) {
        WeightedLocation location = new WeightedLocation(GeoUtils.toLatLng(position.getLatlng()));
        location.setBearing(position.getBearing());
        return location;
    }

    /**
     * Points without coordinates are skipped, so the result can be shorter than the input.
     */
    private List<LatLng> toLatLngs(List<RoutePoint> stops) {
        List<LatLng> result = new ArrayList<>();
        for (RoutePoint stop : stops) {
            if (stop.getLatLng() != null) {
                LatLng point = GeoUtils.toLatLng(stop.getLatLng());
                result.add(point);
            }
        }

        return result;
    }

    /**
     * Collects markers first and removes them afterwards, so the list is not changed while it is
     * being walked by index. The path check uses straight segments rather than geodesic ones.
     */
    private void removeMarkersOffRoute() {
        List<Marker> lostMarkers = new ArrayList<>();
        for (int i = 0; i < stopMarkers.size(); i++) {
            boolean onPath = PolyUtil.isLocationOnPath(stopMarkers.get(i).getPosition(),
                    routePolyline.getPoints(), false);

            if (!onPath) {
                lostMarkers.add(stopMarkers.get(i));
            }
        }

        for (Marker lostMarker : lostMarkers) {
            lostMarker.remove();
            stopMarkers.remove(lostMarker);
        }
    }

    /**
     * Clears the drawn route, the markers, any pending projection and the route data; vanLocation
     * and rideStatus are kept for the next token's comparison.
     */
    public void reset() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }

        clearStopMarkers();

        if (projectionDisposable != null && !projectionDisposable.isDisposed()) {
            projectionDisposable.dispose();
        }

        projectedPoints = new ArrayList<>();
        this.routePoints = new ArrayList<>();
        this.routeIdentifier = null;
    }

    private void clearStopMarkers() {
        if (stopMarkers != null) {
            for (Marker stopMarker : stopMarkers) {
                stopMarker.remove();
            }
            stopMarkers.clear();
        }
    }

    public void onVanLocationChanged(@NonNull WeightedLocation vanLocation) {
        log.debug("CHECK_ZOOM_MODES, updateRouteOnVanLocationChange");

        this.vanLocation = vanLocation;

        // Re-snaps the route from the new position, which updates the polyline and trims markers
        // the line no longer passes.
        projectRoute(vanLocation);
    }

    public boolean hasRoute() {
        // Reports the polyline, which can exist before any projected points arrive; isRouteShown
        // counts fetched points instead.
        return routePolyline != null;
    }

    public boolean hasMultipleStopMarkers() {
        return stopMarkers != null && stopMarkers.size() > 1;
    }

    @NonNull
    public LatLng snapToRoute(@NonNull LatLng position) {
        List<LatLng> latLngs = toLatLngs(routePoints);
        if (latLngs == null || latLngs.size() <= 0) {
            return position;
        }

        return GeoUtils.getMidpoint(position, latLngs.get(latLngs.size() - 1));
    }

    private boolean isWithinNotifyDistance(LatLng position) {
        // With no van location, no stop counts as within range, so none becomes the first stop.
        if (vanLocation == null) return false;
        return (GeoUtils.getDistance(vanLocation.toLatLng(), position) <= notifyDistance);
    }

    /**
     * firstStopLatLng is filled here only while it is null, so once chosen it stays until
     * updateStopMarkers resets it. A marker shows a bubble when it is the first stop or the
     * selected marker.
     */
    private void updateMarkerIcons() {
        if (stopMarkers == null) {
            return;
        }

        for (Marker stopMarker : stopMarkers) {
            if (firstStopLatLng == null && isWithinNotifyDistance(stopMarker.getPosition())) {
                firstStopLatLng = stopMarker.getPosition();
            }

            boolean isFirstStop = stopMarker.getPosition().equals(firstStopLatLng);
            boolean isMarkerBubbleVisible = selectedMarker != null && stopMarker.getPosition().equals(selectedMarker.getPosition());

            log.info("MARKER " + stopMarker.getPosition().toString() + " is " + ((isMarkerBubbleVisible ? "showing bubble" : " not showing bubble")) +
                    " and it " + (isWithinNotifyDistance(stopMarker.getPosition()) ? "should" : "shouldn't"));

            stopMarker.setIcon(getStopMarkerIcon(
                    stopMarker.getPosition(),
                    isFirstStop || isMarkerBubbleVisible));

            // First stop gets its bubble faded in once, with a pulsing dot
            if (isFirstStop && !isMarkerBubbleVisible) {
                // Starts the bubble invisible for the fade. Setting selectedMarker makes the next
                // pass see the bubble as visible, so the animation does not repeat.
                stopMarker.setAlpha(0);
                selectedMarker = stopMarker;

                animateStopMarker(stopMarker);
            }
        }
    }

    /**
     * Fades the bubble from 0 to 1 over 1000 ms after a 500 ms delay. Meanwhile, a separate marker
     * at the same position grows the dot from 1.0x to 1.6x over 1500 ms; a 40 px dot ends at 64
     * px, and a new scaled bitmap is made on each frame.
     */
    private void animateStopMarker(Marker originMarker) {
        ValueAnimator originMarkerFadeAnimator = new ValueAnimator();
        originMarkerFadeAnimator.addUpdateListener(valueAnimator -> originMarker.setAlpha(valueAnimator.getAnimatedFraction()));
        originMarkerFadeAnimator.setFloatValues(0f, 1f);
        originMarkerFadeAnimator.setStartDelay(500);
        originMarkerFadeAnimator.setDuration(1000);
        originMarkerFadeAnimator.start();

        Marker pulsatingDotMarker = map.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(originMarker.getPosition()));
        createPulseAnimator(1.0f, 1.6f, valueAnimator -> {
            float value = (float) valueAnimator.getAnimatedValue();
            int width = (int) (dotBitmap.getWidth() * value);
            int height = (int) (dotBitmap.getHeight() * value);
            Bitmap bitmap = Bitmap.createScaledBitmap(dotBitmap, width, height, false);
            pulsatingDotMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

            // The animator's final frame reports exactly the end value 1.6f, so the pulse marker
            // is removed when the animation finishes.
            if (value == 1.6f) {
                pulsatingDotMarker.remove();
            }
        }).start();
    }

    private ValueAnimator createPulseAnimator(float valueFrom, float valueTo,
                                              @NonNull ValueAnimator.AnimatorUpdateListener listener) {
        // No start delay is set, so the pulse begins at once while the fade waits 500 ms.
        ValueAnimator pulseAnimator = ValueAnimator.ofFloat(valueFrom, valueTo);
        pulseAnimator.setDuration(1500);
        pulseAnimator.addUpdateListener(listener);
        return pulseAnimator;
    }

    /**
     * Whether the ride's route is on the map.
     */
    public boolean isRouteShown() {
        // True whenever the last response held points, whether or not a polyline has been drawn.
        return routePoints.size() > 0;
    }

    /**
     * Whether stops of the ride's route (other riders' pickups and dropoffs) are on the map.
     */
    public boolean areRouteTasksShown() {
        // Counts only stops matched to a route point; the end-of-route marker is not included.
        return !stopPointsByLatLng.isEmpty();
    }

    public void setMapPadding(Rect[] padding) {
        mapPadding = padding;
        // Redraws the icons so that any bubble is refitted to the new padding.
        updateMarkerIcons();
    }

    private Long getCityId() {
        // Called only in multi-city mode, when building the GetRoute request.
        return getCityRepository().getCity().getCityId();
    }

    private CityRepository getCityRepository() {
        // Lazy fallback; the constructor already sets this field.
        if (cityRepository == null) {
            cityRepository = new CityRepository(activity);
        }
        return cityRepository;
    }
}
