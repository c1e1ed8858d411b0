/*
 * Requests snapped points, as a SnappedPointsMessage, for a LatLng path: the constructor stores
 * the path, the interpolate flag and a key in a DirectionsBody, and send() unpacks all three into
 * separate arguments for getSnapToRoad rather than posting the body.
 */
package via.rider.frontend.request;

import com.google.android.gms.maps.model.LatLng;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.DirectionsBody;
import via.rider.frontend.response.SnappedPointsMessage;

public class GetSnapToRoad extends ApiRequest<SnappedPointsMessage, DirectionsBody> {
    public GetSnapToRoad(LatLng path,
                         boolean interpolate,
                         String key,
                         ResponseListener<SnappedPointsMessage> listener,
                         ErrorListener errorListener) {
        // A single LatLng is passed as the path, not a list.
        super(new DirectionsBody(path, interpolate, key), listener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getSnapToRoad(getRequestBody().getPath(),
                getRequestBody().getInterpolate(), getRequestBody().getKey()));
    }
}
