// Stand-in for the Google Maps SDK GoogleMap (not served before AndroidX): draws nothing; keeps the camera, markers and shapes the code sets and calls its listeners on the main thread as the camera changes.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.OverlayHost;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Host host = new Host();
    private int nextMarkerId;
    private int nextPolylineId;
    private int nextPolygonId;

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private int cameraChange;
    private boolean cameraMoving;
    private boolean dragging;
    private CancelableCallback runningCallback;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private MapStyleOptions mapStyle;
    private boolean indoorEnabled = true;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationListener myLocationUpdates;

    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        // This is fixed at 21 here, while the SDK's maximum depends on the map type and on the
        // place the camera shows.
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        // There is no animation, so getCameraPosition gives the end position straight away, while
        // the SDK moves the camera over time and reports onCameraMove many times.
        changeCamera(update.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** The animation is not played: the camera is at its end at once and the callback runs on the next main-thread turn. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        changeCamera(update.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /**
     * Sets the camera at once and, on the main thread, reports move started, move, the callback's
     * onFinish and idle. A change that comes before an earlier one has finished cancels the earlier
     * one (its callback's onCancel and the move-canceled listener).
     */
    void changeCamera(CameraPosition next, final int reason, final CancelableCallback callback) {
        if (clampZoom(next).equals(cameraPosition)) {
            // Already there: nothing moves, so no camera events; a callback still finishes.
            if (callback != null) {
                handler.post(callback::onFinish);
            }
            return;
        }
        cancelRunningMove();
        dragging = false;
        cameraPosition = clampZoom(next);
        final int change = ++cameraChange;
        cameraMoving = true;
        runningCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (change != cameraChange) {
                    return;
                }
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(reason);
                }
                if (change == cameraChange && onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (change != cameraChange) {
                    return;
                }
                cameraMoving = false;
                runningCallback = null;
                if (callback != null) {
                    callback.onFinish();
                }
                if (change == cameraChange && !cameraMoving && onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private void cancelRunningMove() {
        if (!cameraMoving) {
            return;
        }
        cameraMoving = false;
        cameraChange++;
        final CancelableCallback canceled = runningCallback;
        runningCallback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveCanceledListener != null) {
                    onCameraMoveCanceledListener.onCameraMoveCanceled();
                }
                if (canceled != null) {
                    canceled.onCancel();
                }
            }
        });
    }

    private CameraPosition clampZoom(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        if (zoom == position.zoom) {
            return position;
        }
        return new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Projection getProjection() {
        int width = viewWidth();
        int height = viewHeight();
        double focusX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        double focusY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        return new Projection(cameraPosition.target, worldSize(cameraPosition.zoom), focusX, focusY,
                paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);
    }

    /** Size in pixels of the whole Mercator world at a zoom (256 dp tiles). */
    double worldSize(float zoom) {
        return 256.0 * metrics().density * Math.pow(2.0, zoom);
    }

    int getViewportWidth() {
        return viewWidth() - paddingLeft - paddingRight;
    }

    int getViewportHeight() {
        return viewHeight() - paddingTop - paddingBottom;
    }

    // Before the view is laid out the map is taken to fill the screen.
    private int viewWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : metrics().widthPixels;
    }

    private int viewHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return mapView.getResources().getDisplayMetrics();
    }

    // ---- markers and shapes ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, host);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextPolylineId++, options, host);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + nextPolygonId++, options, host);
        polygons.add(polygon);
        return polygon;
    }

    /** What the map holds (nothing is drawn): its markers, lines and areas, for whoever checks the map. */
    public List<Marker> getMarkers() {
        // These three getters exist only in this stub, because the SDK's GoogleMap gives no way to
        // list the markers, lines and areas that were added.
        return java.util.Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return java.util.Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Polygon> getPolygons() {
        return java.util.Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    private final class Host implements OverlayHost {
        @Override
        public void removeOverlay(Object overlay) {
            if (overlay == infoWindowMarker) {
                hideInfoWindow(infoWindowMarker);
            }
            markers.remove(overlay);
            polylines.remove(overlay);
            polygons.remove(overlay);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker) || !marker.isVisible()) {
                return;
            }
            if (infoWindowAdapter == null && marker.getTitle() == null) {
                return;
            }
            if (infoWindowMarker != null && !infoWindowMarker.equals(marker)) {
                hideInfoWindow(infoWindowMarker);
            }
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            // The view is kept but never drawn, while the SDK renders it as an image above the
            // marker.
            infoWindowMarker = marker;
            infoWindowView = view;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == null || !infoWindowMarker.equals(marker)) {
                return;
            }
            infoWindowMarker = null;
            infoWindowView = null;
            if (onInfoWindowCloseListener != null) {
                onInfoWindowCloseListener.onInfoWindowClose(marker);
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker != null && infoWindowMarker.equals(marker);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- settings and style ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Keeps the style; nothing is drawn with it. */
    public boolean setMapStyle(MapStyleOptions style) {
        // This always returns true here, while the SDK returns false when the style cannot be
        // parsed.
        mapStyle = style;
        return true;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    // ---- my location layer (fed by the platform LocationManager) ----

    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        // The SDK also draws a position dot and a my-location button, while here the fix is only
        // stored and passed to the listener.
        LocationManager locationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        if (!enabled) {
            if (myLocationUpdates != null) {
                locationManager.removeUpdates(myLocationUpdates);
                myLocationUpdates = null;
            }
            return;
        }
        myLocationUpdates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateMyLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
            // Here every enabled platform provider is asked for a fix each second, while the SDK's
            // layer takes fixes from its own location source, which can be replaced with
            // setLocationSource, a method this stub does not have.
            locationManager.requestLocationUpdates(provider, 1000L, 0.0f, myLocationUpdates, Looper.getMainLooper());
        }
        if (last != null) {
            final Location first = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myLocationEnabled && myLocation == null) {
                        updateMyLocation(first);
                    }
                }
            });
        }
    }

    private void updateMyLocation(Location location) {
        myLocation = location;
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    public Location getMyLocation() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("MyLocation layer not enabled");
        }
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    // ---- listeners ----

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        // This listener is stored but never called here, while the SDK calls it when the user taps
        // an open info window.
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    /** Nothing is rendered: the map counts as loaded on the next main-thread turn (at once if the callback is set later). */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    // ---- touches from the stand-in map view ----

    /** A tap on the map view: the topmost visible marker under it is clicked, else the map. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            if (!marker.isVisible() || !contains(projection, marker, x, y)) {
                continue;
            }
            if (hit == null || marker.getZIndex() >= hit.getZIndex()) {
                hit = marker;
            }
        }
        if (hit != null) {
            boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit);
            if (!consumed) {
                changeCamera(new CameraPosition.Builder(cameraPosition).target(hit.getPosition()).build(),
                        OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
                hit.showInfoWindow();
            }
            return;
        }
        if (infoWindowMarker != null) {
            host.hideInfoWindow(infoWindowMarker);
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private boolean contains(Projection projection, Marker marker, float x, float y) {
        Point anchor = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIconBitmap();
        float density = metrics().density;
        float width = icon != null ? icon.getWidth() : 27 * density;
        float height = icon != null ? icon.getHeight() : 43 * density;
        float left = anchor.x - marker.getAnchorU() * width;
        float top = anchor.y - marker.getAnchorV() * height;
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /** A drag on the map view: move started (gesture), a move per step, idle when the finger lifts. */
    void onDragStart() {
        if (!uiSettings.isScrollGesturesEnabled()) {
            return;
        }
        cancelRunningMove();
        cameraChange++;
        dragging = true;
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    void onDrag(float dx, float dy) {
        if (!dragging) {
            return;
        }
        CameraPosition current = cameraPosition;
        double size = worldSize(current.zoom);
        double[] p = Projection.toWorld(current.target, size);
        cameraPosition = new CameraPosition.Builder(current).target(Projection.fromWorld(p[0] - dx, p[1] - dy, size)).build();
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    void onDragEnd() {
        if (!dragging) {
            return;
        }
        dragging = false;
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
