// Stand-in for the Google Maps SDK Marker (not served before AndroidX): draws nothing, keeps and hands back the values set.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    private final String id;
    private final OverlayHost host;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    /**
     * Snippet, draggable, flat, rotation and alpha are stored but, unlike the Maps SDK Marker,
     * have no getters here.
     */
    private String snippet;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private boolean visible;
    private boolean draggable;
    private boolean flat;
    private float rotation;
    private float alpha;
    private float zIndex;

    public Marker(String id, MarkerOptions options, OverlayHost host) {
        if (options.position == null) {
            throw new IllegalArgumentException("Position is required in MarkerOptions.");
        }
        this.id = id;
        this.host = host;
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        infoWindowAnchorU = options.infoWindowAnchorU;
        infoWindowAnchorV = options.infoWindowAnchorV;
        visible = options.visible;
        draggable = options.draggable;
        flat = options.flat;
        rotation = options.rotation;
        alpha = options.alpha;
        zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        host.removeOverlay(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    /** The icon's bitmap, or null for the default icon (used by the map for hit-testing). */
    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && id.equals(((Marker) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
