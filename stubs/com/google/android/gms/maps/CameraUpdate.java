// Stand-in for the Google Maps SDK CameraUpdate (not served before AndroidX): a camera change the map applies to its own camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera this update leads to from the map's current camera and viewport. */
    abstract CameraPosition apply(GoogleMap map);
}
