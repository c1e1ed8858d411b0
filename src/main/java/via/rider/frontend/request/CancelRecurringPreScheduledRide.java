/*
 * Cancels a prescheduled ride over the rider API. The constructor packs session, city, ride id,
 * the series flag and client context into one request body, and send() later turns that stored
 * body into the cancel call. The constructor must run first, since send() reads the body back
 * through getRequestBody().
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.CancelPrescheduledRideRequest;
import via.rider.frontend.response.CancelledResponse;

public class CancelRecurringPreScheduledRide extends ApiRequest<CancelledResponse, CancelPrescheduledRideRequest> {

    public CancelRecurringPreScheduledRide(AccountSession whosAsking, Long cityId,
                                           Long prescheduledRideId, Boolean cancelSeries,
                                           ClientContext clientContext, ResponseListener<CancelledResponse> responseListener,
                                           ErrorListener errorListener) {
        // cancelSeries is a nullable Boolean passed through as is; this constructor picks no
        // default for null.
        super(new CancelPrescheduledRideRequest(
                whosAsking, cityId, prescheduledRideId, cancelSeries, clientContext),
                responseListener,
                errorListener
        );
    }

    @Override
    public void send() {
        // Each call to send() builds the call from the singleton ApiManager, passing the body
        // stored at construction.
        send(ApiManager.getInstance().getViaAPI().cancelRecurringPreScheduledRide(getRequestBody()));
    }

}
