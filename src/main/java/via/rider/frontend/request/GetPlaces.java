/*
 * Fetches place details for a place ID and key; send() reads both values back from the
 * PlaceDetailsBody and passes them as separate arguments to getPlaces, so the body object itself
 * is not passed to the API.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PlaceDetailsBody;
import via.rider.frontend.response.PlaceDetailsMessage;

public class GetPlaces extends ApiRequest<PlaceDetailsMessage, PlaceDetailsBody> {
    public GetPlaces(String placeId,
                     String key,
                     ResponseListener<PlaceDetailsMessage> listener,
                     ErrorListener errorListener) {
        super(new PlaceDetailsBody(placeId, key), listener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getPlaces(getRequestBody().getPlaceId(), getRequestBody().getKey()));
    }
}
