/*
 * Retrieves the user's recurring prescheduled ride series as a PrescheduledRecurringSeriesList;
 * the constructor wraps session, user ID and client context in a ContextualRequest and send()
 * posts it through getRecurringPreScheduledRide.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.PrescheduledRecurringSeriesList;

public class GetRecurringPreScheduledRide extends ApiRequest<PrescheduledRecurringSeriesList, ContextualRequest> {
    public GetRecurringPreScheduledRide(AccountSession session,
                                        Long userId,
                                        ClientContext context,
                                        ResponseListener<PrescheduledRecurringSeriesList> listener,
                                        ErrorListener errorListener) {
        // The body carries only session, user ID and context, so no ride or series filter is sent
        // with the query.
        super(new ContextualRequest(session, userId, context),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getRecurringPreScheduledRide(getRequestBody()));
    }
}
