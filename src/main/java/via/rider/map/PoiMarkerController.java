/*
 * Shows point-of-interest markers on a Google map for the entities that a repository publishes.
 * Each published list replaces the location-keyed entity map and triggers a refresh. A refresh
 * keeps the points inside the visible bounds on a computation thread, then projects them to screen
 * pixels on the main thread. It folds same-type points whose icons would overlap into one marker
 * with a count, and syncs the map's markers to that result with fade animations. The visibility
 * flag applies to markers that already exist and to those added later.
 */
package via.rider.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import via.rider.AppConstants;
import via.rider.components.map.PoiMarkerView;
import via.rider.dialogs.PoiBaseDialog.PoiSelectionListener;
import via.rider.dialogs.PoiInfoDialog;
import via.rider.frontend.common.listeners.MarkerType;
import via.rider.model.StopPoint;
import via.rider.repository.FeatureToggleRepository;
import via.rider.repository.PoiRepository;
import via.rider.repository.entities.PoiEntity;
import via.rider.util.GeoUtils;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class PoiMarkerController extends MapController {
    private static final ViaLogger log = ViaLogger.forClass(PoiMarkerController.class);
    /**
     * Entities keyed by location, so two entities at the same LatLng keep only the later one; null
     * until the repository first delivers a list.
     */
    private Map<LatLng, PoiEntity> poiEntities;
    private LatLngBounds bounds;

    /**
     * Markers currently on the map, keyed by position; a marker leaves this map as soon as its
     * fade-out starts.
     */
    private Map<LatLng, Marker> markers;
    /**
     * Locations that survived overlap filtering in the last refresh, each with its own marker.
     */
    private List<LatLng> visiblePois;
    /**
     * One entry per overlap between a dropped point and a kept one, so a kept point can appear
     * several times here; rebuilt on every filter pass.
     */
    private List<LatLng> mergedPois;
    /**
     * False until setPoiMarkersVisible(true), so markers added before that are created hidden.
     */
    private boolean markersVisible;

    private FeatureToggleRepository featureToggles;

    public PoiMarkerController(Activity activity, GoogleMap map) {
        super(activity, map);

        PoiRepository poiRepository = new PoiRepository();
        // The activity is cast to LifecycleOwner, so it must be one or this cast throws; the
        // observer stops with that lifecycle.
        poiRepository.getPoiList().observe((LifecycleOwner) activity, list -> {
            if (list != null) {
                poiEntities = new HashMap<>();
                for (PoiEntity poiEntity: list) {
                    poiEntities.put(poiEntity.getLatLng(), poiEntity);
                }
                updatePoiMarkers();
            }
        });
        featureToggles = new FeatureToggleRepository(activity);
    }

    @SuppressLint("CheckResult")
    public void updatePoiMarkers() {
        log.debug("DISABLED PICKUP BUTTON: updatePoiMarkersOnCameraChange()");
        bounds = GeoUtils.getVisibleBounds(activity, map);
        // Nothing is drawn until entities have loaded and the overlay toggle is on.
        if (poiEntities != null && featureToggles.isShowPoiOverlay()) {
            // Bounds are read when the chain is built; toScreenPoints runs in the subscriber on
            // the main thread, after the bounds filter.
            observeVisiblePois()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(list -> filterAndUpdateMarkers(list, toScreenPoints(list)), throwable -> {
                        log.errorWithThrowable("updatePoiMarkersOnCameraChange Failed to get visible poi list", throwable);
                    });
        }
    }

    @SuppressLint("CheckResult")
    private void filterAndUpdateMarkers(List<LatLng> list, Map<LatLng, Point> screenPoints) {
        // Filtering runs on the main thread because it reads and rewrites fields that syncMarkers
        // and getPoiIcon use right after.
        Observable.fromCallable((Callable<List>) () ->
                removeOverlapping(list, screenPoints))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<List>) filteredList -> {
                    visiblePois = filteredList;
                    syncMarkers();
                },(Consumer<Throwable>) throwable -> {
                    log.errorWithThrowable("filterOverlappingAndUpdateMarkers Failed to filter poi list", throwable);
                });
    }

    private Map<LatLng, Point> toScreenPoints(List<LatLng> list) {
        Map<LatLng, Point> pointMap = new HashMap<>();
        for (LatLng poi : list) {
            pointMap.put(poi, map.getProjection().toScreenLocation(poi));
        }
        return pointMap;
    }

    private Single<List<LatLng>> observeVisiblePois() {
        return Observable.fromIterable(poiEntities.values())
                .map(PoiEntity::getLatLng)
                .filter(PoiBoundsPredicate.create(bounds))
                .toList();
    }

    /**
     * Greedy pass in list order: a point is kept unless it overlaps some already kept point.
     * Example: A kept, B and C each overlap A gives result [A] and mergedPois [A, A], so A's icon
     * later shows 3.
     */
    private List<LatLng> removeOverlapping(List<LatLng> list, Map<LatLng, Point> screenPoints) {
        mergedPois = new ArrayList<>();
        List<LatLng> result = new ArrayList<>();
        for (LatLng LatLng : list) {
            boolean showMarker = true;
            for (LatLng added : result) {
                if (isOverlapping(LatLng, added, screenPoints)) {
                    showMarker = false;
                    // A dropped point that overlaps two kept points adds an entry for each of
                    // them.
                    mergedPois.add(added);
                }
            }
            if (showMarker) result.add(LatLng);
        }
        return result;
    }

    private void syncMarkers() {
        // Stale markers are removed before new ones are added.
        if (markers == null) markers = new HashMap<>();
        removeStaleMarkers();
        int index = 0;
        for (final LatLng poiLoc : visiblePois) {
            if (!markers.containsKey(poiLoc)) {
                // Integer step staggers fade-ins across about 300 ms: 4 points give 300/4 = 75, so
                // delays 0, 75, 150, 225. With more than 300 points the step is 0 and all start at
                // once.
                long delay = (index * (300 / visiblePois.size()));
                addPoiMarker(poiLoc, delay);
            } else {
                // An existing marker's icon is refreshed because its merge count may have changed.
                markers.get(poiLoc).setIcon(getPoiIcon(poiLoc));
            }
            index++;
        }
    }

    /**
     * A stale marker is dropped from markers at once and removed from the map when its fade-out
     * ends, about 300 ms later.
     */
    private void removeStaleMarkers() {
        // Stale markers are collected first so markers is not modified while being iterated.
        List<Marker> staleMarkers = new ArrayList<>();
        for (Marker marker : markers.values()) {
            if (!visiblePois.contains(marker.getPosition())) staleMarkers.add(marker);
        }

        for (final Marker marker : staleMarkers) {
            markers.remove(marker.getPosition());
            removeMarkerAnimated(marker, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    marker.remove();
                    log.debug("Removing poi marker " + marker.getPosition().toString());
                }
            });
        }
    }

    private void addPoiMarker(LatLng loc, long animDelay) {
        Marker marker = map.addMarker(new MarkerOptions().position(loc).icon(getPoiIcon(loc)));
        // A hidden marker stays in markers so setPoiMarkersVisible can fade it in later.
        if (markersVisible) {
            addMarkerAnimated(marker, animDelay);
        } else {
            marker.setVisible(false);
        }
        log.debug("Adding poi marker " + marker.getPosition().toString());
        markers.put(loc, marker);
    }

    private BitmapDescriptor getPoiIcon(LatLng poi) {
        // Requires poi to be a key of poiEntities and mergedPois to be set, which
        // removeOverlapping does before syncMarkers calls here.
        MarkerType poiType = poiEntities.get(poi).getPoiType();
        BitmapDescriptor poiIcon;
        if (mergedPois.contains(poi)) {
            PoiMarkerView markerView = new PoiMarkerView(activity);
            markerView.setMarkerIcon(poiType.getIconResId());
            // The count is the kept point plus each overlap folded into it.
            markerView.setTvCount(Collections.frequency(mergedPois, poi) + 1);
            poiIcon = BitmapDescriptorFactory.fromBitmap(markerView.getBitmap());
        } else {
            poiIcon = UiHelper.toBitmapDescriptor(activity, poiType.getIconResId());
        }
        return poiIcon;
    }

    private void removeMarkerAnimated(final Marker marker, AnimatorListenerAdapter listener) {
        log.debug("DISABLED PICKUP BUTTON: removeMarkerWithAnimation() start");

        Animator animator = ObjectAnimator.ofFloat(marker, "alpha",
                AppConstants.maxFraction, AppConstants.minFraction);

        // A caller's listener is attached before start so it gets the end callback along with the
        // listener below.
        if (listener != null ) {
            animator.addListener(listener);
        }

        animator.setDuration(300L).start();
        // At the end the marker is hidden as well as faded, so isVisible() reports false for
        // setPoiMarkersVisible.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (marker != null) {
                    marker.setVisible(false);
                }
                log.debug("DISABLED PICKUP BUTTON: removeMarkerWithAnimation() end");
            }
        });
    }

    private void addMarkerAnimated(final Marker marker, long delay) {
        log.debug("DISABLED PICKUP BUTTON: addMarkerWithAnimation() start");
        // Alpha is set to 0 first so the marker does not show fully opaque during the start delay.
        marker.setVisible(true);
        marker.setAlpha(0f);

        Animator animator = ObjectAnimator.ofFloat(marker, "alpha",
                AppConstants.minFraction, AppConstants.maxFraction);

        animator.setStartDelay(delay);
        animator.setDuration(300L).start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                log.debug("DISABLED PICKUP BUTTON: addMarkerWithAnimation() end");
            }
        });
    }

    private boolean isOverlapping(LatLng loc1, LatLng loc2, Map<LatLng, Point> screenPoints) {
        // Points of different types never merge, whatever their screen distance.
        boolean isMatching = poiEntities.get(loc1).getPoiType().equals(poiEntities.get(loc2).getPoiType());
        Rect poi1Rect = getPoiRect(loc1, screenPoints);
        Rect poi2Rect = getPoiRect(loc2, screenPoints);
        return isMatching && rectsOverlap(poi1Rect, poi2Rect);
    }

    private Rect getPoiRect(LatLng loc, Map<LatLng, Point> screenPoints) {
        Point screenPoint = screenPoints.get(loc);
        int markerWidth = poiEntities.get(loc).getPoiType().getIconWidth();
        int markerHeight = poiEntities.get(loc).getPoiType().getIconHeight();
        // The box spans from the projected point right and down by the type's icon size.
        return new Rect(screenPoint.x, screenPoint.y, screenPoint.x + markerWidth, screenPoint.y + markerHeight);
    }

    // Rects overlap when they intersect and are offset by less than 40% of the icon size on both axes.
    private boolean rectsOverlap(Rect rect1, Rect rect2) {
        // Integer division rounds the margin down before scaling: width 50 gives 5 * 4 = 20, width
        // 45 gives 4 * 4 = 16.
        int borderMargin = (rect1.right - rect1.left) / 10 * 4;
        boolean horizontal = rect1.left < rect2.right && rect2.left < rect1.right
                && Math.abs(rect2.left - rect1.left) < borderMargin;

        borderMargin = (rect1.bottom - rect1.top) / 10 * 4;
        // Vertical offset compares bottom edges, with a margin from rect1's height. Example: 50x60
        // icons at (100,100) and (115,110): |15| < 20 and |170 - 160| < 24, so they overlap.
        boolean vertical = rect1.top < rect2.bottom && rect2.top < rect1.bottom
                && Math.abs(rect2.bottom - rect1.bottom) < borderMargin;

        return vertical && horizontal;
    }

    public boolean isInPoiList(LatLng markerPoint) {
        // Points folded into another marker by filtering are not in this list and give false.
        return visiblePois.contains(markerPoint);
    }

    public void onMarkerSelected(LatLng markerPoint, StopPoint suggestedStop, @Nullable PoiSelectionListener listener) {
        if (visiblePois.contains(markerPoint)) {
            // A merged marker opens no dialog; the markers are refreshed and the listener is told
            // the selection was canceled.
            if (mergedPois.contains(markerPoint)){
                log.debug("DISABLED PICKUP BUTTON: onMarkerSelected(), marker is merged, PoiSelectionListener is " + listener);
                updatePoiMarkers();
                if (listener != null) {
                    listener.onPoiSelectionCanceled();
                }
            } else {
                PoiEntity poiEntity = poiEntities.get(markerPoint);
                PoiInfoDialog poiInfoDialog = new PoiInfoDialog(activity, poiEntity, suggestedStop, listener);
                poiInfoDialog.show();
            }
        } else {
            log.error("onMarkerSelected: a location " + markerPoint.toString() + " was required, but not found in current poi list");
            if (listener != null) {
                listener.onPoiSelectionCanceled();
            }
        }
    }

    public void setPoiMarkersVisible(boolean poiMarkersVisible) {
        log.info("showPoiMarkers = " + poiMarkersVisible);
        // Stored for markers added later; only markers still in markers are animated now, so stale
        // ones already fading out are left alone.
        markersVisible = poiMarkersVisible;
        if (markers != null) {
            for (Marker marker : markers.values()) {
                if (poiMarkersVisible) {
                    if (!marker.isVisible()) {
                        addMarkerAnimated(marker, 0);
                    }
                } else {
                    if (marker.isVisible()) {
                        removeMarkerAnimated(marker, null);
                    }
                }
            }
        }
    }
}
