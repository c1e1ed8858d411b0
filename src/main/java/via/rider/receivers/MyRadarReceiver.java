/*
 * Handles RadarReceiver callbacks. Incoming events are only written to the debug log. Every
 * location update stops Radar tracking if it is running and logs an analytics event recording
 * whether it was.
 */
package via.rider.receivers;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.mparticle.MParticle;
import com.taltero.sdk.RadarReceiver;
import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import java.util.HashMap;

import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

/**
 * Overrides the callbacks of RadarReceiver.
 */
public class MyRadarReceiver extends RadarReceiver {
    private static final ViaLogger logger = ViaLogger.forClass(MyRadarReceiver.class);

    @Override
    public void onEventsReceived(Context context, RadarEvent[] events, RadarUser user) {

        // Null or empty events are ignored. Each event's geofence is null-checked before its
        // description is read.
        if (events != null && 0 < events.length) {
            for (int i = 0; i < events.length; i++) {
                // Writes one debug line per event with its type, plus the geofence description
                // when the event has a geofence.
                logger.debug("Radar, events: Type = " +
                        events[i].getType() +
                        ((events[i].getGeofence() != null) ? ("; Geofence = " + events[i].getGeofence().getDescription()) : ""));
            }
        }

    }

    @Override
    public void onLocationUpdated(@NonNull Context context, @NonNull Location location, @NonNull RadarUser user) {
        // The superclass handling runs first, before tracking is stopped.
        super.onLocationUpdated(context, location, user);
        HashMap<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("class", MyRadarReceiver.class.getName());
        // Radar, Stop tracking
        if (com.taltero.sdk.Radar.isTracking()) {
            logger.debug("Radar, Stop tracking");
            // was_tracking is sent as the text "True" or "False" because the attribute map holds
            // only strings.
            eventAttributes.put("was_tracking", "True");
            com.taltero.sdk.Radar.stopTracking();
        } else {
            logger.debug("Radar, not tracking. no need to Stop tracking");
            eventAttributes.put("was_tracking", "False");
        }
        // This is logged on every location update, whether or not tracking had to be stopped, so
        // each update that arrives while not tracking produces a "False" event.
        AnalyticsEvents.logEvent("radar_stop_bg_tracking", MParticle.EventType.Other, eventAttributes);
    }

    @Override
    public void onError(Context context, com.taltero.sdk.Radar.RadarStatus errorStatus) {

    }
}
