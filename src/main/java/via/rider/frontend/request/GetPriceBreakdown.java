package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ProposalRequest;
import via.rider.frontend.response.PricingBreakdownResponse;

public class GetPriceBreakdown extends ApiRequest<PricingBreakdownResponse, ProposalRequest> {
    /**
     * Initialize the object with relevant data.
     *
     * @param session  - The user's account session.
     * @param userId   - The user's ID
     * @param context  - The client's context.
     * @param proposalId - The chosen proposal's ID.
     * @param listener - A listener to handle the server's response.
     * @param error    - An error listener to handle any API error.
     */
    public GetPriceBreakdown(AccountSession session,
                             Long userId,
                             ClientContext context,
                             Long proposalId,
                             ResponseListener<PricingBreakdownResponse> listener,
                             ErrorListener error) {
        // proposalId goes last in ProposalRequest. userId and proposalId are both Long, so
        // swapping them compiles silently.
        super(new ProposalRequest(session,
                userId,
                context,
                proposalId),
                listener,
                error);
    }

    @Override
    public void send() {
        // The reply type is PricingBreakdownResponse. No retry policy is set here.
        send(ApiManager.getInstance().getViaAPI().getPriceBreakdown(getRequestBody()));
    }
}
