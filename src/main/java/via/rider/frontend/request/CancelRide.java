/*
 * Cancels a ride and expects cancellation feedback back. The constructor builds a body from
 * session, city, ride id, client details and the ride supplier, and send() hands that body to the
 * cancel-ride call of the shared API object.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.request2.RideSupplierRequest;
import via.rider.frontend.response.CancellationFeedback;

public class CancelRide extends ApiRequest<CancellationFeedback, RideSupplierRequest> {

    public CancelRide(AccountSession whosAsking, Long cityId, Long rideId,
            ClientContext clientDetails,
                      RideSupplier rideSupplier, ResponseListener<CancellationFeedback> responseListener,
                      ErrorListener errorListener) {
        super(new RideSupplierRequest(whosAsking, cityId, rideId, clientDetails, rideSupplier),
                responseListener,
                errorListener);
    }

    @Override
    public void send() {
        // Each call to send() builds a new call from the singleton ApiManager, passing the body
        // stored at construction.
        send(ApiManager.getInstance().getViaAPI().cancelRide(getRequestBody()));
    }

}
