/*
 * Robolectric tests of the location SDK as the app wires it in. Each test gets a fresh AppRunner,
 * whose local server the SDK talks to, and stops it afterwards. trackOnce starts one SDK request
 * and pumps the main looper until the callback stores a status in a Result. sdkBroadcastWith then
 * searches the broadcasts Robolectric recorded for the SDK's intent to the app's receiver. The
 * first test covers entering a geofence and a repeat visit, and the second covers a failed network
 * call.
 */
package com.taltero.sdk;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.taltero.sdk.model.RadarEvent;
import com.taltero.sdk.model.RadarUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import via.rider.AppRunner;
import via.rider.PlayServices;
import via.rider.receivers.MyRadarReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location SDK as the app starts and uses it: ViaRiderApplication initializes it on start, Radar.trackOnce gets
 * one fix from the fused provider (here the Play services shadows of the tests, which answer with the device's
 * position, PlayServices.here()) and sends it to the SDK's server (the stand-in, preference radar-host); the answer
 * reaches the callback and the app's receiver MyRadarReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    /**
     * Holds the app instance and the local server. It is created per test in setUp and stopped in
     * tearDown, so no server outlives a test.
     */
    private AppRunner runner;
    private Application app;

    @Before
    public void setUp() {
        // The stand-in server with its URL in the SDK's radar-host preference; location permission granted.
        runner = new AppRunner();
        app = runner.app;
    }

    @After
    public void tearDown() {
        // Runs after failed tests too, so a server left running cannot affect the next test.
        runner.stop();
    }

    /**
     * Captures the four callback arguments. AtomicReference makes values written on whichever
     * thread the SDK calls back on visible to the polling test thread.
     */
    private static final class Result {
        final AtomicReference<Radar.RadarStatus> status = new AtomicReference<>();
        final AtomicReference<Location> location = new AtomicReference<>();
        final AtomicReference<RadarEvent[]> events = new AtomicReference<>();
        final AtomicReference<RadarUser> user = new AtomicReference<>();

        RadarCallback callback() {
            return (s, l, e, u) -> {
                location.set(l);
                events.set(e);
                user.set(u);
                // Status is set last and the poll waits on status, so once it is non-null the
                // other three values are already stored.
                status.set(s);
            };
        }
    }

    /** Asks for one fix as the app does and runs the main looper until the callback hears the outcome. */
    private Result trackOnce() throws InterruptedException {
        Result r = new Result();
        Radar.trackOnce(r.callback());
        // Polls for up to 9 seconds. Each pass idles the main looper so that posted work and
        // main-thread callbacks run, and the short sleep gives background work time to progress.
        long end = System.currentTimeMillis() + 9000;
        while (r.status.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A timeout fails here, with a clear message, rather than surfacing as a null status in
        // the caller.
        assertNotNull("the trackOnce callback was not called", r.status.get());
        return r;
    }

    /** The SDK's broadcast to the app's receiver that carries this extra (the answer or an error status). */
    private Intent sdkBroadcastWith(String extra, int status) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // A negative status accepts any status. Otherwise the status extra must match, with -1
            // read when the extra is absent.
            if ("com.taltero.sdk.RECEIVED".equals(i.getAction()) && i.hasExtra(extra)
                    && (status < 0 || i.getIntExtra("status", -1) == status)) {
                // A matching broadcast must be addressed explicitly to MyRadarReceiver; one aimed
                // at a different component fails the test instead of being skipped.
                assertEquals(MyRadarReceiver.class.getName(), i.getComponent().getClassName());
                return i;
            }
        }
        return null;
    }

    @Test
    public void appStartInitializesTheSdkAndTrackOnceGetsTheServersAnswer() throws Exception {
        // ViaRiderApplication.onCreate ran: the SDK keeps the app's publishable key and is not tracking.
        assertEquals(app.getString(app.getResources().getIdentifier("radar_pk", "string", app.getPackageName())),
                RadarStorage.getPublishableKey(app));
        // Initialization alone must not start continuous tracking.
        assertFalse(Radar.isTracking());

        Result inside = trackOnce();
        assertEquals(Radar.RadarStatus.SUCCESS, inside.status.get());
        // The fix the callback reports is the shadowed device position, compared to within 1e-9
        // degrees.
        assertEquals(PlayServices.LAT, inside.location.get().getLatitude(), 1e-9);
        // On the first visit there must be exactly one event, entering the geofence around that
        // position.
        assertEquals(1, inside.events.get().length);
        assertEquals(RadarEvent.RadarEventType.USER_ENTERED_GEOFENCE, inside.events.get()[0].getType());
        assertNotNull(inside.events.get()[0].getGeofence());
        assertNotNull(inside.user.get());
        // The user the server answered is kept and sent with the next fix.
        assertEquals(inside.user.get().getInstallId(), RadarStorage.getInstallId(app));

        // The answer is broadcast to the app's receiver with the fix.
        Intent broadcast = sdkBroadcastWith("response", -1);
        assertNotNull(broadcast);
        assertTrue(broadcast.getStringExtra("response").contains("user.entered_geofence"));
        assertEquals(PlayServices.LNG, ((Location) broadcast.getParcelableExtra("location")).getLongitude(), 1e-9);

        // The server knows the device again by the id it keeps: still inside, so nothing new is entered.
        Result again = trackOnce();
        // On the second call the answer carries the same install id and no events, because the
        // user never left the geofence.
        assertEquals(Radar.RadarStatus.SUCCESS, again.status.get());
        assertEquals(0, again.events.get().length);
        assertEquals(inside.user.get().getInstallId(), again.user.get().getInstallId());
    }

    @Test
    public void unreachableServerGivesErrorNetworkToTheCallbackAndTheReceiver() throws Exception {
        // Stopping the server before the request makes the SDK's HTTP call fail.
        runner.server.stop();
        Result r = trackOnce();
        assertEquals(Radar.RadarStatus.ERROR_NETWORK, r.status.get());
        // On failure the callback gets no events and no user. The location is not checked.
        assertNull(r.events.get());
        assertNull(r.user.get());
        // The error also reaches the receiver, which is found by a status extra holding the
        // ordinal of ERROR_NETWORK.
        assertNotNull("no ERROR_NETWORK broadcast", sdkBroadcastWith("status", Radar.RadarStatus.ERROR_NETWORK.ordinal()));
    }
}
