/*
 * Checks a new phone number for the account. The constructor builds a PhoneBody from session,
 * city, client details, the phone string and its details, and send() posts it through the shared
 * API object, expecting an edit-phone message back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.profile.PhoneDetails;
import via.rider.frontend.request2.PhoneBody;
import via.rider.frontend.response.EditPhoneMessage;

public class CheckNewPhoneValid extends ApiRequest<EditPhoneMessage, PhoneBody> {

    public CheckNewPhoneValid(
            AccountSession whosAsking,
            Long cityId,
            ClientContext clientDetails,
            String phone,
            PhoneDetails phoneDetails,
            ResponseListener<EditPhoneMessage> responseListener,
            ErrorListener errorListener
    ) {
        // PhoneBody takes the client details before the city id, the reverse of this constructor's
        // order.
        super(new PhoneBody(
                whosAsking, clientDetails, cityId, phone, phoneDetails),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().checkNewPhoneValid(getRequestBody()));
    }
}
