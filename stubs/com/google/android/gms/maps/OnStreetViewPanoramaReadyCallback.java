// Stand-in for the Google Maps SDK OnStreetViewPanoramaReadyCallback (not served before AndroidX).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
