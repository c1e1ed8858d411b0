/*
 * Holds a place id and a key for a place-details lookup, with no client context and no JSON
 * annotations; both values are kept as given.
 */
package via.rider.frontend.request2;

import android.support.annotation.NonNull;

public class PlaceDetailsBody extends ClientRequest {
    private String mPlaceId;
    private String mKey;

    public PlaceDetailsBody(@NonNull String placeId, @NonNull String key) {
        super(null);
        this.mPlaceId = placeId;
        this.mKey = key;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String getKey() {
        return mKey;
    }

}
