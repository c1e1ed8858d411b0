package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.callback.ErrorListener;
import via.rider.frontend.callback.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request.body.ChoosePersonaRequest;
import via.rider.frontend.response.PersonasResponse;

/**
 * Selects a persona by its Long id. The reply is a PersonasResponse.
 */
public class ChoosePersona extends ApiRequest<PersonasResponse, ChoosePersonaRequest> {

    public ChoosePersona(AccountSession whosAsking, Long cityId,
                         ClientContext clientContext, Long persona,
                         ResponseListener<PersonasResponse> responseListener,
                         ErrorListener errorListener) {
        // persona goes last, after the client context, matching ChoosePersonaRequest's order.
        super(new ChoosePersonaRequest(whosAsking, cityId, clientContext, persona),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().choosePersonaRequest(getRequestBody()));
    }

}
