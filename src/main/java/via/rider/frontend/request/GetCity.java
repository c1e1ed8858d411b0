/*
 * Resolves the city for a geographic point by posting a LocationRequest2 built from the point,
 * user ID, client context and session through the getCity call, with a CityResponse expected back.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.GeoPoint;
import via.rider.frontend.request2.LocationRequest2;
import via.rider.frontend.response.CityResponse;

public class GetCity extends ApiRequest<CityResponse, LocationRequest2> {
    public GetCity(GeoPoint point,
                   Long userId,
                   ClientContext context,
                   AccountSession session,
                   ResponseListener<CityResponse> listener,
                   ErrorListener errorListener) {
        // LocationRequest2 takes the point first and the session last, matching this constructor
        // rather than the session-first order of most bodies here.
        super(new LocationRequest2(point,
                        userId,
                        context,
                        session),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getCity(getRequestBody()));
    }
}
