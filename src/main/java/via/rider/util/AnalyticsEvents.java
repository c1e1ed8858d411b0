/*
 * Sends named events to mParticle and mirrors each one to the app log at info level. Every public
 * path ends in one of two builders: logEvent(message, type, info) copies the given attributes, and
 * logEvent(message, type) starts with none. Both stamp Client_ts and session_id on the event. The
 * error and logout helpers build attribute maps first, and rideStatusToString supplies status
 * labels.
 */
package via.rider.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mparticle.MPEvent;
import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

import via.rider.frontend.dto.RideStatus;

public class AnalyticsEvents {
    private static final ViaLogger log = ViaLogger.forClass(AnalyticsEvents.class);


    /**
     * Only non-empty fields become attributes: errorDomain "" with errorCode "500" and a null
     * errorMessage yields just {ErrorCode=500}, logged as type Other.
     */
    public static void logErrorEvent(String message, String errorDomain, String errorCode, String errorMessage) {
        Map<String, String> info = new HashMap<>();
        if (!TextUtils.isEmpty(errorDomain)) {
            info.put("ErrorDomain", errorDomain);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            info.put("ErrorDescription", errorMessage);
        }
        if (!TextUtils.isEmpty(errorCode)) {
            info.put("ErrorCode",errorCode);
        }
        logEvent(message, MParticle.EventType.Other, info);
    }

    /**
     * Same as the four-argument version, plus place_id when placeID is non-empty.
     */
    public static void logErrorEvent(String message, String errorDomain, String errorCode, String errorMessage, String placeID) {
        Map<String, String> info = new HashMap<>();
        if (!TextUtils.isEmpty(errorDomain)) {
            info.put("ErrorDomain", errorDomain);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            info.put("ErrorDescription", errorMessage);
        }
        if (!TextUtils.isEmpty(errorCode)) {
            info.put("ErrorCode",errorCode);
        }
        if (!TextUtils.isEmpty(placeID)) {
            info.put("place_id", placeID);
        }
        logEvent(message, MParticle.EventType.Other, info);
}

    public static void logEvent(String message, MParticle.EventType eventType, Map<String, String> info) {
        // Copying keeps the caller's map free of the two stamps added below; a null info fails in
        // the HashMap constructor with a NullPointerException.
        Map<String, String> attributes = new HashMap<>(info);
        // This is put after the copy, so it overwrites any Client_ts key the caller supplied; the
        // value is epoch milliseconds as a decimal string.
        attributes.put("Client_ts", String.valueOf(System.currentTimeMillis()));
        // Read from mParticle's current session on every call, so each event carries the session
        // that is active when it is logged.
        attributes.put("session_id", MParticle.getInstance().getAppStateManager().getSession().mSessionID);
        MPEvent mpEvent = new MPEvent.Builder(message, eventType)
                .info(attributes).build();
        MParticle.getInstance().logEvent(mpEvent);
        log.info(message +(attributes != null ?": "+attributes.toString() : ""));
    }

    /**
     * A logout for a reason, e.g. logEvent("auth_error", "/account/rider/get"), as in logLogout.
     */
    public static void logEvent(@NonNull String reason, @Nullable String apiCall) {
        // A call with two strings resolves to this overload rather than the three-string attribute
        // one, so it always logs logout_success.
        logLogout(reason, apiCall);
    }

    public static void logLogout(@NonNull String reason, @Nullable String apiCall) {
         Map<String, String> attributes = new HashMap<>();

        attributes.put("logout_reason", reason);

        // reason must be non-null because equals is called on it; apiCall is recorded only for
        // auth_error and is dropped for any other reason.
        if (reason.equals("auth_error")) {
            attributes.put("api_call", apiCall);
        }

        logEvent("logout_success", MParticle.EventType.Other, attributes);
    }


    public static void logEvent(String message, String attributeKey, String attributeValue, MParticle.EventType eventType) {
        Map<String, String> info = new HashMap<>();
        // Builds a one-entry map; HashMap accepts a null key or value.
        info.put(attributeKey, attributeValue);

        logEvent(message, eventType, info);
    }

    public static void logEvent(String message, String attributeKey, String attributeValue) {
        logEvent(message, attributeKey, attributeValue, MParticle.EventType.Other);
    }

    public static void logEvent(String message) {
        logEvent(message, MParticle.EventType.Other);
    }

    public static void logEvent(String message, MParticle.EventType eventType) {
        final MPEvent mpEvent = new MPEvent.Builder(message, eventType).build();
        // Adds the same Client_ts and session_id attributes as logEvent, for events without
        // custom attributes.
        mpEvent.setInfo(new HashMap<String, String>(){{
            put("Client_ts", String.valueOf(System.currentTimeMillis()));
            put("session_id", MParticle.getInstance().getAppStateManager().getSession().mSessionID);
        }});
        MParticle.getInstance().logEvent(mpEvent);
        log.info(message);
    }

    /**
     * Statuses not listed fall to the default branch and give "none", while a null status gives
     * the separate uppercase "NULL", so the two cases stay distinct.
     */
    public static String rideStatusToString(@Nullable RideStatus rideStatus) {
        if (rideStatus != null) {
            switch (rideStatus) {
                case ACCEPTED:
                    return "accepted";

                case BOARDED:
                    return "boarded";

                case CANCELLED:
                    return "cancelled";

                case FINISHED:
                    return "finished";

                case NO_AVAILABLE_DRIVER:
                    return "noAvailableDriver";

                case NO_SHOW:
                    return "noShow";

                case REASSIGN:
                    return "reassigned";

                case SEARCHING_FOR_DRIVER:
                    return "searchingForDriver";

                default:
                    return "none";
            }
        }

        return "NULL";
    }

}
