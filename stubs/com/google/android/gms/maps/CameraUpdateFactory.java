// Stand-in for the Google Maps SDK CameraUpdateFactory (not served before AndroidX): builds updates computed on a Web-Mercator viewport.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * These methods work here at any time, while the SDK's factory throws if it is used before the
 * Maps SDK is initialized, for example by getting a map.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("CameraPosition must not be null");
        }
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
            }
        };
    }

    /** Centres on the bounds and zooms so that they fit the map's padded viewport less the given padding on every side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // Before layout the map takes the screen size here, while the SDK throws
                // IllegalStateException for this update until the map has been laid out.
                return fit(map, bounds, map.getViewportWidth(), map.getViewportHeight(), padding);
            }
        };
    }

    /** Like {@link #newLatLngBounds(LatLngBounds, int)} for a viewport of the given size in pixels. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                double worldSize = map.worldSize(current.zoom);
                double[] p = Projection.toWorld(current.target, worldSize);
                LatLng target = Projection.fromWorld(p[0] + xPixel, p[1] + yPixel, worldSize);
                return new CameraPosition.Builder(current).target(target).build();
            }
        };
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition.Builder(current).zoom(current.zoom + amount).build();
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1.0f);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build();
            }
        };
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        CameraPosition current = map.getCameraPosition();
        float zoom = current.zoom;
        double availableWidth = width - 2.0 * padding;
        double availableHeight = height - 2.0 * padding;
        if (availableWidth > 0 && availableHeight > 0) {
            double baseSize = map.worldSize(0.0f);
            double[] sw = Projection.toWorld(bounds.southwest, 1.0);
            double[] ne = Projection.toWorld(bounds.northeast, 1.0);
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double fractionX = lngSpan / 360.0;
            double fractionY = Math.abs(sw[1] - ne[1]);
            double zoomX = fractionX > 0 ? log2(availableWidth / (fractionX * baseSize)) : Double.MAX_VALUE;
            double zoomY = fractionY > 0 ? log2(availableHeight / (fractionY * baseSize)) : Double.MAX_VALUE;
            double fitted = Math.min(zoomX, zoomY);
            zoom = fitted == Double.MAX_VALUE ? map.getMaxZoomLevel() : (float) fitted;
        }
        return new CameraPosition.Builder(current).target(bounds.getCenter()).zoom(zoom).tilt(0.0f).bearing(0.0f).build();
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
