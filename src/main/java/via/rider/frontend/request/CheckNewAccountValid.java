/*
 * Submits registration data for validation and expects a credit-card setup response. Two
 * constructors build the registration body in different shapes, one with password and name and one
 * with contact info only. send() posts whichever body was built through the shared API object.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.profile.ContactInfo;
import via.rider.frontend.profile.PersonName;
import via.rider.frontend.request2.RegistrationRequest;
import via.rider.frontend.response.CreditCardSetup;

public class CheckNewAccountValid extends
        ApiRequest<CreditCardSetup, RegistrationRequest> {

    public CheckNewAccountValid(ContactInfo creationAccountInfo,
                                String password, PersonName personalInfo,
                                ClientContext chooserOptions, Long cityId,
                                ResponseListener<CreditCardSetup> responseListener,
                                ErrorListener errorListener) {
        super(new RegistrationRequest(creationAccountInfo, password, personalInfo,
                        chooserOptions, cityId),
                responseListener, errorListener);
    }

    /**
     * In this contact-only form cityId comes before the client context, whereas the full
     * constructor takes it last, so argument order differs between the two overloads.
     */
    public CheckNewAccountValid(ContactInfo creationAccountInfo, Long cityId,
                                ClientContext chooserOptions,
                                ResponseListener<CreditCardSetup> responseListener,
                                ErrorListener errorListener) {
        super(new RegistrationRequest(creationAccountInfo, cityId, chooserOptions),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().checkNewAccountValid(getRequestBody()));
    }

}
