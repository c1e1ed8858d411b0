/*
 * Checks a phone verification code. The constructor gathers session, phone number, account id,
 * code, city and client context into one body, and send() posts it through the shared API object,
 * expecting a success response.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.PhoneVerificationRequest;
import via.rider.frontend.response.SuccessResponse;

public class CheckVerification extends ApiRequest<SuccessResponse, PhoneVerificationRequest> {

    public CheckVerification(AccountSession session, String phoneNumber,
                             String accountId, String code, Long cityId,
                             ClientContext clientContext,
                             ResponseListener<SuccessResponse> responseListener,
                             ErrorListener errorListener) {
        // The body takes the client context second, right after the session, although this
        // constructor receives it near the end.
        super(new PhoneVerificationRequest(session, clientContext, phoneNumber, accountId, code, cityId),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().checkVerification(getRequestBody()));
    }
}
