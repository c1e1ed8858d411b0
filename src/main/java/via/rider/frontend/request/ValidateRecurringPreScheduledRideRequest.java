/*
 * Checks a recurring pre-scheduled ride series without booking it, and delivers a PricingProposal.
 * It takes the same arguments and builds the same RecurringSeriesRequest as
 * BookRecurringPreScheduledRideRequest, but calls the validateRecurringPreScheduledRide endpoint,
 * so one set of details can be validated first and then booked.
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
import via.rider.frontend.response.PricingProposal;

public class ValidateRecurringPreScheduledRideRequest extends ApiRequest<PricingProposal, RecurringSeriesRequest> {

    public ValidateRecurringPreScheduledRideRequest(AccountSession accountSession,
                                                    Long rideId,
                                                    PrescheduledRideDetails details,
                                                    RecurringRide recurringRide,
                                                    Long rideSeriesId,
                                                    ClientContext clientContext,
                                                    ResponseListener<PricingProposal> responseListener,
                                                    ErrorListener errorListener) {
        // Built once and kept, so a resend validates with exactly the same details, recurrence and
        // series id.
        super(new RecurringSeriesRequest(accountSession, rideId, details, recurringRide, rideSeriesId, clientContext),
                responseListener, errorListener);
    }

    @Override
    public void send() {
        // Only this endpoint and the PricingProposal reply type set this class apart from the
        // booking request.
        send(ApiManager.getInstance().getViaAPI().validateRecurringPreScheduledRide(getRequestBody()));

    }
}
