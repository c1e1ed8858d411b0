/*
 * Books a recurring series of pre-scheduled rides and returns the series details as
 * PrescheduledRecurringSeriesInfo. It builds a RecurringSeriesRequest from the session, ride id,
 * ride details, recurrence, series id and client context. The same body type and argument order
 * are used by ValidateRecurringPreScheduledRideRequest, which targets a validation endpoint and
 * returns a PricingProposal.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.recurring.PrescheduledRideDetails;
import via.rider.frontend.recurring.RecurringRide;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RecurringSeriesRequest;
import via.rider.frontend.response.PrescheduledRecurringSeriesInfo;

public class BookRecurringPreScheduledRideRequest extends ApiRequest<PrescheduledRecurringSeriesInfo, RecurringSeriesRequest> {

    public BookRecurringPreScheduledRideRequest(AccountSession accountSession,
                                                Long rideId,
                                                PrescheduledRideDetails details,
                                                RecurringRide recurringRide,
                                                Long rideSeriesId,
                                                ClientContext clientContext,
                                                ResponseListener<PrescheduledRecurringSeriesInfo> responseListener,
                                                ErrorListener errorListener) {
        // The body is built once and kept for the request's life, so a retried send() books with
        // exactly the same ride, recurrence and series values.
        super(new RecurringSeriesRequest(accountSession, rideId, details, recurringRide, rideSeriesId, clientContext),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        // Goes to the bookRecurringPreScheduledRide endpoint; only the endpoint and reply type set
        // this class apart from the validation request, which has the same constructor.
        send(ApiManager.getInstance().getViaAPI().bookRecurringPreScheduledRide(getRequestBody()));
    }
}
