/*
 * Logs in with e-mail and password: the constructor wraps them with user ID, client context and a
 * location point in a LoginBody, and send() posts it through the login call, expecting an
 * AccountIdentityMessage.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.request2.LoginBody;
import via.rider.frontend.response.AccountIdentityMessage;

public class Login extends ApiRequest<AccountIdentityMessage, LoginBody> {


    public Login(String email,
                 String password,
                 Long userId,
                 ClientContext context,
                 GeoPoint location,
                 ResponseListener<AccountIdentityMessage> listener,
                 ErrorListener errorListener) {
        // No account session is passed, unlike most requests here.
        super(new LoginBody(email, password, userId, context, location),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().login(getRequestBody()));
    }
}
