/*
 * Sends a new persona for a rider to the backend and delivers the PersonaChanged reply, or the
 * parsed error, to the listeners given here. The constructor packs session, persona, rider id and
 * client context into a PersonaRequest body. send() then hands the Retrofit call for that body to
 * the shared ApiRequest pipeline.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.profile.Persona;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PersonaRequest;
import via.rider.frontend.response.PersonaChanged;

public class AddPersonaRequest extends ApiRequest<PersonaChanged, PersonaRequest> {

    public AddPersonaRequest(AccountSession accountSession,
                             Persona persona,
                             Long riderId,
                             ClientContext clientContext,
                             ResponseListener<PersonaChanged> responseListener,
                             ErrorListener errorListener) {
        super(new PersonaRequest(accountSession, persona, riderId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // A fresh Retrofit Call is built from the stored body on every invocation, so ApiRequest's
        // retry path can call this method again after a failed attempt.
        send(ApiManager.getInstance().getViaAPI().addPersonaRequest(getRequestBody()));
    }
}
