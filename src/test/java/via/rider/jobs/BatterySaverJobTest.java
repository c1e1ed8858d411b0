/*
 * Drives the app end to end under Robolectric to check the battery-saver question shown on the map
 * of an accepted ride. acceptedRide sets the shadowed battery level, charging state and power-save
 * mode, writes the two configuration variables, books a ride on the server and moves it to
 * DRIVER_ASSIGNED, then launches the app until the map shows the assigned car. prompt finds the
 * showing dialog whose text holds a given message, and heartbeatInterval reads the map's private
 * polling interval by reflection. Each test builds its own AppRunner, and tearDown stops it and
 * resets the process-wide RideState flags so that one test's answer cannot reach the next.
 */
package via.rider.jobs;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.activities.HomeActivity;
import via.rider.activities.MapActivity;
import via.rider.repository.ABTestingRepository;
import via.rider.share.RideState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static via.rider.jobs.RideScreens.screen;
import static via.rider.jobs.RideScreens.tap;

/**
 * Job 29: the battery-saver prompt on the map. With the configuration (the Leanplum variables
 * enable_battery_efficient_mode and battery_efficient_mode_threshold, as the app stores them) turning the mode on,
 * the map of an accepted ride asks the rider to save battery when the battery is at or below the threshold and not
 * charging, or when power saving is on. "Yes, turn on" puts the ride's heartbeat on the slower battery-efficient
 * pace; "No, thanks" keeps the usual pace; either way the prompt is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class BatterySaverJobTest {

    /**
     * Shared by the configuration and the boundary tests: a level of 15 is at or below 20 and is
     * asked, while 21 is not.
     */
    private static final int THRESHOLD = 20;

    /**
     * Created inside acceptedRide, so it stays null when a test fails before that point; tearDown
     * checks for that.
     */
    private AppRunner runner;

    @After
    public void tearDown() {
        if (runner != null) {
            runner.stop();
        }
        // The battery-saver flags live in a process-wide singleton: leave them as a new process has them.
        RideState.getInstance().setRideEnded(false);
        // The tests read both flags (getRideStarted after an answer, getRideEnded when no prompt
        // showed), so both are put back to false.
        RideState.getInstance().setRideStarted(false);
    }

    /**
     * The device's battery at this level (charging or not, power saving on or off), the configuration turning the
     * battery-efficient mode on with a threshold of 20%, a logged-in rider whose ride was booked through the server's
     * API and given a driver by the server; the app started from its launcher shows the map of the accepted ride.
     */
    private MapActivity acceptedRide(int level, boolean charging, boolean powerSave) throws Exception {
        // A duration scale of 0 makes animations end at once, so dialogs and map transitions
        // finish within the runUntil and settle waits.
        ValueAnimator.setDurationScale(0f);
        runner = new AppRunner();
        JsonNode who = runner.loginByApi("saver@example.com");
        BatteryManager battery = (BatteryManager) runner.app.getSystemService(Context.BATTERY_SERVICE);
        // The capacity property is read as a percentage, so level is compared directly with
        // THRESHOLD.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        shadowOf(battery).setIsCharging(charging);
        // The battery and power state is set before the app starts, so the map sees it when it
        // first decides whether to ask.
        shadowOf((PowerManager) runner.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(powerSave);
        // Leanplum's start (on the main thread) stores the variables' defaults; the configuration's values follow.
        shadowOf(Looper.getMainLooper()).idle();
        // Writing the variables before the idle above would let the defaults stored at start
        // replace them.
        ABTestingRepository config = new ABTestingRepository(runner.app);
        config.setABBooleanVariable("enable_battery_efficient_mode", true);
        config.setABIntegerVariable("battery_efficient_mode_threshold", THRESHOLD);

        RideScreens.bookByApi(runner, who);
        // The map shows an accepted ride only once the server has assigned a driver; advanceRide
        // returns the state it moved to.
        assertEquals("DRIVER_ASSIGNED", runner.server.advanceRide());

        runner.launch(HomeActivity.class, null);
        // Waits up to 45 seconds of looper time for the map showing the car's plate; on failure
        // the message describes whatever screen is current.
        assertTrue(AppRunner.describe(runner.current()), runner.runUntil(() -> runner.current() instanceof MapActivity
                && screen(runner.current()).contains("SHB 3307 D"), 45000));
        // The prompt is shown after the map appears, so a further second of looper time lets it
        // come up before prompt looks for it.
        runner.settle(1000);
        return (MapActivity) runner.current();
    }

    /** The prompt showing now for this reason's message, or null. */
    private static Dialog prompt(MapActivity map, int messageId) {
        // The message takes a format argument, filled here with the app's name so that the text
        // matches what the dialog shows.
        String message = map.getString(messageId, map.getString(R.string.app_name));
        // The shadow keeps every dialog ever shown, so isShowing is needed to skip ones already
        // dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppRunner.texts(d.getWindow().getDecorView()).contains(message)) {
                return d;
            }
        }
        return null;
    }

    private static int heartbeatInterval(MapActivity map) throws Exception {
        // heartbeatIntervalMs is private, so it is read by reflection; a renamed field makes this
        // throw NoSuchFieldException.
        Field f = MapActivity.class.getDeclaredField("heartbeatIntervalMs");
        f.setAccessible(true);
        return f.getInt(map);
    }

    @Test
    public void lowBatteryOnTheRideMapAsksToSaveBatteryAndYesSlowsTheHeartbeat() throws Exception {
        MapActivity map = acceptedRide(15, false, false);
        Dialog asked = prompt(map, R.string.battery_efficient_mode_dialog_message_low_battery);
        assertNotNull("no battery prompt; showing:\n" + screen(map), asked);
        assertTrue(AppRunner.texts(asked.getWindow().getDecorView()).contains(map.getString(R.string.yes_turn_on)));
        // Before any answer the heartbeat runs at 10000 ms.
        assertEquals(10000, heartbeatInterval(map)); // the usual pace while waiting for the driver

        tap(asked.findViewById(R.id.btnPositive));
        assertFalse(asked.isShowing());
        // Yes is recorded in the process-wide RideState, which is why tearDown resets it.
        assertTrue(RideState.getInstance().getRideStarted());
        // From the next heartbeat on, the driver still far away, the ride is polled at the battery-efficient pace.
        assertTrue(runner.runUntil(() -> {
            try {
                // The interval only changes at the next heartbeat, so it is polled; the target is
                // the timeout of the WFR_VAN_FAR stage.
                return heartbeatInterval(map) == RideState.RideStage.WFR_VAN_FAR.getTimeoutMillis();
            } catch (Exception e) {
                // The lambda cannot throw the checked reflection exceptions, so they are rethrown
                // unchecked and fail the test.
                throw new IllegalStateException(e);
            }
        }, 30000));
    }

    @Test
    public void noThanksKeepsTheUsualPaceAndTheQuestionIsNotAskedAgain() throws Exception {
        MapActivity map = acceptedRide(15, false, false);
        Dialog asked = prompt(map, R.string.battery_efficient_mode_dialog_message_low_battery);
        assertNotNull("no battery prompt; showing:\n" + screen(map), asked);

        tap(asked.findViewById(R.id.btnNegative));
        assertFalse(asked.isShowing());
        // No leaves the RideState flag unset.
        assertFalse(RideState.getInstance().getRideStarted());
        // The driver arrives: the ride's state changes again, the rider is not asked again, the pace stays.
        assertEquals("ARRIVING", runner.server.advanceRide());
        runner.settle(3000);
        assertNull(prompt(map, R.string.battery_efficient_mode_dialog_message_low_battery));
        assertEquals(10000, heartbeatInterval(map));
    }

    @Test
    public void aBatteryAboveTheThresholdIsNotAsked() throws Exception {
        // One above the threshold: asking happens only at or below it.
        MapActivity map = acceptedRide(THRESHOLD + 1, false, false);
        assertNull(prompt(map, R.string.battery_efficient_mode_dialog_message_low_battery));
        assertFalse(RideState.getInstance().getRideEnded());
    }

    @Test
    public void aChargingBatteryBelowTheThresholdIsNotAsked() throws Exception {
        // Level 5 is below the threshold, but charging alone keeps the question away.
        MapActivity map = acceptedRide(5, true, false);
        assertNull(prompt(map, R.string.battery_efficient_mode_dialog_message_low_battery));
        assertFalse(RideState.getInstance().getRideEnded());
    }

    @Test
    public void powerSavingOnAsksWithItsOwnMessageWhateverTheLevel() throws Exception {
        // Level 90 while charging would never be asked on battery grounds, so only power saving
        // can bring up the prompt, and it must use its own message rather than the low-battery
        // one.
        MapActivity map = acceptedRide(90, true, true);
        assertNotNull("no power-saving prompt; showing:\n" + screen(map),
                prompt(map, R.string.battery_efficient_mode_dialog_message_power_save_mode));
        assertNull(prompt(map, R.string.battery_efficient_mode_dialog_message_low_battery));
    }
}
