/*
 * Fetches the cancellation details of a ride: session, user, ride ID, client context and the
 * ride's supplier are packed into a RideSupplierDetailsRequest, which send() posts through
 * getCancellationDetails, expecting a CancellationResponse.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.request2.RideSupplierDetailsRequest;
import via.rider.frontend.response.CancellationResponse;

public class GetCancellationDetails extends ApiRequest<CancellationResponse, RideSupplierDetailsRequest> {
    public GetCancellationDetails(AccountSession session,
                                  Long userId,
                                  Long rideId,
                                  ClientContext context,
                                  RideSupplier rideSupplier,
                                  ResponseListener<CancellationResponse> listener,
                                  ErrorListener errorListener) {
        // Arguments go to the body in the same order as this constructor's parameters, and rideId
        // and rideSupplier are passed without checks, so a null ride ID reaches the body
        // unchanged.
        super(new RideSupplierDetailsRequest(session, userId, rideId, context, rideSupplier),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getCancellationDetails(getRequestBody()));
    }
}
