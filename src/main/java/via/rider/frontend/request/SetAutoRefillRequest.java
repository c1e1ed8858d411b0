/*
 * Turns automatic refill on or off for a rider and delivers the updated RiderAccountResponse. An
 * AutoRefillRequest body holds the session, rider id, the Boolean setting and client context.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.AutoRefillRequest;
import via.rider.frontend.response.RiderAccountResponse;

public class SetAutoRefillRequest extends ApiRequest<RiderAccountResponse, AutoRefillRequest> {
    public SetAutoRefillRequest(AccountSession accountSession,
                                Long riderId,
                                Boolean isEnabled,
                                ClientContext clientContext,
                                ResponseListener<RiderAccountResponse> responseListener,
                                ErrorListener errorListener) {
        // isEnabled is a boxed Boolean and goes into the body as given, null included.
        super(new AutoRefillRequest(accountSession, riderId, isEnabled, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // A new setAutoRefill call is created on each send.
        send(ApiManager.getInstance().getViaAPI().setAutoRefill(getRequestBody()));
    }
}
