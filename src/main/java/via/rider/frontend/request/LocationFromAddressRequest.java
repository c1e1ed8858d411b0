/*
 * Looks up address predictions near a location and delivers them as a PredictionsMessage. The
 * AddressLocationRequest body is only a holder here: send() reads its four string fields back out
 * and passes them as separate arguments.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.AddressLocationRequest;
import via.rider.frontend.response.PredictionsMessage;

public class LocationFromAddressRequest extends ApiRequest<PredictionsMessage, AddressLocationRequest> {

    public LocationFromAddressRequest(String key,
                                      String address,
                                      String location,
                                      String radius,
                                      ResponseListener<PredictionsMessage> responseListener,
                                      ErrorListener errorListener) {
        // The constructor receives key before address, but AddressLocationRequest takes address
        // first; the swap here keeps each value in its right slot.
        super(new AddressLocationRequest(address, key, location, radius), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Address, key, location and radius go as separate parameters in that order, not as one
        // body, unlike the other requests in this package.
        send(ApiManager.getInstance().getViaAPI().getLocationFromAddressWebWithLocation(
                getRequestBody().getAddress(),
                getRequestBody().getKey(),
                getRequestBody().getLocation(),
                getRequestBody().getRadius()));
    }
}
