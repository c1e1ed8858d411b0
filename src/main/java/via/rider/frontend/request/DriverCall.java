/*
 * Sends the driver-call request and expects a call-request status back. The body is a plain
 * ContextualRequest that carries only session, city and client context, and send() posts it
 * through the shared API object.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.CallRequestStatus;

public class DriverCall extends ApiRequest<CallRequestStatus, ContextualRequest> {

    public DriverCall(AccountSession whosAsking, Long cityId, ClientContext clientContext,
                      ResponseListener<CallRequestStatus> responseListener, ErrorListener errorListener) {
        super(new ContextualRequest(whosAsking, cityId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().driverCall(getRequestBody()));
    }

}
