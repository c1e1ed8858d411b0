// Stand-in for the Google Maps SDK BitmapDescriptor (not served before AndroidX): holds the bitmap of a marker icon or cap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
