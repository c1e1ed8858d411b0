/*
 * Starts phone number verification by asking the backend to contact the rider by the chosen
 * ContactMethod, and reports a SuccessResponse. A PhoneContactRequest body holds the session,
 * client context, country code, phone number, contact method and rider id.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.verification.ContactMethod;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PhoneContactRequest;
import via.rider.frontend.response.SuccessResponse;

public class StartVerificationRequest extends ApiRequest<SuccessResponse, PhoneContactRequest> {

    public StartVerificationRequest(AccountSession accountSession,
                                    String countryCode,
                                    String phoneNumber,
                                    ContactMethod contactMethod,
                                    Long riderId,
                                    ClientContext clientContext,
                                    ResponseListener<SuccessResponse> responseListener,
                                    ErrorListener errorListener) {
        // PhoneContactRequest takes clientContext second, ahead of the phone fields, while this
        // constructor takes it after riderId; countryCode and phoneNumber are both String, so
        // swapping them would still compile.
        super(new PhoneContactRequest(accountSession, clientContext, countryCode, phoneNumber, contactMethod, riderId), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Without a retry policy, each send() makes one startVerification call.
        send(ApiManager.getInstance().getViaAPI().startVerification(getRequestBody()));
    }
}
