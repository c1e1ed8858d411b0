// Stand-in for the Google Maps SDK Cap (not served before AndroidX): the end style of a polyline.
package com.google.android.gms.maps.model;

public class Cap {
    final BitmapDescriptor bitmapDescriptor;

    Cap(BitmapDescriptor bitmapDescriptor) {
        this.bitmapDescriptor = bitmapDescriptor;
    }
}
