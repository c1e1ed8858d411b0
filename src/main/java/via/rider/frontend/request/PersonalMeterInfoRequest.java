/*
 * Fetches a rider's personal meter information for a ride and delivers a
 * PersonalMeterInfoResponse. A RiderRequest body carries ride id, session, client context and
 * rider id. send() hands the getPersonalMeterInfo call for that body to ApiRequest.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.RiderRequest;
import via.rider.frontend.response.PersonalMeterInfoResponse;

public class PersonalMeterInfoRequest extends ApiRequest<PersonalMeterInfoResponse, RiderRequest> {

    public PersonalMeterInfoRequest(Long rideId,
                                    AccountSession accountSession,
                                    Long riderId,
                                    ClientContext clientContext,
                                    ResponseListener<PersonalMeterInfoResponse> responseListener,
                                    ErrorListener errorListener) {
        // RiderRequest takes rideId first and riderId last, unlike this constructor's order; both
        // are Long, so a mix-up still compiles.
        super(new RiderRequest(rideId, accountSession, clientContext, riderId), responseListener, errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getPersonalMeterInfo(getRequestBody()));
    }
}
