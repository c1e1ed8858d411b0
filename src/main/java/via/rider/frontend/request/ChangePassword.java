/*
 * Changes the rider's password. The constructor puts the old and new passwords, with session, city
 * and client context, into one body, and send() submits it through the shared API object,
 * expecting an identity-changed response.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ChangePasswordRequest;
import via.rider.frontend.response.IdentityChanged;

public class ChangePassword extends ApiRequest<IdentityChanged, ChangePasswordRequest> {

    public ChangePassword(AccountSession whosAsking, Long cityId,
            String oldPassword, String newPassword,
            ClientContext clientContext,
            ResponseListener<IdentityChanged> responseListener,
            ErrorListener errorListener) {
        // Both passwords travel in the same body, old before new, and share one type, so swapped
        // arguments would not be caught by the compiler.
        super(new ChangePasswordRequest(whosAsking, cityId, oldPassword, newPassword, clientContext),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().changePassword(getRequestBody()));
    }

}
