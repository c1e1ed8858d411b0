// Stand-in for the Google Maps SDK GroundOverlay (not served before AndroidX): only removal is used.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final String id;
    private final OverlayHost host;

    public GroundOverlay(String id, OverlayHost host) {
        this.id = id;
        this.host = host;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        host.removeOverlay(this);
    }
}
