/*
 * Base for the map controllers. It keeps the Activity and the GoogleMap that subclasses draw on
 * and query, and it sends events to the application's event bus. It logs analytics only while an
 * activity is attached. Padding goes to the map whenever there is one, and the top and bottom
 * values are remembered so that setSidePadding can change left and right without losing them.
 */
package via.rider.map;

import android.app.Activity;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.mparticle.MParticle;

import java.util.Map;

import via.rider.ViaRiderApplication;
import via.rider.components.MapGestureLayout;
import via.rider.presenter.EventBusSubscriber;
import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

/**
 * Base map controller holding the activity and the {@link GoogleMap}.
 * The gesture callbacks do nothing here.
 */
public class MapController extends EventBusSubscriber implements MapGestureLayout.GestureListener {
    protected final static ViaLogger LOG = ViaLogger.forClass(MapController.class);

    /**
     * May be null until setMap is called. setPadding tolerates a null map, but getCameraTarget and
     * getCameraPosition need it set.
     */
    protected GoogleMap map;
    protected Activity activity;
    /**
     * The last top and bottom padding given to setPadding, kept for setSidePadding.
     */
    private int topPadding, bottomPadding;

    /**
     * In this class either argument may be null: the map can arrive later through setMap, and a
     * null activity turns logEvent into a no-op.
     */
    public MapController(Activity activity, GoogleMap map) {
        this.activity = activity;
        this.map = map;
    }

    /**
     * allows the activity to assign map when ready
     *
     * @param map (required)
     */
    public void setMap(@NonNull GoogleMap map) {
        this.map = map;
    }

    /**
     * Delivered through the single bus of the ViaRiderApplication instance, so every subscriber
     * registered on that bus receives it.
     */
    protected void postEvent(@NonNull Object event) {
        ViaRiderApplication.getInstance().getEventBus().post(event);
    }

    public LatLng getCameraTarget() {
        return map.getCameraPosition().target;
    }

    public CameraPosition getCameraPosition() {
        return map.getCameraPosition();
    }

    protected Resources getResources() {
        return ViaRiderApplication.getInstance().getResources();
    }

    /**
     * The activity is only a guard here and is not passed on to AnalyticsEvents.
     */
    protected void logEvent(String event, MParticle.EventType ramfEvent, Map<String, String> params) {
        if (activity != null) {
            AnalyticsEvents.logEvent(event, ramfEvent, params);
        }
    }

    /**
     * Also sets the remembered bottom padding to 0, and a later setSidePadding keeps that 0.
     */
    public void setTopPadding(int height) {
        setPadding(0, height, 0, 0);
    }

    public void setVerticalPadding(int topPadding, int bottomPadding) {
        setPadding(0, topPadding, 0, bottomPadding);
    }

    /**
     * The remembered values update even when map is null. Example: setVerticalPadding(100, 200)
     * followed by setSidePadding(16) ends in setPadding(16, 100, 16, 200).
     */
    public void setPadding(int left, int top, int right, int bottom) {
        LOG.debug("BOARDING_CHECK PADDING, top = " + top + " bottom = " + bottom + " left = " + left + "right = " + right);
        if (map != null) {
            map.setPadding(left, top, right, bottom);
        }
        topPadding = top;
        bottomPadding = bottom;
    }

    /**
     * Sets equal left and right padding and keeps the top and bottom padding set last.
     */
    public void setSidePadding(int sidePadding) {
        setPadding(sidePadding, topPadding, sidePadding, bottomPadding);
    }

    @Override
    public void onTouchDown(float deviceX, float deviceY) {
    }

    @Override
    public void onZoom(double zoomDiff) {
    }

    @Override
    public void onPan(float panX, float panY) {
    }

    @Override
    public void onPanMultiTouch() {
    }

    @Override
    public void onDisabledTouch(MotionEvent motionEvent) {
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onScaleEnded(boolean b) {
    }

    @Override
    public void onScrollEnd() {
    }
}
