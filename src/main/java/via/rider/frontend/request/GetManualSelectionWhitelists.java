/*
 * Fetches location whitelists as a LocationsServiceStatusMessage: the constructor packs session,
 * context, the last known polygons hash code, the preferred stop types and the user ID into a
 * PolygonWhitelistBody, and send() posts it through getManualSelectionWhitelists.
 */
package via.rider.frontend.request;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.request2.PolygonWhitelistBody;
import via.rider.frontend.response.LocationsServiceStatusMessage;

public class GetManualSelectionWhitelists extends ApiRequest<LocationsServiceStatusMessage, PolygonWhitelistBody> {
    public GetManualSelectionWhitelists(AccountSession session,
                                        int mostRecentPolygonsHashcode,
                                        Long userId,
                                        ClientContext context,
                                        StopType preferredStopTypes,
                                        ResponseListener<LocationsServiceStatusMessage> listener,
                                        ErrorListener errorListener) {
        // The body's order is session, context, hash code, stop types, user ID, unlike the
        // constructor's parameters, so keep this mapping when editing; the int hash code cannot be
        // null, unlike the boxed user ID.
        super(new PolygonWhitelistBody(session,
                        context,
                        mostRecentPolygonsHashcode,
                        preferredStopTypes,
                        userId),
                listener,
                errorListener);
    }

    @Override
    public void send() {
        send(ApiManager.getInstance().getViaAPI().getManualSelectionWhitelists(getRequestBody()));
    }
}
