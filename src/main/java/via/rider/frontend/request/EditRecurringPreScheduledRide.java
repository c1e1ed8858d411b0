/*
 * Edits a prescheduled ride that may belong to a recurring series. The constructor builds a body
 * from session, city, the edited ride, the modifySeries flag and client details, and send() posts
 * it through the shared API object, expecting series info back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.recurring.PrescheduledRide;
import via.rider.frontend.request2.EditRecurringRideRequest;
import via.rider.frontend.response.PrescheduledRecurringSeriesInfo;

public class EditRecurringPreScheduledRide extends ApiRequest<PrescheduledRecurringSeriesInfo, EditRecurringRideRequest> {

    public EditRecurringPreScheduledRide(AccountSession whosAsking, Long cityId, PrescheduledRide ride,
                                           Boolean modifySeries, ClientContext clientDetails,
                                           ResponseListener<PrescheduledRecurringSeriesInfo> responseListener,
                                           ErrorListener errorListener) {
        // modifySeries is a nullable Boolean passed as is; this constructor picks no default for
        // null.
        super(new EditRecurringRideRequest(whosAsking, cityId, ride, modifySeries, clientDetails), responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().editRecurringPreScheduledRide(getRequestBody()));
    }
}
