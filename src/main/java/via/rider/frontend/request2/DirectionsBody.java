/*
 * Holds the inputs of a directions query: a single point, an interpolate flag and a key, exposed
 * through plain getters and sent with no client context.
 */
package via.rider.frontend.request2;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public class DirectionsBody extends ClientRequest {
    private String mPath;
    private boolean mInterpolate;
    private String mKey;

    public DirectionsBody(@NonNull LatLng path, @NonNull boolean interpolate, @NonNull String key) {
        super(null);
        // The point is flattened to a "lat,lng" string; for example, 32.5 and 34.75 become
        // "32.5,34.75".
        this.mPath = path.latitude + "," + path.longitude;
        this.mInterpolate = interpolate;
        this.mKey = key;
    }

    public String getPath() {
        return mPath;
    }

    public boolean getInterpolate() {
        return mInterpolate;
    }

    public String getKey() {
        return mKey;
    }

}
