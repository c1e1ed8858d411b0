// Stand-in for the Google Maps SDK MapStyleOptions (not served before AndroidX): keeps the style JSON.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
