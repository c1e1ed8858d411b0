/*
 * Draws service-area geometry on the map and answers whether a point lies inside it. loadSettings
 * stores the server polygons by id, their permission rules and the merged areas, then calls
 * setServiceAreas. setServiceAreas converts the points and calls refreshPolygons, which computes
 * holes on a computation thread for the areas whose bounds meet the view. The main thread then
 * applies those holes to a world-sized dim polygon with border lines. onCameraMoved repeats the
 * refresh once areas are loaded, onPointChecked narrows the service areas to a chosen polygon's
 * allowed set and marks its excluded ones out of zone, and resetPolygons restores the merged set.
 * The background step reads serviceAreas, holes, holeCount and loading and can set
 * currentAreaType, while checkLocationAsync reads areasById on its own executor thread.
 */
package via.rider.map;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Display;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import singapore.lta.R;

import via.rider.eventbus.event.StateChangeEvent;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.common.listeners.City;
import via.rider.frontend.common.listeners.DestinationRules;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.common.listeners.PolygonPermissions;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.response.ServicePolygonsResponse;
import via.rider.listeners.FlagListener;
import via.rider.model.RoutesWithType;
import via.rider.repository.CityRepository;
import via.rider.share.RemoteConfigs;
import via.rider.util.CollectionUtils;
import via.rider.util.GeoUtils;
import via.rider.util.Optional;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

/**
 * Maintains the service area polygons on the map:
 * (1) border lines
 * (2) a world size polygon with the service areas in view as holes in it
 * (3) dim polygons for out-of-zone areas
 */
public class ServiceAreaController extends MapController {
    /**
     * Logger tagged with this class, used beside the inherited LOG that is tagged with
     * MapController.
     */
    protected final static ViaLogger LOG2 = ViaLogger.forClass(ServiceAreaController.class);

    /**
     * WORLD_BOUNDS_POINTS : static world polygon
     */
    private static final List<LatLng> WORLD_BOUNDS_POINTS = new ArrayList<LatLng>() {{
        // Latitudes stop at ±84.999, and longitude is split at ±0.1 around the prime meridian. As
        // a result no edge along a parallel spans 180° or more; for example, -179.3 to -0.1 spans
        // 179.2°. Both the dim overlay and the proposal overlay are built from this ring.
        add(new LatLng(84.999, -179.3));
        add(new LatLng(84.999, -0.1));
        add(new LatLng(84.999, 0.1));
        add(new LatLng(84.999, 179.3));
        add(new LatLng(-84.999, 179.3));
        add(new LatLng(-84.999, 0.1));
        add(new LatLng(-84.999, -0.1));
        add(new LatLng(-84.999, -179.3));
    }};

    /**
     * Kind of overlay last drawn. getAreaType yields the first three values. buildResult sets
     * UNKNOWN, which never equals a computed type, so the next refresh redraws.
     */
    public enum AreaType {
        WHOLE_WORLD, VISIBLE_AREA, FAR_AREA, UNKNOWN
    }

    /**
     * Single-thread executor for checkLocationAsync, so location checks run one at a time in
     * submission order. getExecutor replaces it if it has been shut down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The last submitted location check. checkLocationAsync cancels it before submitting the next
     * one.
     */
    private Future future;
    /**
     * While true, buildResult marks the type UNKNOWN so the refresh always applies. Each applied
     * refresh clears it.
     */
    private boolean loading = false;
    /**
     * Type of the last applied result. The refresh subscriber skips applyResult when a new result
     * has this same type.
     */
    private AreaType currentAreaType;
    /**
     * Number of holes in the last applied result. buildResult compares it with the new count.
     */
    private int holeCount = 0;
    /**
     * Requested dim visibility. Each applied refresh reapplies it through applyVisibility, so a
     * request made before the world polygon exists still takes effect.
     */
    private boolean dimmed = true;
    /**
     * Hole point lists last applied. buildResult compares only the size of the first one.
     */
    private List<List<LatLng>> holes;
    /**
     * World-sized dim polygon, created by the first applyResult and reused afterwards. Service
     * areas in view are cut out of it as holes.
     */
    private Polygon worldPolygon;
    /**
     * Out-of-zone overlays. drawOutOfZonePolygons fills this list only while it is null, and
     * resetPolygons removes the overlays and sets it back to null.
     */
    private List<Polygon> dimPolygons;
    /**
     * Border lines drawn around the current holes. setDimmed reads the first line's color as the
     * color of all of them.
     */
    private List<Polyline> borderLines;
    /**
     * Fill colors resolved once in the constructor. animatePolygonFill animates between these two,
     * while getDimColor resolves the colors again on each call.
     */
    private final int dimColor;
    private final int outZoneColor;

    /**
     * Areas that count as in service and whose bounds give the holes. onPointChecked may narrow
     * this list to a polygon's allowed areas.
     */
    private List<ServiceArea> serviceAreas;
    /**
     * Areas excluded by the last checked polygon's permissions. A point inside any of them is
     * never in service, even when it also lies in serviceAreas.
     */
    private List<ServiceArea> outOfZoneAreas;
    private List<Polyline> proposalLines;
    private Polygon proposalPolygon;

    /**
     * List built by loadSettings and restored by resetPolygons. setServiceAreas gives serviceAreas
     * a new list, so later narrowing leaves this one unchanged.
     */
    private List<ServiceArea> mergedAreas;
    /**
     * Every polygon of the response, keyed by id and with converted points. hasNoAreas, findAreaAt
     * and the location checks read it.
     */
    private Map<Integer, ServiceArea> areasById;
    /**
     * Permission rules keyed by polygon id. onPointChecked does nothing while this is null.
     */
    private Map<Integer, PolygonPermissions> polygonPermissions;
    private String destinationBlockedMessage;

    /**
     * While true, setDimmed does nothing, so dim animations don't run under the proposal overlay.
     */
    private boolean proposalShown = false;

    /**
     * visibleBounds : a variable which keeps current bounds of the google map
     */
    private LatLngBounds visibleBounds;

    /**
     * Both colors are read through the activity here, so it must be non-null. visibleBounds stays
     * null until a camera move or setServiceAreas computes it.
     */
    public ServiceAreaController(final Activity activity, GoogleMap googleMap) {
        super(activity, googleMap);

        dimColor = ContextCompat.getColor(activity, R.color.colorDimMap);
        outZoneColor = ContextCompat.getColor(activity, R.color.colorOutZoneMap);
    }

    /**
     * method to indicate that service area is loading or not
     *
     * @param loading when its true area method controller puts loading flag
     */
    public void setLoading(boolean loading) {
        // Takes effect only on the next refresh, where buildResult reads it.
        this.loading = loading;
    }

    /**
     * Sets the current area type.
     *
     * @param type map controller area type
     */
    public void setMapController(ServiceAreaController.AreaType type) {
        // Setting the type that the next refresh computes makes that refresh skip applyResult. Any
        // other value makes it redraw.
        currentAreaType = type;
    }

    // comparator value: SphericalUtil.computeDistanceBetween of point1 to target minus that of point2
    private int distanceDifference(LatLng point1, LatLng point2, LatLng target) {
        // Takes the metres from each point to target, subtracts them and truncates toward zero.
        // For example, 1200.9 − 800.2 = 400.7 gives 400, and any difference under 1 m gives 0, so
        // the two compare as equal. A negative value means point1 is nearer, which sorts it first.
        return Double.valueOf(SphericalUtil.computeDistanceBetween(point1, target) -
                SphericalUtil.computeDistanceBetween(point2, target)).intValue();
    }


    /**
     * Searches areasById, not just serviceAreas, and skips areas with no converted points. With
     * includeWhitelist true, the first containing area flagged for manual whitelist selection is
     * returned at once. Otherwise the result is the last containing area met, in the map's
     * iteration order. Returns null when nothing is loaded, the point is null or no area contains
     * it.
     */
    @Nullable
    public ServiceArea findAreaAt(LatLng point, boolean includeWhitelist) {
        if (hasNoAreas() || point == null) {
            return null;
        }

        ServiceArea fallback = null;
        for (ServiceArea serviceArea : areasById.values()) {
            if (CollectionUtils.isNullOrEmpty(serviceArea.getGoogleTypLatLngList())) {
                continue;
            }
            // Passing false makes the test treat polygon edges as rhumb lines rather than
            // great-circle arcs.
            if (PolyUtil.containsLocation(point, serviceArea.getGoogleTypLatLngList(), false)) {
                if (serviceArea.isManualWhitelistSelection() && includeWhitelist) {
                    return serviceArea;
                }
                else {
                    fallback = serviceArea;
                }
            }
        }
        return fallback;
    }

    @Nullable
    protected ServiceArea findWhitelistedAreaAt(LatLng point) {
        // findAreaAt can return a non-whitelisted fallback even with includeWhitelist true, so the
        // flag is checked again here.
        ServiceArea area = findAreaAt(point, true);
        if (area != null && area.isManualWhitelistSelection()) {
            return area;
        }
        return null;
    }

    /**
     * Returns the smallest bounds holding every point. The list needs at least one point, because
     * building empty bounds throws IllegalStateException.
     */
    private LatLngBounds boundsOf(List<LatLng> polygon) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : polygon) {
            builder.include(point);
        }
        return builder.build();
    }

    /**
     * Can set the dim or undo dim polygons
     *
     * @param newValue True: for dim False: for undo dim
     */
    public void setDimmed(boolean newValue) {
        // The proposal overlay replaces the dim state, so dim changes are ignored until
        // hideProposalArea clears the flag.
        if (proposalShown) {
            return;
        }
        if (worldPolygon != null) {
            animatePolygonFill(worldPolygon, newValue);
        }

        if (dimPolygons != null) {
            for (Polygon polygon : dimPolygons) {
                animatePolygonFill(polygon, newValue);
            }
        }

        if (!CollectionUtils.isNullOrEmpty(borderLines)) {
            if (newValue) {
                // Lines are drawn and recolored together, so the first line's color stands for all
                // of them. Recoloring happens only when that color differs from the requested one.
                if (borderLines.get(0).getColor() != ContextCompat.getColor(activity, R.color.dim_map_border_color)) {
                    for (Polyline line : borderLines) {
                        line.setColor(ContextCompat.getColor(activity, R.color.dim_map_border_color));
                    }
                }
            }
            else {
                if (borderLines.get(0).getColor() != ContextCompat.getColor(activity, R.color.colorOutOfZoneBorder)) {
                    for (Polyline line : borderLines) {
                        line.setColor(ContextCompat.getColor(activity, R.color.colorOutOfZoneBorder));
                    }
                }
            }
        }
    }

    /**
     * Animates from the opposite color to the requested one, and only when the fill isn't already
     * there. Dimming a polygon filled with outZoneColor runs from outZoneColor to dimColor;
     * dimming one already at dimColor does nothing.
     */
    private void animatePolygonFill(Polygon polygonFIll, boolean newValue) {
        int colorFrom = newValue ? outZoneColor : dimColor;
        int colorTo = newValue ? dimColor : outZoneColor;
        if (polygonFIll.getFillColor() != colorTo) {
            animateFillColor(colorFrom, colorTo, polygonFIll);
        }
    }

    private void animateFillColor(int colorFrom, int colorTo, Polygon polygon) {
        // ArgbEvaluator blends each color channel, and the update listener writes the blended
        // color to the polygon on every frame for 300 ms.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(animator -> polygon.setFillColor((int) animator.getAnimatedValue()));
        colorAnimation.start();
    }

    /**
     * camera's target position
     *
     * @return the camera target is inside of area polygons
     */
    public boolean isCameraInServiceArea() {
        // Reads the live camera target, so map must be set. getDimColor and getBorderColor depend
        // on this method too.
        LatLng latLng = map.getCameraPosition().target;
        return isInServiceArea(latLng);
    }

    /**
     * is current point in service area
     *
     * @param target the point which should be checked
     * @return is inside of the service area
     */
    public boolean isInServiceArea(LatLng target) {
        // Out-of-zone areas take precedence: a point in both an excluded area and a service area
        // counts as out of service.
        return !isInOutOfZone(target) && GeoUtils.isInAnyArea(serviceAreas, target);
    }

    private boolean isInOutOfZone(final LatLng point) {
        return !CollectionUtils.isNullOrEmpty(outOfZoneAreas) && GeoUtils.isInAnyArea(outOfZoneAreas, point);
    }

    /**
     * True only for a point inside some loaded polygon that is not in service. Examples are a
     * point inside an excluded area, or inside a polygon left out of the narrowed serviceAreas.
     */
    public boolean isInAnyArea(LatLng point) {
        if (areasById == null) {
            return false;
        }

        boolean outOfZone = !isInServiceArea(point);
        boolean isInArea = GeoUtils.isInAnyArea(areasById.values(), point);

        return outOfZone && isInArea;
    }

    @Nullable
    public String getDestinationBlockedMessage() {
        return destinationBlockedMessage;
    }

    /**
     * Converts the top-right and bottom-left pixels of the full display, not of the map view, to
     * coordinates and builds the bounds from them.
     */
    private LatLngBounds currentViewBounds() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        Point point_ne = new Point(displaySize.x, 0);
        Point point_sw = new Point(0, displaySize.y);
        LatLngBounds currentBounds;
        try {
            LatLng point1 = map.getProjection().fromScreenLocation(point_ne);
            LatLng point2 = map.getProjection().fromScreenLocation(point_sw);
            // LatLngBounds throws IllegalArgumentException when the point from the bottom-left
            // pixel lies north of the point from the top-right pixel. The catch logs this to
            // Crashlytics and falls back to bounds that hold only 0,0.
            currentBounds = new LatLngBounds(point2, point1);
        }
        catch (IllegalArgumentException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            currentBounds = LatLngBounds.builder().include(new LatLng(0.0, 0.0)).build();
        }
        return currentBounds;
    }

    private boolean boundsIntersect(LatLngBounds polygonBounds, LatLngBounds currentBounds) {
        try {
            // Overlap test on the latitude and longitude ranges; boxes that share any edge or area
            // intersect. For example, polygon latitudes 1.20–1.40 and view latitudes 1.35–1.50
            // overlap, and the longitude ranges are checked the same way.
            return polygonBounds.northeast.latitude >= currentBounds.southwest.latitude &&
                    polygonBounds.southwest.latitude <= currentBounds.northeast.latitude &&
                    polygonBounds.northeast.longitude >= currentBounds.southwest.longitude &&
                    polygonBounds.southwest.longitude <= currentBounds.northeast.longitude;
        }
        catch (IllegalArgumentException e) {
            LOG2.errorWithThrowable("Error: ", e);
            return false;
        }

    }

    /**
     * collects the point lists of the areas whose bounds intersect the given bounds
     *
     * @param polygons area polygons
     * @param bounds   current bound of the map view
     * @return the distinct point lists of the intersecting areas
     */
    private List<List<LatLng>> getAreaPointsInBounds(Collection<ServiceArea> polygons, LatLngBounds bounds) {
        // Each area must have a non-null, non-empty point list, since its bounds are built from
        // it. Identical point lists are added only once, so two areas with the same outline make
        // one hole.
        List<List<LatLng>> result = new ArrayList<>();
        if (!CollectionUtils.isNullOrEmpty(polygons)) {
            for (ServiceArea area : polygons) {
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (LatLng point : area.getGoogleTypLatLngList()) {
                    builder.include(point);
                }
                LatLngBounds polygonBounds = builder.build();
                if (boundsIntersect(polygonBounds, bounds)) {
                    if (!result.contains(area.getGoogleTypLatLngList())) {
                        result.add(area.getGoogleTypLatLngList());
                    }
                }
            }
        }
        return result;
    }

    /**
     * refreshes the polygons for the new camera position
     *
     * @param cameraPosition the position that camera goes to
     */
    public void onCameraMoved(CameraPosition cameraPosition) {
        // The GET_SERVICE_BOUND event is posted and the bounds are recomputed on every move, even
        // when no refresh follows because serviceAreas is null.
        postEvent(new StateChangeEvent(StateChangeEvent.ServiceAction.GET_SERVICE_BOUND));
        visibleBounds = currentViewBounds();
        // Above zoom 16.5 an empty area list is passed as null. Both that case and an empty list
        // at lower zoom make getAreaType return WHOLE_WORLD, and a non-empty list leads to the
        // same call at any zoom.
        if (cameraPosition.zoom > 16.5f && !CollectionUtils.isNullOrEmpty(serviceAreas)) {
            refreshPolygons(map, serviceAreas, null, visibleBounds);
        }
        else if (cameraPosition.zoom > 16.5f && serviceAreas != null) {
            refreshPolygons(map, null, null, visibleBounds);
        }
        else if (serviceAreas != null) {
            refreshPolygons(map, serviceAreas, null, visibleBounds);
        }
    }

    /**
     * VISIBLE_AREA needs both lists non-empty, FAR_AREA needs only the areas, and everything else
     * is WHOLE_WORLD. With the null points that every caller here passes, the result is FAR_AREA
     * for a non-empty list and WHOLE_WORLD for a null or empty one.
     */
    private AreaType getAreaType(List<ServiceArea> polygons, List<LatLng> points) {
        if (!CollectionUtils.isNullOrEmpty(polygons) && !CollectionUtils.isNullOrEmpty(points)) {
            return AreaType.VISIBLE_AREA;
        }
        else if (!CollectionUtils.isNullOrEmpty(polygons) && CollectionUtils.isNullOrEmpty(points)) {
            return AreaType.FAR_AREA;
        }
        else {
            return AreaType.WHOLE_WORLD;
        }
    }

    /**
     * Replaces borderLines with a new list. The old lines stay on the map until applyResult
     * removes them.
     */
    private void drawBorders(List<List<LatLng>> polygons) {
        borderLines = new ArrayList<>();
        for (List<LatLng> group : polygons) {
            Polyline borderLine = addBorderLine(group);
            borderLines.add(borderLine);
        }
    }

    /**
     * Takes its visibility from worldPolygon, so it must run after applyResult has created that
     * polygon. The point list must also be non-empty.
     */
    private Polyline addBorderLine(List<LatLng> points) {
        PolylineOptions borderOptions = new PolylineOptions()
                .color(getBorderColor())
                .width(RemoteConfigs.LocationConfig.getPolygonBorderWidth())
                .visible(worldPolygon.isVisible());
        borderOptions.addAll(points);
        // Repeating the first point closes the ring; unlike a polygon, a polyline does not close
        // itself.
        borderOptions.add(points.get(0));
        return map.addPolyline(borderOptions);
    }

    /**
     * computes the holes in the background and applies them on the main thread
     */
    @SuppressLint("CheckResult")
    private void refreshPolygons(GoogleMap googleMap, List<ServiceArea> serviceAreas,
                                 List<LatLng> points, LatLngBounds bounds) {
        // Holes always come from the serviceAreas field as it stands when this background step
        // runs. The serviceAreas parameter only decides the AreaType.
        Observable.create((ObservableOnSubscribe<RoutesWithType>) emitter -> {
            List<List<LatLng>> polygons = getAreaPointsInBounds(this.serviceAreas, bounds);
            RoutesWithType routesWithType = buildResult(polygons, serviceAreas, points);
            emitter.onNext(routesWithType);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(routesWithType -> {
            // This consumer runs on the main thread, where GoogleMap objects may be changed.
            AreaType areaType = routesWithType.getType();
            // applyResult runs only when the type differs from the last one. Visibility,
            // out-of-zone drawing and clearing loading happen for every result.
            if (currentAreaType != areaType) {
                applyResult(routesWithType, googleMap);
            }
            applyVisibility();
            drawOutOfZonePolygons();
            loading = false;
        }, throwable -> LOG2.errorWithThrowable("Error: ", throwable));
    }

    /**
     * Draws one filled polygon per out-of-zone area, but only while dimPolygons is null, so a
     * later change to outOfZoneAreas shows only after resetPolygons clears the list. The fill
     * color depends on the camera target at draw time.
     */
    private void drawOutOfZonePolygons() {
        if (outOfZoneAreas != null && dimPolygons == null) {
            dimPolygons = new ArrayList<>();
            for (ServiceArea area : outOfZoneAreas) {
                Polygon polygon = map.addPolygon(new PolygonOptions()
                        .fillColor(getDimColor())
                        .strokeWidth(RemoteConfigs.LocationConfig.getPolygonBorderWidth())
                        .strokeColor(ContextCompat.getColor(activity, R.color.colorOutOfZoneBorder))
                        .addAll(area.getGoogleTypLatLngList()));
                dimPolygons.add(polygon);
            }
        }
    }

    /**
     * New borders are drawn before the old ones are removed. storeResult runs last so that
     * buildResult compares against what was actually applied.
     */
    private void applyResult(RoutesWithType routesResult, GoogleMap googleMap) {
        List<List<LatLng>> polygons = routesResult.getRoutes();
        List<Polyline> oldBorders = borderLines;
        if (worldPolygon == null) {
            worldPolygon = googleMap.addPolygon(new PolygonOptions()
                    .addAll(WORLD_BOUNDS_POINTS)
                    .geodesic(true)
                    .strokeWidth(0f)
                    .fillColor(getDimColor()));
        }
        else {
            worldPolygon.setFillColor(getDimColor());
        }
        // List equality compares the holes point by point, so setHoles runs only when the set of
        // outlines has changed.
        if (!worldPolygon.getHoles().equals(polygons)) {
            LOG2.debug("setHoles");
            worldPolygon.setHoles(polygons);
        }
        // With no holes, no new borders are drawn, while the old ones are still removed below.
        if (!CollectionUtils.isNullOrEmpty(polygons)) {
            drawBorders(polygons);
        }
        removePolylines(oldBorders);

        storeResult(routesResult);
    }

    private void applyVisibility() {
        if (dimmed) {
            showDimPolygons();
        }
        else {
            hideDimPolygons();
        }
    }

    private void removePolylines(List<Polyline> lines) {
        if (lines != null) {
            for (Polyline oldLine : lines) {
                oldLine.remove();
            }
        }
    }

    /**
     * A null routes list resets the count to 0 and the holes to null. The stored type is what the
     * next result is compared with.
     */
    private void storeResult(RoutesWithType routesWithType) {
        if (routesWithType.getRoutes() != null) {
            holeCount = routesWithType.getRoutes().size();
            holes = routesWithType.getRoutes();
        }
        else {
            holeCount = 0;
            holes = null;
        }
        currentAreaType = routesWithType.getType();
    }

    /**
     * Runs on the computation thread. It sets currentAreaType to UNKNOWN, so the main thread
     * redraws, when the hole count changes, when the first hole's point count changes, or while
     * loading. For example, 3 stored holes against 2 new ones force a redraw, and so do 3 against
     * 3 when the first hole has 12 points instead of 10.
     */
    private RoutesWithType buildResult(List<List<LatLng>> polygons, List<ServiceArea> serviceAreas, List<LatLng> points) {
        if (polygons != null) {
            boolean differentHoleCount = polygons.size() != holeCount;
            boolean nullOrEmpty = CollectionUtils.isNullOrEmpty(holes) || CollectionUtils.isNullOrEmpty(polygons);
            boolean differentNumberOfBounds = !nullOrEmpty && (holes.get(0).size() != polygons.get(0).size());

            if (differentHoleCount || differentNumberOfBounds || loading) {
                currentAreaType = AreaType.UNKNOWN;
            }
        }
        else {
            holeCount = 0;
            holes = null;
        }
        return new RoutesWithType(polygons, getAreaType(serviceAreas, points));
    }


    /**
     * Follows the camera target: dimColor inside a service area, outZoneColor outside.
     */
    private int getDimColor() {
        return isCameraInServiceArea() ?
                ContextCompat.getColor(activity, R.color.colorDimMap) :
                ContextCompat.getColor(activity, R.color.colorOutZoneMap);
    }

    /**
     * Same camera-target rule as getDimColor, applied to the border colors.
     */
    private int getBorderColor() {
        return isCameraInServiceArea() ?
                ContextCompat.getColor(activity, R.color.dim_map_border_color) :
                ContextCompat.getColor(activity, R.color.colorOutOfZoneBorder);
    }


    /**
     * The response must have non-null merged and polygon lists. Permissions and the blocked
     * message change only when global settings are present; otherwise the earlier values stay.
     */
    @SuppressLint("UseSparseArrays")
    public void loadSettings(ServicePolygonsResponse servicePolygonsResponse) {
        DestinationRules polygonGlobalSettings = servicePolygonsResponse.getPolygonGlobalSettings();
        if (polygonGlobalSettings != null) {
            polygonPermissions = polygonGlobalSettings.getPolygonPermissionsMap();
            destinationBlockedMessage = polygonGlobalSettings.getDestinationBlockedErrorMessage();
        }

        List<ServiceArea> mPolygons = servicePolygonsResponse.getMergedPolygons();
        serviceAreas = new ArrayList<>();
        ServiceArea serviceArea;
        for (ServiceArea mPolygon : mPolygons) {
            serviceArea = mPolygon;
            if (serviceArea != null) {
                serviceArea.setGoogleTypLatLng(new ArrayList<>(toLatLngs(mPolygon.getLatLngList())));
                serviceAreas.add(serviceArea);
            }
        }
        // mergedAreas keeps this list, while setServiceAreas below gives serviceAreas a new one
        // and converts the points of the same objects a second time.
        mergedAreas = serviceAreas;

        // Rebuilt from scratch, so polygons from an earlier response are dropped. A repeated id
        // keeps the last polygon.
        areasById = new HashMap<>();
        Observable.fromIterable(servicePolygonsResponse.getPolygonList())
                .map(area -> {
                    area.setGoogleTypLatLng(new ArrayList<>(toLatLngs(area.getLatLngList())));
                    return area;
                })
                .forEach((Consumer<ServiceArea>) area -> {
                    areasById.put(area.getId(), area);
                });

        setServiceAreas(mPolygons);
    }

    /**
     * Converts synchronously by blocking on the list. The input must be non-null, since
     * fromIterable rejects null.
     */
    private List<LatLng> toLatLngs(List<GeoPoint> geopoints) {
        return Observable.fromIterable(geopoints).map(GeoPoint::getGoogleStyleLatLng).toList().blockingGet();
    }

    /**
     * Uses the polygon at the point to choose the areas. Its allowed polygons become serviceAreas
     * when any exist in areasById, and its excluded polygons always replace outOfZoneAreas, even
     * with an empty list. Does nothing when no polygon at the point passes findMatchingArea.
     */
    public void onPointChecked(LatLng point) {
        if (polygonPermissions == null || hasNoAreas()) {
            return;
        }

        // findMatchingArea signals "no match" with an error, which becomes an empty Optional here.
        // Every step blocks the calling thread.
        Optional<ServiceArea> matchingArea = findMatchingArea(point).onErrorReturnItem(Optional.empty()).blockingGet();
        if (matchingArea.isPresent()) {
            List<ServiceArea> availableAreas = findAllowedAreas(matchingArea.get()).onErrorReturnItem(new ArrayList<>()).blockingGet();
            List<ServiceArea> unavailableAreas = findExcludedAreas(matchingArea.get()).onErrorReturnItem(new ArrayList<>()).blockingGet();
            outOfZoneAreas = unavailableAreas;
            if (!availableAreas.isEmpty()) {
                setServiceAreas(availableAreas);
            }
        }
    }

    /**
     * First collects the ids of every polygon containing the point. It then keeps the first id
     * that has permissions and whose excluded origins include none of those ids. Example: for a
     * point inside polygons 5 and 9, where 5 excludes origin 9 and 9 excludes nothing, the result
     * is area 9. Fails with NoSuchElementException when no id remains.
     */
    private Single<Optional<ServiceArea>> findMatchingArea(LatLng point) {
        List<Integer> matchingAreas = Observable.fromIterable(areasById.values())
                .filter((io.reactivex.functions.Predicate<ServiceArea>) area -> PolyUtil.containsLocation(point, area.getGoogleTypLatLngList(), false))
                .map(ServiceArea::getId)
                .toList()
                .blockingGet();

        return Observable.fromIterable(matchingAreas)
                .filter((io.reactivex.functions.Predicate<Integer>) polygonPermissions::containsKey)
                .filter((io.reactivex.functions.Predicate<Integer>) id -> CollectionUtils.containsNone(polygonPermissions.get(id).getExcludedOriginPolygonIds(), matchingAreas))
                .map(MapValueFunction.of(areasById))
                .map(Optional::of)
                .firstOrError();
    }

    /**
     * polygonPermissions.get is non-null here because findMatchingArea kept only ids that have
     * permissions. Allowed ids with no polygon in areasById are dropped rather than mapped to
     * null.
     */
    private Single<List<ServiceArea>> findAllowedAreas(ServiceArea area) {
        return Observable.just(area)
                .flatMapIterable((Function) ((Function<ServiceArea, Iterable>) selected -> polygonPermissions.get(selected.getId()).getAllowedPolygonIds()))
                .filter(MapKeyPredicate.of(areasById))
                .map(areasById::get)
                .toList();
    }


    /**
     * Works like findAllowedAreas, but for the excluded polygon ids.
     */
    private Single<List<ServiceArea>> findExcludedAreas(ServiceArea area) {
        return Observable.just(area)
                .flatMapIterable((Function) ((Function<ServiceArea, Iterable>) selected -> polygonPermissions.get(selected.getId()).getExcludedPolygonIds()))
                .filter((io.reactivex.functions.Predicate<Integer>) areasById::containsKey)
                .map(areasById::get)
                .toList();
    }

    /**
     * Sorts every service area by the distance from the center of its bounds to target, nearest
     * first. The bounds are rebuilt for each comparison, and callers take the first element.
     */
    private Observable<ServiceArea> findNearestArea(LatLng target) {
        return Observable.fromIterable(serviceAreas).sorted((area1, area2) -> {
            LatLngBounds bounds1 = boundsOf(area1.getGoogleTypLatLngList());
            LatLngBounds bounds2 = boundsOf(area2.getGoogleTypLatLngList());
            return distanceDifference(bounds1.getCenter(), bounds2.getCenter(), target);
        });
    }


    public void resetPolygons() {
        // Resets when out-of-zone overlays exist or the areas have been narrowed away from the
        // merged set; otherwise nothing is redrawn.
        boolean needsReset = !CollectionUtils.isNullOrEmpty(dimPolygons) || !CollectionUtils.listsEqual(serviceAreas, mergedAreas);
        if (needsReset) {
            outOfZoneAreas = null;
            if (dimPolygons != null) {
                for (Polygon polygon : dimPolygons) {
                    polygon.remove();
                }
                dimPolygons = null;
            }
            if (proposalLines != null) {
                for (Polyline polyline : proposalLines) {
                    polyline.remove();
                }
                proposalLines = null;
            }
            if (mergedAreas != null) {
                // Redraws with the merged areas. With outOfZoneAreas now null, later refreshes
                // draw no out-of-zone overlays.
                setServiceAreas(mergedAreas);
            }
        }
    }

    /**
     * replaces the service areas and redraws the polygons
     *
     * @param polygonList the new service areas
     */
    public void setServiceAreas(@NonNull List<ServiceArea> polygonList) {
        // Null entries are skipped here, but the unfiltered list goes to refreshPolygons, where it
        // only decides the AreaType.
        serviceAreas = new ArrayList<>();
        ServiceArea serviceArea;

        // Computes bounds from the camera if it has not moved yet, so a refresh right after
        // loading still has bounds.
        if (visibleBounds == null) {
            visibleBounds = currentViewBounds();
        }
        for (ServiceArea polygon : polygonList) {
            serviceArea = polygon;
            if (serviceArea != null) {
                serviceArea.setGoogleTypLatLng(new ArrayList<>(toLatLngs(polygon.getLatLngList())));
                serviceAreas.add(serviceArea);
            }
        }
        refreshPolygons(map, polygonList, null, visibleBounds);
        // Posted right after the refresh is scheduled, before its result reaches the map.
        postEvent(new StateChangeEvent(StateChangeEvent.ServiceAction.SERVICE_AREA_LOADED));
    }

    /**
     * When the marker is outside service, targets the midpoint between the marker and the nearest
     * area's center, or a point found around that center. When it is inside, an origin marker with
     * a previous position restores that position; otherwise the camera moves to a point 600 m from
     * the marker inside the same area. Every case without a target, and an empty area list,
     * scrolls the camera 150 px left and 150 px down.
     */
    public CameraUpdate getCameraUpdateForMarker(Marker marker, boolean isForOrigin, CameraPosition prevPos) {
        if (marker != null && !isServiceAreasEmpty()) {
            LatLng position = marker.getPosition();
            if (!isInServiceArea(position)) {
                ServiceArea nearest = findNearestArea(position).blockingFirst();
                LatLng center = boundsOf(nearest.getGoogleTypLatLngList()).getCenter();
                LatLng target = GeoUtils.getMidpoint(position, center);

                // If the midpoint falls outside service, the search starts from the area's center
                // instead of the marker.
                target = isInServiceArea(target) ? target : findNearestValidPoint(center);
                if (target != null) {
                    return CameraUpdateFactory.newLatLng(target);
                }
            }
            else {
                if (isForOrigin) {
                    if (prevPos != null) {
                        return CameraUpdateFactory.newCameraPosition(prevPos);
                    }
                    else {
                        ServiceArea area = findAreaAt(position, true);
                        LatLng target = findEdgePoint(position, area);
                        if (target != null) {
                            return CameraUpdateFactory.newLatLng(target);
                        }
                    }
                }
                else {
                    ServiceArea area = findAreaAt(position, true);
                    LatLng target = findEdgePoint(position, area);
                    if (target != null) {
                        return CameraUpdateFactory.newLatLng(target);
                    }
                }
            }
        }
        return CameraUpdateFactory.scrollBy(-150f, 150f);
    }

    @Nullable
    private LatLng findNearestValidPoint(LatLng point) {
        LatLng center = new LatLng(point.latitude, point.longitude);
        // Ring sizes grow by 1.5 with int truncation: 200, 300, 450, 675, 1012 and so on up to
        // 17286, 12 rings in all. The loop ends at the first ring point in service or once the
        // radius reaches 20000. A point already in service is returned without searching.
        for (int radius = 200; !isInServiceArea(center) && radius < 20000; radius *= 1.5) {
            center = new LatLng(point.latitude, point.longitude);
            List<LatLng> circlePoints = GeoUtils.makeCircle(center, radius);
            for (LatLng circlePoint : circlePoints) {
                if (isInServiceArea(circlePoint)) {
                    center = circlePoint;
                    break;
                }
            }
        }
        // Returns null when no ring held a point in service.
        return isInServiceArea(center) ? center : null;
    }

    @Nullable
    private LatLng findEdgePoint(LatLng point, ServiceArea area) {
        final double EDGE_SEARCH_RADIUS = 600.0;
        final int MIN_ANGLE = 240;
        final int MAX_ANGLE = 600;
        LatLng target = null;
        // Tries six headings 60° apart, starting at 240: 240, 300 and 360, then 420, 480 and 540
        // wrapped to 60, 120 and 180. The first point 600 m away that lies inside the same area
        // wins. Returns null when area is null or no point fits.
        for (int angle = MIN_ANGLE; angle < MAX_ANGLE; angle += 60) {
            LatLng result = SphericalUtil.computeOffset(point, EDGE_SEARCH_RADIUS, angle > 360 ? angle - 360 : angle);
            if (area != null && PolyUtil.containsLocation(result, area.getGoogleTypLatLngList(), false)) {
                target = result;
                break;
            }
        }
        return target;
    }

    public CameraPosition getCityCameraPosition(Context context) {
        City city = new CityRepository(context).getCity();
        // Needs a stored city whose id is neither the empty id nor -1, and an area under the
        // camera target that belongs to that city. In that case it centers on the city at zoom
        // 13.35; otherwise it returns null.
        if (!CityRepository.EMPTY_CITY_ID.equals(city.getCityId()) && city.getCityId().longValue() != -1L) {
            ServiceArea whitelistedArea = findAreaAt(getCameraTarget(), true);
            if (whitelistedArea != null && city.getCityId().longValue() == whitelistedArea.getCityId()) {
                return new CameraPosition.Builder()
                        .target(city.getCityCenter().getGoogleStyleLatLng())
                        .zoom(13.35f)
                        .build();
            }
        }
        return null;
    }

    /**
     * Checks areasById, the full polygon set, whereas isServiceAreasEmpty checks the possibly
     * narrowed serviceAreas.
     */
    public boolean hasNoAreas() {
        return areasById == null || areasById.values().isEmpty();
    }

    public boolean isServiceAreasEmpty() {
        return CollectionUtils.isNullOrEmpty(serviceAreas);
    }


    /**
     * The flag is stored even without a world polygon, so the next applied refresh hides it.
     * Border lines change only when the world polygon's visibility changes.
     */
    void hideDimPolygons() {
        dimmed = false;
        if (worldPolygon != null && worldPolygon.isVisible()) {
            worldPolygon.setVisible(false);
            if (CollectionUtils.isNullOrEmpty(borderLines)) {
                return;
            }
            for (Polyline line : borderLines) {
                line.setVisible(false);
            }
        }
    }

    /**
     * Does the reverse of hideDimPolygons: it records the flag and makes the world polygon and its
     * borders visible.
     */
    void showDimPolygons() {
        dimmed = true;
        if (worldPolygon != null && !worldPolygon.isVisible()) {
            worldPolygon.setVisible(true);
            if (CollectionUtils.isNullOrEmpty(borderLines)) {
                return;
            }
            for (Polyline line : borderLines) {
                line.setVisible(true);
            }
        }
    }

    /**
     * Recreated lazily, so checks keep working after the executor has been shut down.
     */
    private ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public void checkLocationAsync(final LatLng location, final FlagListener listener,
                                   final RideSupplier mainSupplier, final RideSupplier... additionalSuppliers) {
        // cancel(true) keeps a still-queued check from running and interrupts one that is in
        // progress.
        if (future != null) {
            future.cancel(true);
        }
        future = getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread and reads areasById there. The listener is called on
                // the UI thread and skipped when null.
                final boolean result = isLocationAllowed(location, mainSupplier, additionalSuppliers);
                UiHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFlagChanged(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Suppliers are matched against every loaded polygon in areasById, not against the narrowed
     * serviceAreas.
     */
    public boolean isLocationAllowed(final LatLng location, final RideSupplier mainSupplier, final RideSupplier... additionalSuppliers) {
        if (hasNoAreas()) {
            // no areas loaded yet
            return false;
        }

        // inside the main supplier's area and outside the additional suppliers' areas
        return GeoUtils.isInSupplierArea(location, areasById.values(), mainSupplier)
                && !GeoUtils.isInSupplierArea(location, areasById.values(), additionalSuppliers);
    }

    @Nullable
    public List<ServiceArea> getAreas() {
        // Returns a new list, so changes to it don't affect areasById. Returns null when nothing
        // is loaded.
        return hasNoAreas() ? null : new ArrayList<>(areasById.values());
    }

    /**
     * The flag is set even when nothing is drawn, so dim changes stop either way. A second
     * world-sized polygon in the proposal color is added once and reused until hideProposalArea
     * removes it.
     */
    public void showProposalArea() {
        proposalShown = true;
        if (map == null || proposalPolygon != null) return;
        proposalPolygon = map.addPolygon(new PolygonOptions()
                .addAll(WORLD_BOUNDS_POINTS)
                .geodesic(true)
                .strokeWidth(0f)
                .fillColor(getProposalColor()));
        showProposal();
    }

    private int getProposalColor() {
        return ContextCompat.getColor(activity, R.color.proposal_map_opacity);
    }

    public void hideProposalArea() {
        hideProposal();
        proposalShown = false;
        // Removing and clearing the polygon lets the next showProposalArea add a fresh one.
        if (proposalPolygon != null) {
            proposalPolygon.remove();
            proposalPolygon = null;
        }
    }

    private void hideProposal() {
        if (proposalPolygon != null && proposalPolygon.isVisible()) {
            proposalPolygon.setVisible(false);
        }
    }

    private void showProposal() {
        if (proposalPolygon != null && !proposalPolygon.isVisible()) {
            proposalPolygon.setVisible(true);
        }
    }
}
