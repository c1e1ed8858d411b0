/*
 * Deletes a persona from the rider's account. The constructor builds a persona-details body from
 * session, city, client context and persona id, and send() posts it through the deletion call of
 * the shared API object.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.PersonaDetailsRequest;
import via.rider.frontend.response.PersonasUpdate;

public class DeletePersona extends ApiRequest<PersonasUpdate, PersonaDetailsRequest> {
    public DeletePersona(AccountSession whosAsking, Long cityId,
            ClientContext clientContext, Long persona,
            ResponseListener<PersonasUpdate> responseListener, ErrorListener errorListener){
        // The persona id goes last, after the client context, matching the body's parameter order.
        super (new PersonaDetailsRequest(whosAsking, cityId, clientContext, persona),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().deletePersonaRequest(getRequestBody()));
    }

}
