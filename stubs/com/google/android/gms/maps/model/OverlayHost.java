// Stand-in helper for the Google Maps SDK (not served before AndroidX): the map that owns markers and shapes (the real SDK's internal delegate).
package com.google.android.gms.maps.model;

public interface OverlayHost {
    void removeOverlay(Object overlay);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
