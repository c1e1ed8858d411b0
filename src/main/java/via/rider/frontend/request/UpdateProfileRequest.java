/*
 * Updates a rider's profile and delivers the RiderProfileUpdate reply. A ProfileUpdateRequest
 * describing the change is wrapped, together with session, rider id and client context, in a
 * RiderProfileUpdateRequest. That wrapper is the body the updateProfile endpoint receives.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.account2.ProfileUpdateRequest;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RiderProfileUpdateRequest;
import via.rider.frontend.response.RiderProfileUpdate;

public class UpdateProfileRequest extends ApiRequest<RiderProfileUpdate, RiderProfileUpdateRequest> {

    public UpdateProfileRequest(AccountSession accountSession,
                                Long riderId,
                                ProfileUpdateRequest profileUpdateRequest,
                                ClientContext clientContext,
                                ResponseListener<RiderProfileUpdate> responseListener,
                                ErrorListener errorListener) {
        // profileUpdateRequest is the inner change object; it becomes part of the body sent to the
        // server.
        super(new RiderProfileUpdateRequest(accountSession, riderId, profileUpdateRequest, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // A new updateProfile call is made from the stored body on each send.
        send(ApiManager.getInstance().getViaAPI().updateProfile(getRequestBody()));
    }
}
