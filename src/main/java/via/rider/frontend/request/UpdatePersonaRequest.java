/*
 * Updates an existing persona, optionally with a payment nonce, and delivers the resulting
 * PersonasMessage. The PersonaUpdateRequest body holds session, persona id, client context,
 * persona and nonce, in the same order as this constructor. send() passes the updatePersonaRequest
 * call to ApiRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.profile.Persona;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PersonaUpdateRequest;
import via.rider.frontend.response.PersonasMessage;

public class UpdatePersonaRequest extends ApiRequest<PersonasMessage, PersonaUpdateRequest> {

    public UpdatePersonaRequest(AccountSession accountSession,
                                Long personaId,
                                ClientContext clientContext,
                                Persona persona,
                                PaymentNonce paymentNonce,
                                ResponseListener<PersonasMessage> responseListener,
                                ErrorListener errorListener) {
        // Only personaId identifies the persona being changed; no rider id goes into this body.
        super(new PersonaUpdateRequest(accountSession, personaId, clientContext, persona, paymentNonce), responseListener, errorListener);
    }

    @Override
    public void send() {
        // Every send builds a fresh updatePersonaRequest call from the same body.
        send(ApiManager.getInstance().getViaAPI().updatePersonaRequest(getRequestBody()));
    }
}
