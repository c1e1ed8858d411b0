/*
 * Sends heartbeat requests that report the rider's location, device info and battery level and get
 * back the current ride state. A static flag marks a request as in flight; while it is set,
 * ordinary heartbeats are skipped and only important ones go out, and the flag is forced off once
 * the last send is older than the heartbeat timeout. Replies and errors come back through the two
 * inner listeners, which clear the flag, keep the latest ride status and pass the result on to the
 * listeners given with the most recent send.
 */
package via.rider.share;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import via.rider.frontend.RetryPolicy;
import via.rider.frontend.RiderApiConstants;
import via.rider.frontend.account.AccountSession;
import via.rider.frontend.dto.RideStatus;
import via.rider.frontend.error.APIError;
import via.rider.listeners.api.ErrorListener;
import via.rider.listeners.api.ResponseListener;
import via.rider.frontend.request.HeartBeat;
import via.rider.frontend.response.RideStateMessage;
import via.rider.model.GetAccountFailure;
import via.rider.util.DeviceBatteryState;
import via.rider.util.DeviceInfo;
import via.rider.util.GeoUtils;
import via.rider.util.ViaLogger;

public class HeartBeatManager {
    private static final ViaLogger logger = ViaLogger.forClass(HeartBeatManager.class);

    /**
     * Starts true, but lastHeartBeatTime starts at 0, so the timeout check in sendHeartBeat clears
     * the flag and the very first ordinary heartbeat still goes out.
     */
    private static volatile boolean sendingHeartBeat = true;
    private static volatile long lastHeartBeatTime;
    private RideStatus rideStatus;

    private static HeartBeatManager instance;
    private Integer lastHeartBeatId = null;
    /**
     * Overwritten by each send that passes the gate, so a reply to an earlier request is handed to
     * the listeners of the latest one.
     */
    private ResponseListener<RideStateMessage> responseListener;
    private ErrorListener errorListener;

    public static HeartBeatManager getInstance() {
        if (instance == null) {
            instance = new HeartBeatManager();
        }
        return instance;
    }

    public void sendHeartBeat(Context context,
                              AccountSession accountSession,
                              boolean isImportantHeartBeat,
                              Long lastMessageId,
                              Location location,
                              Long timeout,
                              boolean autoRecovery,
                              GetAccountFailure failureEvent,
                              ResponseListener<RideStateMessage> responseListener,
                              ErrorListener errorListener) {
        // Uses the standard heartbeat timeout for the request itself and no retry policy.
        sendHeartBeat(context, accountSession, isImportantHeartBeat, lastMessageId, location, timeout, autoRecovery, failureEvent, RiderApiConstants.HEART_BEAT_TIMEOUT_IN_MILLIS, null, responseListener, errorListener);
    }


    public void sendHeartBeat(final Context context, AccountSession accountSession,
                              final boolean isImportantHeartBeat,
                              final Long lastMessageId,
                              final Location location,
                              final Long timeout,
                              final boolean autoRecovery,
                              GetAccountFailure failureEvent,
                              long timeoutInMillis,
                              RetryPolicy retryPolicy,
                              ResponseListener<RideStateMessage> responseListener,
                              ErrorListener errorListener) {

        // If the flag stays set because a request never answered, the first call after the timeout
        // clears it and lets any heartbeat through.
        if (System.currentTimeMillis() - lastHeartBeatTime > RiderApiConstants.HEART_BEAT_TIMEOUT_IN_MILLIS) {
            sendingHeartBeat = false;
        }

        // while a heartbeat is pending, only important ones are sent
        if (!isImportantHeartBeat && sendingHeartBeat) {
            return;
        }

        // Set before sending so that calls arriving while this request is in flight are filtered
        // by the check above.
        sendingHeartBeat = true;
        lastHeartBeatTime = System.currentTimeMillis();

        this.responseListener = responseListener;
        this.errorListener = errorListener;

        logger.debug("sendHeartBeatRequest isImportant=" + isImportantHeartBeat);
        new HeartBeat(accountSession, isImportantHeartBeat, lastMessageId, GeoUtils.buildLocationList(location), new DeviceInfo(context).getInfo(), timeout,
                DeviceBatteryState.getBatteryLevel(), autoRecovery, timeoutInMillis, new HeartBeatResponseListener(), new HeartBeatErrorListener())
                .setFailureInvestigation(failureEvent).setRetryPolicy(retryPolicy).send();
    }

    @Nullable
    public RideStatus getRideStatus() {
        return rideStatus;
    }


    public class HeartBeatErrorListener implements ErrorListener {
        @Override
        public void onErrorResponse(APIError error) {
            logger.info("OnHeartBeatError.onErrorResponse");
            // Clearing the flag lets the next ordinary heartbeat go out at once; unlike a reply,
            // an error is passed on however late it arrives.
            sendingHeartBeat = false;
            errorListener.onErrorResponse(error);
        }
    }


    /**
     * Implements the raw listener type, so onResponse receives Object and casts it to
     * RideStateMessage.
     */
    public class HeartBeatResponseListener implements ResponseListener {

        public void handleResponse(RideStateMessage response) {
            logger.info("OnHeartBeatResponse.onResponse");
            sendingHeartBeat = false;
            // Measured from the latest send, so a reply that arrives after the timeout is only
            // logged: the ride status keeps its old value and the caller's listener is not called.
            if ((System.currentTimeMillis() - lastHeartBeatTime) < RiderApiConstants.HEART_BEAT_TIMEOUT_IN_MILLIS) {
                if (response.getCurrentRideDetails() != null && response.getCurrentRideDetails().getRideStatus() != null) {
                    rideStatus = response.getCurrentRideDetails().getRideStatus();
                } else {
                    rideStatus = null;
                }
                responseListener.onResponse(response);
            } else {
                logger.warn("Heart Beat Time out. arrived after " +
                        (System.currentTimeMillis() - lastHeartBeatTime) + "millis, when heartbeat timeout is defined to " + RiderApiConstants.HEART_BEAT_TIMEOUT_IN_MILLIS + " millis");
            }
        }

        @Override
        public void onResponse(Object response) {
            handleResponse((RideStateMessage) response);
        }
    }

}
