// Stand-in for the Google Maps SDK Projection (not served before AndroidX): plain Web-Mercator at the camera's zoom, bearing and tilt ignored.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double focusX;
    private final double focusY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(LatLng target, double worldSize, double focusX, double focusY, int left, int top, int right, int bottom) {
        this.worldSize = worldSize;
        double[] c = toWorld(target, worldSize);
        this.centerX = c[0];
        this.centerY = c[1];
        this.focusX = focusX;
        this.focusY = focusY;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = toWorld(location, worldSize);
        double dx = p[0] - centerX;
        // the copy of the world nearest to the camera
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        return new Point((int) Math.round(focusX + dx), (int) Math.round(focusY + p[1] - centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centerX + point.x - focusX, centerY + point.y - focusY, worldSize);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** World pixel coordinates of a point on a Mercator world of the given size. */
    static double[] toWorld(LatLng latLng, double worldSize) {
        double x = (latLng.longitude + 180.0) / 360.0 * worldSize;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    static LatLng fromWorld(double x, double y, double worldSize) {
        double lng = x / worldSize * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * y / worldSize);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }
}
