package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.MaskedPhoneMessage;

/**
 * Fetches a masked phone through a plain ContextualRequest.
 */
public class GetMaskedPhone extends ApiRequest<MaskedPhoneMessage, ContextualRequest> {
    /**
     * Initialize the object with relevant data.
     *
     * @param session  - The user's account session.
     * @param userId   - The user's ID
     * @param context  - The client's context.
     * @param listener - A listener to handle the server's response.
     * @param error    - An error listener to handle any API error.
     */
    public GetMaskedPhone(AccountSession session,
                          Long userId,
                          ClientContext context,
                          ResponseListener<MaskedPhoneMessage> listener,
                          ErrorListener error) {
        // No retry policy is set. The session, user id and context are passed as given.
        super(new ContextualRequest(session, userId, context), listener, error);
    }

    @Override
    public void send() {
        // The reply type is MaskedPhoneMessage.
        send(ApiManager.getInstance().getViaAPI().getMaskedPhone(getRequestBody()));
    }
}
