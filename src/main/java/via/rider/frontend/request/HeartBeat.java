/*
 * Sends location updates and receives a RideStateMessage: the constructor packs session, user ID,
 * location fixes, context, session ID, the missed message count and the background flag into a
 * LocationUpdateBody, and keeps the importance flag and timeout for send(), which routes the same
 * body to one of two API calls.
 */
package via.rider.frontend.request;

import java.util.List;

import via.rider.frontend.ApiManager;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.client.ClientContext;
import via.rider.frontend.common.listeners.LocationFix;
import via.rider.frontend.request2.LocationUpdateBody;
import via.rider.frontend.response.RideStateMessage;

public class HeartBeat extends ApiRequest<RideStateMessage, LocationUpdateBody> {

    /**
     * Chosen once at construction: true sends through heartBeat, false through
     * heartBeatNonImportant.
     */
    private boolean mIsImportant;
    /**
     * Passed as the first argument to whichever heartbeat call send() makes; the same value is
     * used for both routes.
     */
    private long mTimeout;

    public HeartBeat(AccountSession session,
                     boolean isImportant,
                     Long userId,
                     List<LocationFix> locations,
                     ClientContext context,
                     Long sessionId,
                     Integer missedMessagesCount,
                     boolean isBackground,
                     long timeout,
                     ResponseListener<RideStateMessage> listener,
                     ErrorListener errorListener) {
        super(new LocationUpdateBody(session,
                        userId,
                        locations,
                        context,
                        sessionId,
                        missedMessagesCount,
                        isBackground),
                listener,
                errorListener);
        mIsImportant = isImportant;
        mTimeout = timeout;
    }

    @Override
    public void send() {
        if (mIsImportant)
            send(ApiManager.getInstance().getViaAPI().heartBeat(mTimeout, getRequestBody()));
        else
            send(ApiManager.getInstance().getViaAPI().heartBeatNonImportant(mTimeout, getRequestBody()));
    }
}
