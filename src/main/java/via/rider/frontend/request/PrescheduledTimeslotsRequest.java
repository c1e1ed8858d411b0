/*
 * Asks the backend which pre-scheduling timeslots are open and delivers them as
 * TimeslotAvailability. Its body is a plain ContextualRequest of session, rider id and client
 * context, the same body ResendEmailVerificationRequest sends to a different endpoint.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.ContextualRequest;
import via.rider.frontend.response.TimeslotAvailability;

public class PrescheduledTimeslotsRequest extends ApiRequest<TimeslotAvailability, ContextualRequest> {

    public PrescheduledTimeslotsRequest(AccountSession accountSession,
                                        Long riderId,
                                        ClientContext clientContext,
                                        ResponseListener<TimeslotAvailability> responseListener,
                                        ErrorListener errorListener) {
        // No ride or time data goes in the body; only the session, rider and client context
        // identify what is asked for.
        super(new ContextualRequest(accountSession, riderId, clientContext), responseListener, errorListener);
    }

    @Override
    public void send() {
        // A new getPrescheduledTimeslots call is made on each send, so the request can be retried
        // with the same body.
        send(ApiManager.getInstance().getViaAPI().getPrescheduledTimeslots(getRequestBody()));
    }
}
