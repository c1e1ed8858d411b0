/*
 * Looks up locations for an address: the constructor stores the address and type in a
 * KeyAddressRequest, and send() reads values back out as separate arguments rather than posting
 * the body.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.KeyAddressRequest;
import via.rider.frontend.response.GeocodeResultsMessage;

public class GeocodeAddress extends ApiRequest<GeocodeResultsMessage, KeyAddressRequest> {
    public GeocodeAddress(String type,
                          String address,
                          ResponseListener<GeocodeResultsMessage> listener,
                          ErrorListener errorListener) {
        // The body takes the address first and the type second, the reverse of this constructor's
        // parameter order.
        super(new KeyAddressRequest(address, type),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getLocationFromAddress(getRequestBody().getAddress(), getRequestBody().getKey()));
    }
}
