// Stand-in for the Google Maps SDK StreetViewPanorama (not served before AndroidX): shows no imagery; keeps position and camera and reports the position set as the panorama's location.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0.0f, 0.0f, 0.0f);
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama() {
    }

    /** Moves to the panorama at the position; the change listener hears of it on the main thread. */
    public void setPosition(LatLng position) {
        location = position == null ? null
                : new StreetViewPanoramaLocation(position, position.latitude + "," + position.longitude);
        final StreetViewPanoramaLocation reported = location;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (changeListener != null) {
                    changeListener.onStreetViewPanoramaChange(reported);
                }
            }
        });
    }

    /**
     * The duration is ignored and the camera changes at once, unlike the Google Maps SDK, which
     * animates to it over that many milliseconds.
     */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }
}
