// Stand-in for the Google Maps SDK Polyline (not served before AndroidX): draws nothing, keeps and hands back the values set.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final OverlayHost host;
    private List<LatLng> points;
    /**
     * Unlike the Maps SDK Polyline, width, z-index, geodesic, joint type, start cap and pattern
     * cannot be read or changed here.
     */
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private boolean geodesic;
    private int jointType;
    private Cap startCap;
    private List<PatternItem> pattern;

    public Polyline(String id, PolylineOptions options, OverlayHost host) {
        this.id = id;
        this.host = host;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        zIndex = options.zIndex;
        visible = options.visible;
        geodesic = options.geodesic;
        jointType = options.jointType;
        startCap = options.startCap;
        pattern = options.pattern;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        host.removeOverlay(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polyline && id.equals(((Polyline) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
