/*
 * Selects a persona for the rider. The constructor builds a body from session, city, client
 * context and the persona id, and send() posts it through the persona-selection call of the shared
 * API object, expecting the personas response.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.PersonaRequest2;
import via.rider.frontend.response.PersonasResponse;

public class ChoosePersona extends ApiRequest<PersonasResponse, PersonaRequest2> {

    /**
     * The persona id is a nullable Long passed straight through; this constructor does no check on
     * it.
     */
    public ChoosePersona(AccountSession whosAsking, Long cityId,
                         ClientContext clientContext, Long persona,
                         ResponseListener<PersonasResponse> responseListener,
                         ErrorListener errorListener) {
        // persona goes last, after the client context, matching PersonaRequest2's order.
        super(new PersonaRequest2(whosAsking, cityId, clientContext, persona),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().choosePersonaRequest(getRequestBody()));
    }

}
