package via.rider.receivers;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.mparticle.MParticle;
import com.taltero.sdk.a.b_2;
import com.taltero.sdk.a.e;
import com.taltero.sdk.d;

import java.util.HashMap;

import via.rider.util.AnalyticsEvents;
import via.rider.util.ViaLogger;

/**
 * Overrides the callbacks of d. The a overloads differ only by parameter types.
 */
public class MyRadarReceiver extends d {
    private static final ViaLogger logger = ViaLogger.forClass(MyRadarReceiver.class);

    @Override
    public void a(Context context, b_2[] events, e user) {

        // Null or empty events are ignored. Each event's b() is null-checked before its a() is
        // read.
        if (events != null && 0 < events.length) {
            for (int i = 0; i < events.length; i++) {
                logger.debug2("Radar, events: Type = " +
                        events[i].a() +
                        ((events[i].b() != null) ? ("; Geofence = " + events[i].b().a()) : ""));
            }
        }

    }

    @Override
    public void a(@NonNull Context context, @NonNull Location location, @NonNull e user) {
        super.a(context, location, user);
        HashMap<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("class", MyRadarReceiver.class.getName());
        // Radar, Stop tracking
        if (com.taltero.sdk.b_2.d()) {
            logger.debug2("Radar, Stop tracking");
            // was_tracking records which branch ran, so the event below is logged in both cases.
            eventAttributes.put("was_tracking", "True");
            com.taltero.sdk.b_2.c();
        } else {
            logger.debug2("Radar, not tracking. no need to Stop tracking");
            eventAttributes.put("was_tracking", "False");
        }
        AnalyticsEvents.logEvent4("radar_stop_bg_tracking", MParticle.EventType.Other, eventAttributes);
    }

    /**
     * Empty body: the error status is neither logged nor reported.
     */
    @Override
    public void a(Context context, com.taltero.sdk.b_2.c errorStatus) {

    }
}
