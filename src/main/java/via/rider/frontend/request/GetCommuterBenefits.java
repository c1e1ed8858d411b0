/*
 * Retrieves commuter benefit bins for the user: session, user ID and client context form a
 * ContextualRequest in the constructor, and send() posts it through getCommuterBenefits on the API
 * from ApiManager.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.CommuterBenefitsBinsResponse;

public class GetCommuterBenefits extends ApiRequest<CommuterBenefitsBinsResponse, ContextualRequest> {
    public GetCommuterBenefits(AccountSession session,
                               Long userId,
                               ClientContext context,
                               ResponseListener<CommuterBenefitsBinsResponse> listener,
                               ErrorListener errorListener) {
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);
    }

    /**
     * No retry policy is set, so only the behaviour ApiRequest has by default applies when the
     * call fails.
     */
    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getCommuterBenefits(getRequestBody()));
    }
}
