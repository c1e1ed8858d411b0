/*
 * Switches subscription auto-renewal on or off and delivers a RiderAccountNotice. The body is an
 * AutoRenewRequest, and send() passes the setAutoRenewSubscription call for it to ApiRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.AutoRenewRequest;
import via.rider.frontend.response.RiderAccountNotice;

public class SetAutoRenewSubscriptionRequest extends ApiRequest<RiderAccountNotice, AutoRenewRequest> {
    public SetAutoRenewSubscriptionRequest(AccountSession accountSession, Boolean isEnabled, Long rideId, ClientContext clientContext, ResponseListener<RiderAccountNotice> responseListener, ErrorListener errorListener) {
        // AutoRenewRequest wants clientContext second and the id last, unlike this constructor's
        // order; the id is passed along as rideId.
        super(new AutoRenewRequest(accountSession, clientContext, isEnabled, rideId), responseListener, errorListener);
    }

    @Override
    public void send() {
        // The body is reused unchanged on every send.
        send(ApiManager.getInstance().getViaAPI().setAutoRenewSubscription(getRequestBody()));
    }
}
