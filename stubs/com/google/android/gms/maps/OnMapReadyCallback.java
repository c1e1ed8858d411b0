// Stand-in for the Google Maps SDK OnMapReadyCallback (not served before AndroidX).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
