/*
 * Requests payment events: the constructor wraps a start time and a maximum item count with
 * session, context and user ID into a ScheduledEventsRequest, and send() posts it through
 * getPaymentHistory, expecting a PaymentEventsUpdate.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ScheduledEventsRequest;
import via.rider.frontend.response.PaymentEventsUpdate;

public class GetPaymentHistory extends ApiRequest<PaymentEventsUpdate, ScheduledEventsRequest> {
    public GetPaymentHistory(AccountSession session, double startTime, int maxItem, Long userId, ClientContext context,
                             ResponseListener<PaymentEventsUpdate> listener,
                             ErrorListener errorListener) {
        // The body wants context before start time and item count and the user ID last, so the
        // order differs from the constructor's parameters.
        super(new ScheduledEventsRequest(session,
                        context,
                        startTime,
                        maxItem,
                        userId),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getPaymentHistory(getRequestBody()));
    }
}
