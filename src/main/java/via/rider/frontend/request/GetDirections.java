package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request2.UrlBody;
import via.rider.frontend.response.RoutesStatusMessage;

public class GetDirections extends ApiRequest<RoutesStatusMessage, UrlBody> {
    /**
     * Initialize the object with relevant data.
     *
     * @param url      - The directions request URL.
     * @param listener - A listener to handle the server's response.
     * @param error    - An error listener to handle any API error.
     */
    public GetDirections(String url,
                         ResponseListener<RoutesStatusMessage> listener,
                         ErrorListener error) {
        // The UrlBody only carries the URL. No session or context is attached.
        super(new UrlBody(url), listener, error);
    }

    @Override
    public void send() {
        // The URL is passed as given, so any query it needs must already be in it.
        send(ApiManager.getInstance().getViaAPI().getDirections(getRequestBody().getUrl()));
    }
}
