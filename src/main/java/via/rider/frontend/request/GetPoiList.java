/*
 * Requests points of interest with a PoiTypesBody that the caller builds in full; unlike the other
 * requests here the constructor adds nothing and passes the body straight to ApiRequest, and
 * send() posts it through getPoiList.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.PoiTypesBody;
import via.rider.frontend.response.PointsOfInterestMessage;

public class GetPoiList extends ApiRequest<PointsOfInterestMessage, PoiTypesBody> {
    public GetPoiList(PoiTypesBody body,
                      ResponseListener<PointsOfInterestMessage> listener,
                      ErrorListener errorListener) {
        super(body,
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getPoiList(getRequestBody()));
    }
}
