/*
 * Creates a new rider account. The constructor builds an init body from the sign-up data, client
 * details, city and current location, and send() posts it through the shared API object, expecting
 * account info back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.account2.SignUpRequest;
import via.rider.frontend.request2.RiderInitRequest;
import via.rider.frontend.response.AccountInfo;

public class CreateAccount extends ApiRequest<AccountInfo, RiderInitRequest> {
    /**
     * No AccountSession is taken; the identity in the body comes only from the sign-up data.
     */
    public CreateAccount(SignUpRequest signUpRequest, ClientContext clientDetails, Long cityId,
            GeoPoint currentLocation, ResponseListener<AccountInfo> responseListener,
                         ErrorListener errorListener) {
        super(new RiderInitRequest(signUpRequest, clientDetails, cityId, currentLocation),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().createAccount(getRequestBody()));
    }
}
