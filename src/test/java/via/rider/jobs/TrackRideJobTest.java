/*
 * Follows a ride booked through the server's API while the app runs under Robolectric; the server
 * holds the ride still until a test calls advanceRide. withRideBooked logs in, launches the app,
 * waits for a laid-out map, books and waits for the searching screen. driverAssigned moves the
 * ride to DRIVER_ASSIGNED and waits for the map showing the vehicle, and rideFinished advances to
 * DONE and returns the rating dialog. history and feedbackAwaited post to the server's ops
 * endpoints with the rider's identity to read what the server recorded. runner and who are set by
 * withRideBooked, which must be called before any other helper; tearDown stops the runner and
 * restores the animation speed.
 */
package via.rider.jobs;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.activities.HomeActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.SearchingForDriverActivity;
import via.rider.activities.StreetViewActivity;
import via.rider.components.tipping.TippingOptionView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static via.rider.jobs.RideScreens.answer;
import static via.rider.jobs.RideScreens.choose;
import static via.rider.jobs.RideScreens.dialog;
import static via.rider.jobs.RideScreens.dialogText;
import static via.rider.jobs.RideScreens.map;
import static via.rider.jobs.RideScreens.screen;
import static via.rider.jobs.RideScreens.tap;

/**
 * Jobs 17-20 around a booked ride: waiting for the driver and following the ride as the server moves it on, calling
 * the driver, cancelling (with the fee shown first) and rating the finished ride with a tip.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRideJobTest {

    /**
     * One mapper for all tests; here it only builds request bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private AppRunner runner;
    /**
     * The identity JSON that loginByApi returns; each ops request sends it as whos_asking.
     */
    private JsonNode who;

    @After
    public void tearDown() {
        // runner is still null if a test failed before withRideBooked created it.
        if (runner != null) {
            runner.stop();
        }
        // The duration scale is static and global, so it is put back to 1 here or the 0 set in
        // withRideBooked would carry into later tests.
        ValueAnimator.setDurationScale(1f);
    }

    /**
     * The logged-in rider starts the app from its launcher; with the map shown, a ride (Toa Payoh to Bishan) is booked
     * for them through the server's API and the app finds it searching for a driver. Animations are off, as a device
     * can have them.
     */
    private SearchingForDriverActivity withRideBooked() throws Exception {
        // A scale of 0 makes animations end at once, so views reach their final state without the
        // test waiting for them.
        ValueAnimator.setDurationScale(0f);
        runner = new AppRunner();
        // The ride moves on only when the test moves it (advanceRide), not with the time a slow machine takes.
        runner.server.holdRides(true);
        who = runner.loginByApi("traveller@example.com");
        // The rider opens the app; once the map is on screen, the ride (booked for them) comes with the next heartbeat.
        runner.launch(HomeActivity.class, null);
        // A nonzero width of the map layout shows the map has been laid out and not just started,
        // which the booking below waits for.
        assertTrue(runner.runUntil(() -> runner.current() instanceof MapActivity
                && runner.current().findViewById(R.id.rlMapLayout).getWidth() > 0, 30000));
        // The booking is made only after the map is on screen.
        RideScreens.bookByApi(runner, who);
        // Up to 40 s for the heartbeat to bring the ride; the screen's text is the failure
        // message.
        assertTrue(screen(runner.current()), runner.runUntil(() -> runner.current() instanceof SearchingForDriverActivity, 40000));
        return (SearchingForDriverActivity) runner.current();
    }

    /** The server assigns a driver; the app leaves the search for the map of the accepted ride. */
    private MapActivity driverAssigned() {
        // advanceRide moves the ride one state on and returns the new state.
        assertEquals("DRIVER_ASSIGNED", runner.server.advanceRide());
        // The vehicle's plate on screen marks the map of the accepted ride.
        assertTrue(runner.runUntil(() -> runner.current() instanceof MapActivity
                && screen(runner.current()).contains("SHB 3307 D"), 20000));
        MapActivity map = (MapActivity) runner.current();
        // Whether this dialog is up depends on timing, so it is answered only if present.
        if (dialog() != null) {
            answer(runner, true); // "We're finding your driver." OK
        }
        return map;
    }

    /** The rider's payment history on the server, as JSON text. */
    private String history() {
        ObjectNode ask = JSON.createObjectNode();
        ask.set("whos_asking", who);
        // The answer is turned into text so tests can search it for lines such as a tip or a fee.
        return runner.post("/ops/rider/payment/history", ask).toString();
    }

    /** Moves the ride on to its end; the app asks the rider to rate it. */
    private Dialog rideFinished() {
        // At most five steps, stopping as soon as DONE comes back; from DRIVER_ASSIGNED that takes
        // four (ARRIVING, IN_RIDE, FINISHED, DONE). The cap keeps the loop from running forever,
        // and the assertion below fails if DONE was never reached.
        for (int i = 0; i < 5 && !"DONE".equals(runner.server.advanceRide()); i++) {
            // arriving, in the car, at the drop-off, finished
        }
        assertEquals("DONE", runner.server.rideState());
        assertTrue(runner.runUntil(() -> dialogText().contains("How was your ride with Rajesh?"), 30000));
        return dialog();
    }

    /** The server's heartbeat answer: whether a finished ride still waits for the rider's feedback. */
    private boolean feedbackAwaited() {
        ObjectNode ask = JSON.createObjectNode();
        ask.set("whos_asking", who);
        // The heartbeat answer carries a feedback_ride field only while a finished ride still
        // waits for feedback.
        return runner.post("/ops/rider/heartbeat", ask).has("feedback_ride");
    }

    @Test
    public void waitForTheDriverAndFollowTheRide() throws Exception {
        SearchingForDriverActivity search = withRideBooked();
        assertTrue(screen(search), screen(search).contains("Contacting nearby drivers..."));

        MapActivity map = driverAssigned();
        String accepted = screen(map);
        assertTrue(accepted, accepted.contains("Rajesh K") && accepted.contains("Toyota Noah"));
        // isShown is false when the view or any of its ancestors is not visible.
        assertFalse("the address bar gives way to the ride's screen", map.findViewById(R.id.pickupDropoffView).isShown());
        // The ride's route (van to pick-up to drop-off) is drawn on the map.
        assertTrue(runner.runUntil(() -> map(map).getPolylines().stream().anyMatch(l -> l.getPoints().size() > 10), 15000));
        // The street-view button shows the pick-up's street view; back from it, the map of the ride.
        tap(map.findViewById(R.id.ivStreetView));
        assertTrue(runner.runUntil(() -> runner.current() instanceof StreetViewActivity, 10000));
        assertTrue(runner.runUntil(() -> screen(runner.current()).contains("Toa Payoh Bus Interchange"), 10000));
        // pickupLocation is a private field of the activity, so reflection reads it; non-null
        // means the panorama was given a place.
        java.lang.reflect.Field at = StreetViewActivity.class.getDeclaredField("pickupLocation");
        at.setAccessible(true);
        assertNotNull("the panorama is placed at the pick-up", at.get(runner.current()));
        runner.current().onBackPressed();
        // Compared by identity: back must return to the same map instance, not a new one.
        assertTrue(runner.runUntil(() -> runner.current() == map, 10000));

        // At the pick-up the boarding pass comes up with the code to show the driver.
        assertEquals("ARRIVING", runner.server.advanceRide());
        assertTrue(runner.runUntil(() -> dialogText().contains("Show this code to Rajesh"), 30000));
        choose(runner, "OK");
        // In the car, the ride's screen offers a tip.
        assertEquals("IN_RIDE", runner.server.advanceRide());
        assertTrue(runner.runUntil(() -> screen(map).contains("Add a tip for Rajesh"), 30000));

        // Two more steps, FINISHED then DONE, and the app asks for a rating.
        assertEquals("FINISHED", runner.server.advanceRide());
        assertEquals("DONE", runner.server.advanceRide());
        assertTrue(runner.runUntil(() -> dialogText().contains("How was your ride with Rajesh?"), 30000));
    }

    @Test
    public void callTheDriverOnTheWay() throws Exception {
        withRideBooked();
        MapActivity map = driverAssigned();
        shadowOf(runner.app).grantPermissions(Manifest.permission.CALL_PHONE);

        tap(map.findViewById(R.id.ivCallDriver));
        assertTrue(runner.runUntil(() -> !runner.outside.isEmpty(), 10000));
        // The first outgoing intent is the call.
        Intent call = runner.outside.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Only the number's prefix is checked.
        assertTrue(call.getDataString(), call.getDataString().startsWith("tel:+656000"));
    }

    @Test
    public void cancelTheRideAfterSeeingTheFee() throws Exception {
        withRideBooked();
        MapActivity map = driverAssigned();
        // The driver is at the pick-up: cancelling now costs the fee.
        assertEquals("ARRIVING", runner.server.advanceRide());

        // The button is looked up once and reused, so the second tap proves that the same view
        // stays usable after "No".
        View cancel = map.findViewById(R.id.btnCancelRide);
        tap(cancel);
        assertTrue(runner.runUntil(() -> dialog() != null, 10000));
        String asked = dialogText();
        // The fee is mentioned because the ride is already ARRIVING.
        assertTrue(asked, asked.contains("a fee of S$5.00 applies"));
        // "No" keeps the ride: the boarding pass comes with the next heartbeat, and Cancel ride can be tapped again.
        answer(runner, false);
        assertTrue(runner.runUntil(() -> dialogText().contains("Show this code to Rajesh"), 30000));
        choose(runner, "OK");
        // Answering "No" sent no cancel: the server's state is unchanged.
        assertEquals("ARRIVING", runner.server.rideState());
        assertTrue("Cancel ride can be tapped again", cancel.isClickable());

        tap(cancel);
        assertTrue(runner.runUntil(() -> dialogText().contains("a fee of S$5.00 applies"), 10000));
        answer(runner, true);

        // Polled because the cancel reaches the server asynchronously.
        assertTrue(runner.runUntil(() -> "CANCELLED".equals(runner.server.rideState()), 10000));
        // The server recorded a fee line in the payment history.
        assertTrue(history().contains("Cancellation fee"));
        // "Set pickup" shows the map is back on its booking screen.
        assertTrue(runner.runUntil(() -> screen(runner.current()).contains("Set pickup"), 20000));
    }

    @Test
    public void rateTheFinishedRideAndTip() throws Exception {
        withRideBooked();
        driverAssigned();
        Dialog rate = rideFinished();
        rateFiveAndPickTip(rate, "S$2.00");
        tap(rate.findViewById(R.id.btnSubmitFeedback));
        // The rating dialog has been closed or replaced by another.
        assertTrue(runner.runUntil(() -> dialog() == null || !dialogText().contains("How was your ride"), 10000));
        // The server got the rating (the finished ride no longer waits for feedback) and charged the tip: the app
        // sends them as two requests, in either order of arrival.
        assertTrue(runner.runUntil(() -> history().contains("Tip for Rajesh"), 10000));
        // Rating and tip travel as separate requests, so each is polled on its own.
        assertTrue(runner.runUntil(() -> !feedbackAwaited(), 10000));
        // The five stars reached the server.
        assertEquals(Integer.valueOf(5), runner.server.rideRating());
    }

    @Test
    public void aDotTypedFirstAsTheCustomTipLeavesTheFieldEmpty() throws Exception {
        withRideBooked();
        driverAssigned();
        Dialog rate = rideFinished();
        // The rider picks "Other amount" and starts the amount with a ".".
        rateFiveAndPickTip(rate, "Other amount");
        runner.settle(1000);
        TextView field = rate.findViewById(R.id.etCustomTip);
        LoggedIn.type(field, ".");
        // A leading dot is dropped, leaving the field empty.
        assertEquals("", field.getText().toString());
        // Digits typed then count as cents: 450 is S$4.50, which the server charges as the tip.
        LoggedIn.type(field, "450");
        // 450 typed as cents reads as 4.50.
        assertEquals("4.50", field.getText().toString());
        tap(rate.findViewById(R.id.customTipOkBtn));
        tap(rate.findViewById(R.id.btnSubmitFeedback));
        // The payment history shows the tip charged as -S$4.50.
        assertTrue(runner.runUntil(() -> history().contains("Tip for Rajesh") && history().contains("-S$4.50"), 10000));
    }

    /** Five stars, then the tipping options the server offered opened and the one that reads {@code text} tapped. */
    private void rateFiveAndPickTip(Dialog rate, String text) {
        // The five-star view is looked up inside the rating view of the dialog.
        tap(rate.findViewById(R.id.ride_rating).findViewById(R.id.ivRateFive));
        runner.settle(1000);
        // Opening the toggle shows the tipping options the server offered.
        tap(rate.findViewById(R.id.rlTippingToggle));
        runner.settle(1000);
        // withText finds the label; the loop below climbs to the TippingOptionView that holds it,
        // the unit that takes the tap.
        View tip = LoggedIn.withText(rate.findViewById(R.id.feedbackTippingView), text);
        assertNotNull(dialogText(), tip);
        // The loop has no stop at the root, so the label must lie inside a TippingOptionView.
        while (!(tip instanceof TippingOptionView)) {
            tip = (View) tip.getParent();
        }
        tap(tip);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void submittingTheRatingWithoutStarsSendsNoRating() throws Exception {
        withRideBooked();
        driverAssigned();
        Dialog rate = rideFinished();

        // Submitted without tapping any star.
        tap(rate.findViewById(R.id.btnSubmitFeedback));
        assertTrue(runner.runUntil(() -> !feedbackAwaited(), 10000));
        // The feedback was taken, as the heartbeat shows, yet no rating was recorded.
        assertEquals(null, runner.server.rideRating());
    }

    @Test
    public void callingADriverTheServerNoLongerHasSaysItIsImpossible() throws Exception {
        withRideBooked();
        MapActivity map = driverAssigned();
        View call = map.findViewById(R.id.ivCallDriver);
        // The driver drops the ride on the server before the app's next heartbeat.
        ObjectNode cancel = JSON.createObjectNode();
        cancel.set("whos_asking", who);
        // Cancelling through the ops endpoint ends the ride on the server while the app still
        // shows it.
        runner.post("/ops/rider/ride/cancel", cancel);

        tap(call);
        assertTrue(runner.runUntil(() -> dialog() != null, 10000));
        // The dialog's first line must be the app's call_driver_impossible string.
        assertEquals(map.getString(R.string.call_driver_impossible), dialogText().split("\n")[0]);
        // No call intent left the app.
        assertTrue(runner.outside.isEmpty());
    }
}
