/*
 * Shared base for service-area lookups: the subclass builds the ManualSelectionRequest and any
 * retry policy. This class only sends the getServiceArea call and is abstract, so it is never
 * created directly.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.ManualSelectionRequest;
import via.rider.frontend.response.ServicePolygonsResponse;

public abstract class ServiceAreaRequest extends ApiRequest<ServicePolygonsResponse, ManualSelectionRequest> {

    public ServiceAreaRequest(ManualSelectionRequest request,
                              ResponseListener<ServicePolygonsResponse> responseListener,
                              ErrorListener errorListener) {
        super(request, responseListener, errorListener);
    }

    @Override
    public void send() {
        // Every attempt, retries included, builds a new getServiceArea call from the same body.
        send(ApiManager.getInstance().getViaAPI().getServiceArea(getRequestBody()));
    }
}
