// Stand-in for the Google Maps SDK StreetViewPanoramaLocation (not served before AndroidX): where a panorama stands.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    /**
     * Unlike the Maps SDK, this holds no array of links to nearby panoramas.
     */
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
