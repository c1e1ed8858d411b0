/*
 * Lists the support actions for a ride as an ActionsListMessage, posting a SimpleRideRequest built
 * from session, context, user ID, extrenalId and ride ID through getSupportActionsList.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.ride.request.SimpleRideRequest;
import via.rider.frontend.response.ActionsListMessage;

public class GetSupportActionsList extends ApiRequest<ActionsListMessage, SimpleRideRequest> {
    public GetSupportActionsList(AccountSession session,
                                 Long userId,
                                 ClientContext context,
                                 String extrenalId,
                                 Long rideId,
                                 ResponseListener<ActionsListMessage> listener,
                                 ErrorListener errorListener) {
        // The body puts the external ID before the ride ID, as the constructor does, but context
        // before the user ID, the reverse of the parameter list.
        super(new SimpleRideRequest(session, context, userId, extrenalId, rideId),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getSupportActionsList(getRequestBody()));
    }
}
