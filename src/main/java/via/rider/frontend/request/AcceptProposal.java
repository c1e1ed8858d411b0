/*
 * Accepts a ride proposal: the constructor packs the user and session IDs, supplier, client
 * context, chosen payment and expense details into one ProposalExpenseBody handed to ApiRequest,
 * and send() passes that body to the acceptProposal call of the API obtained from ApiManager, then
 * gives the resulting call to the inherited send with a RideProposal expected back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.payment3.PaymentNonce;
import via.rider.frontend.dto.RideSupplier;
import via.rider.frontend.request2.ProposalExpenseBody;
import via.rider.frontend.response.RideProposal;

public class AcceptProposal extends ApiRequest<RideProposal, ProposalExpenseBody> {
    public AcceptProposal(AccountSession session,
                          Long userId,
                          Long sessionId,
                          RideSupplier supplier,
                          ClientContext context,
                          PaymentNonce selectedPayment,
                          String expenseType,
                          String expenseNote,
                          ResponseListener<RideProposal> listener,
                          ErrorListener errorListener) {
        // The argument order matches the ProposalExpenseBody constructor exactly, and expenseType
        // and expenseNote are passed through without checks, so a null stays null.
        super(new ProposalExpenseBody(session,
                        userId,
                        sessionId,
                        supplier,
                        context,
                        selectedPayment,
                        expenseType,
                        expenseNote),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().acceptProposal(getRequestBody()));
    }
}
