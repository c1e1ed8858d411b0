/*
 * Cancels a ride proposal by its id and expects a message response. The constructor wraps session,
 * city, proposal id and client details into the body, and send() submits it through the shared API
 * object.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.RideProposalRequest;
import via.rider.frontend.response.MessageResponse;

public class CancelRideProposal extends ApiRequest<MessageResponse, RideProposalRequest> {

    public CancelRideProposal(
            AccountSession  whosAsking,
            Long cityId,
            Long proposalId,
            ClientContext clientDetails,
            ResponseListener<MessageResponse> responseListener,
            ErrorListener errorListener
    ) {
        // Only the proposal id identifies what to cancel; no ride id or supplier is carried.
        super(new RideProposalRequest(
                 whosAsking, cityId, proposalId, clientDetails
                ),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().cancelRideProposal(getRequestBody()));
    }
}
