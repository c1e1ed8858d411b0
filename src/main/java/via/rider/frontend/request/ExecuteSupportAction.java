/*
 * Runs a support action for a ride. The constructor builds a ride-action body from session,
 * context, city, action name, ride id and action result, and send() posts it through the shared
 * API object, expecting an action dialog back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.ride.request.RideActionRequest;
import via.rider.frontend.response.ActionDialog;

public class ExecuteSupportAction extends ApiRequest<ActionDialog, RideActionRequest> {

    public ExecuteSupportAction(AccountSession whosAsking, Long cityId, ClientContext clientContext,
                                String action, Long ride,
                                String actionResult,
                                ResponseListener<ActionDialog> responseListener,
                                ErrorListener errorListener) {
        // The body takes the client context before the city id, the reverse of this constructor's
        // parameters.
        super(new RideActionRequest(whosAsking, clientContext, cityId, action, ride, actionResult),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().executeSupportAction(getRequestBody()));
    }

}
