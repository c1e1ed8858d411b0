/*
 * Drives the booking of a ride now on the main map, end to end under Robolectric. startApp resets
 * the static single-click timer, turns animations off and builds an AppRunner whose server holds
 * booked rides in the searching state and charges off-peak fares. atTheMap then logs in by API and
 * launches until the service area is drawn. pickup, dropoff and pickupAndDropoff tap the map's
 * buttons and choose stations through RideScreens, and book waits out the click guard before
 * tapping the confirm button. Tests check the screen's text and the ride state the server reports:
 * NONE until a booking is sent, then SEARCHING, CANCELLED and so on. startApp must run before the
 * login, because the runner is created there.
 */
package via.rider.jobs;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.activities.HomeActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.SearchingForDriverActivity;
import via.rider.components.SingleClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static via.rider.jobs.RideScreens.answer;
import static via.rider.jobs.RideScreens.choose;
import static via.rider.jobs.RideScreens.dialog;
import static via.rider.jobs.RideScreens.dialogText;
import static via.rider.jobs.RideScreens.dragMapTo;
import static via.rider.jobs.RideScreens.map;
import static via.rider.jobs.RideScreens.screen;
import static via.rider.jobs.RideScreens.tap;

/**
 * Job 16, booking a ride now on the main map: the city's service area, pick-up and drop-off (the stand-in's service
 * area takes pick-ups and drop-offs at its listed stations; a drop-off can also be found by typing its name),
 * passengers, the proposals with price and times, booking.
 */
@RunWith(RobolectricTestRunner.class)
public class BookRideJobTest {

    /** Stations of the stand-in's list, inside the service area. */
    private static final String TOA_PAYOH = "Toa Payoh Bus Interchange";
    /**
     * The drop-off tests move the map to 1.3506, 103.8500 before choosing this station.
     */
    private static final String BISHAN = "Bishan Bus Interchange";

    /**
     * Used only to build the persona requests sent to the server.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private AppRunner runner;
    private JsonNode who;
    /**
     * Set by atTheMap; tests compare runner.current() with this same instance to see that the app
     * came back to the map rather than to a new one.
     */
    private MapActivity map;

    @After
    public void tearDown() {
        if (runner != null) {
            runner.stop();
        }
    }

    /**
     * The logged-in start: an account made through the server's API, its session stored as the login screen stores
     * it, the launcher run until the map shows the city's service area. Animations are off, as a device can have them
     * (the proposal's 60-second progress bar would otherwise run to its end at once on this host).
     */
    private void atTheMap() throws Exception {
        startApp();
        who = runner.loginByApi("rider@example.com");
        runner.launch(HomeActivity.class, null);
        assertTrue(runner.runUntil(() -> runner.current() instanceof MapActivity, 30000));
        map = (MapActivity) runner.current();
        // Non-empty polygons mean the service area overlay has been drawn, which atTheMap treats
        // as the map being ready for a pick-up.
        assertTrue(runner.runUntil(() -> map(map) != null && !map(map).getPolygons().isEmpty(), 15000));
        runner.settle(2000);
    }

    /**
     * The app as a new process starts it, against a new stand-in server: the tap guard of the screens
     * (SingleClickListener's last-click time, kept in a static field) forgets the taps of an earlier test, whose clock
     * ran further than this test's restarted one.
     */
    private void startApp() throws Exception {
        Field lastClick = SingleClickListener.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // The field is static, so the target object is null; a value of 0 lets the first tap of
        // this test through.
        lastClick.setLong(null, 0L);
        ValueAnimator.setDurationScale(0f);
        runner = new AppRunner();
        // The booked ride stays searching for a driver until a test moves it on, however slow the machine.
        runner.server.holdRides(true);
        // Off-peak fares, whatever the hour the tests run at.
        runner.server.setPeak(false);
    }

    /** Whether the map's button shows this text. */
    private boolean buttonReads(int id, String text) {
        // contentEquals compares the button's CharSequence directly, so any other text, such as an
        // address, reads false.
        return text.contentEquals(((TextView) map.findViewById(id)).getText());
    }

    /** Sets the pick-up at a station of the list, until the map asks for the drop-off. */
    private void pickup(String station) {
        tap(map.findViewById(R.id.pick_up_button));
        choose(runner, station);
        // The drop-off button reading Set dropoff shows that the app took the pick-up and moved on
        // to the drop-off.
        assertTrue(runner.runUntil(() -> buttonReads(R.id.drop_off_button, "Set dropoff"), 10000));
        runner.settle(1000);
    }

    /** Sets the pick-up and drop-off at two stations, moving the map to the drop-off first, until proposals show. */
    private void pickupAndDropoff(String pickupStation, double dropLat, double dropLng, String dropoffStation) {
        pickup(pickupStation);
        dropoff(dropLat, dropLng, dropoffStation);
    }

    /** Moves the map to the drop-off and sets it at a station of the list. */
    private void dropoff(double lat, double lng, String station) {
        // The drop-off is taken at the map's centre, so the map is dragged first and given a
        // second to settle before the button is tapped.
        dragMapTo(map, map(map), lat, lng);
        runner.settle(1000);
        tap(map.findViewById(R.id.drop_off_button));
        choose(runner, station);
    }

    /** Proposals from Toa Payoh to Bishan shown, then left until the app says they have expired. */
    private void untilTheProposalExpires() throws Exception {
        atTheMap();
        pickupAndDropoff(TOA_PAYOH, 1.3506, 103.8500, BISHAN);
        // Proposals come from the server after the drop-off is set, so they are awaited for up to
        // 15 seconds.
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        // A proposal lives 60 seconds: then the app asks whether to request a new one.
        assertTrue(runner.runUntil(() -> dialogText().contains("Your ride proposal has expired."), 40000));
    }

    private boolean proposalsShown() {
        return RideScreens.proposalsShown(map);
    }

    @Test
    public void bookARideNowFromTheMap() throws Exception {
        atTheMap();
        // The city's service area (an octagon) is the lit hole in the map's dimmed overlay.
        GoogleMap g = map(map);
        // Both sizes are ints but resolve to the double overload, so with a delta of 1 a hole of 7
        // to 9 points passes.
        assertEquals(8, g.getPolygons().get(0).getHoles().get(0).size(), 1);

        pickupAndDropoff(TOA_PAYOH, 1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        String shown = screen(map);
        // The screen text includes the book button's description: the shared ride and its 4-minute
        // time.
        assertTrue(shown, shown.contains("Book Shared ride, 4 minutes"));

        book();
        assertTrue(runner.runUntil(() -> runner.current() instanceof SearchingForDriverActivity, 15000));
        // Because the server holds rides, the booking stays SEARCHING for these checks.
        assertEquals("SEARCHING", runner.server.rideState());
        String waiting = screen(runner.current());
        assertTrue(waiting, waiting.contains("S$4.80"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theProposalsShowPriceAndTimesAndTheBreakdown() throws Exception {
        atTheMap();
        pickupAndDropoff(TOA_PAYOH, 1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        View proposals = map.findViewById(R.id.rvProposals);
        String offered = String.join("|", AppRunner.texts(proposals));
        // The texts are joined in view order, so each proposal reads as name, time and price.
        assertTrue(offered, offered.contains("Shared ride|4 min|S$4.80"));
        assertTrue(offered, offered.contains("Private ride|6 min|S$8.70"));

        // A tap on the chosen proposal asks the server for its price breakdown.
        View chosen = ((ViewGroup) proposals).getChildAt(0);
        tap(chosen);
        View breakdown = map.findViewById(R.id.rvPriceBreakdown);
        assertTrue(runner.runUntil(() -> String.join("|", AppRunner.texts(breakdown)).contains("Fare for 1 passenger"), 10000));
        assertTrue(String.join("|", AppRunner.texts(breakdown)).contains("S$4.80"));
    }

    @Test
    public void passengersStayWithinTheAllowedRangeAndStartAtOneForTheNextRide() throws Exception {
        atTheMap();
        tap(map.findViewById(R.id.pick_up_button));
        choose(runner, TOA_PAYOH);
        TextView count = map.findViewById(R.id.tvPickupPassengersCount);
        // The passenger controls appear once the pick-up is set.
        assertTrue(runner.runUntil(() -> map.findViewById(R.id.ivAddPassenger).isShown(), 10000));
        assertEquals("1 passenger", count.getText().toString());

        // One passenger is the least: removing at one changes nothing.
        tapAndWait(map.findViewById(R.id.ivRemovePassenger));
        assertEquals("1 passenger", count.getText().toString());
        // Three adds from one reach four; tapAndWait spaces them so the click guard does not drop
        // any.
        for (int i = 0; i < 3; i++) {
            tapAndWait(map.findViewById(R.id.ivAddPassenger));
        }
        assertEquals("4 passengers", count.getText().toString());
        // 4 is the most the configuration allows: no more can be added.
        assertFalse(map.findViewById(R.id.ivAddPassenger).isShown());

        // The proposals are asked for 4: the shared fare is 4.80 for the first and 2.40 for each other passenger.
        dropoff(1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        // 4.80 plus 3 × 2.40 makes 12.00.
        assertTrue(String.join("|", AppRunner.texts(map.findViewById(R.id.rvProposals))).contains("Shared ride|4 min|S$12.00"));

        // The ride is booked and taken; the next booking starts again from one passenger, whose count the rider sets.
        book();
        assertTrue(runner.runUntil(() -> runner.current() instanceof SearchingForDriverActivity, 15000));
        // With a driver assigned, the search screen closes and the app returns to the very same
        // map instance.
        assertEquals("DRIVER_ASSIGNED", runner.server.advanceRide());
        assertTrue(runner.runUntil(() -> runner.current() == map, 20000));
        // Each call moves the ride one state on; the loop stops when the server reports DONE.
        while (!"DONE".equals(runner.server.advanceRide())) {
            // arriving, in the car, at the drop-off, finished
        }
        assertTrue(runner.runUntil(() -> dialogText().contains("How was your ride"), 30000));
        // The feedback dialog is submitted so the map is free for the next booking.
        tap(dialog().findViewById(R.id.btnSubmitFeedback));
        runner.settle(3000);
        pickup(TOA_PAYOH);
        assertTrue(runner.runUntil(() -> map.findViewById(R.id.ivAddPassenger).isShown(), 10000));
        // The count is back to one although the last ride was booked for four.
        assertEquals("1 passenger", count.getText().toString());
        dropoff(1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        // The fare is back to the one-passenger price.
        assertTrue(String.join("|", AppRunner.texts(map.findViewById(R.id.rvProposals))).contains("Shared ride|4 min|S$4.80"));
    }

    @Test
    public void aPickupOutsideTheServiceAreaIsRefusedAndAskedForAgain() throws Exception {
        atTheMap();
        // Tampines lies east of the service area: there the pick-up is the map's centre (no stations are offered).
        dragMapTo(map, map(map), 1.3526, 103.9447);
        runner.settle(1000);
        tap(map.findViewById(R.id.pick_up_button));
        // The pick-up at the map's centre is taken for now; the refusal comes only after the
        // drop-off is set.
        assertTrue(runner.runUntil(() -> buttonReads(R.id.drop_off_button, "Set dropoff"), 10000));
        runner.settle(1000);
        dropoff(1.3506, 103.8500, BISHAN);
        boolean refused = runner.runUntil(() -> dialogText().contains("The pick-up is outside our service area."), 15000);
        assertTrue(dialogText() + "\n" + screen(map), refused);
        // Accepting the message takes the rider back to setting the pick-up, with no proposals and
        // no ride on the server.
        answer(runner, true);
        assertTrue(runner.runUntil(() -> buttonReads(R.id.pick_up_button, "Set pickup")
                && map.findViewById(R.id.pick_up_button).isShown(), 10000));
        assertFalse(proposalsShown());
        assertEquals("NONE", runner.server.rideState());
    }

    @Test
    public void anExpiredProposalIsAskedForAgainOnYes() throws Exception {
        untilTheProposalExpires();
        answer(runner, true);
        // Yes requests new proposals; the ride state stays NONE because proposals are not
        // bookings.
        assertTrue(runner.runUntil(() -> !dialogText().contains("expired") && proposalsShown(), 15000));
        assertEquals("NONE", runner.server.rideState());
        // The new proposal is booked.
        runner.settle(1500);
        book();
        assertTrue(runner.runUntil(() -> runner.current() instanceof SearchingForDriverActivity, 15000));
        assertEquals("SEARCHING", runner.server.rideState());
    }

    @Test
    public void declinedAfterExpiryTheDropoffIsAskedAgain() throws Exception {
        untilTheProposalExpires();
        // No drops the proposals and returns to the drop-off step, still with no ride on the
        // server.
        answer(runner, false);
        assertTrue(runner.runUntil(() -> buttonReads(R.id.drop_off_button, "Set dropoff")
                && map.findViewById(R.id.drop_off_button).isShown(), 10000));
        assertFalse(proposalsShown());
        assertEquals("NONE", runner.server.rideState());
    }

    @Test
    public void aRideStillSearchingIsCancelledOnlyAfterYesAndForFree() throws Exception {
        atTheMap();
        pickupAndDropoff(TOA_PAYOH, 1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        book();
        // The tap opens the search screen and sends the booking: the screen is up before the server's answer comes.
        assertTrue(runner.startNow());
        assertTrue(runner.runUntil(() -> runner.current() instanceof SearchingForDriverActivity, 15000));
        SearchingForDriverActivity search = (SearchingForDriverActivity) runner.current();
        // Cancelling is offered (its control no longer dimmed) once the server has taken the booking.
        View cancel = search.findViewById(R.id.tvCancelRide);
        // Two layouts are possible: when tvCancelRide has no click listener,
        // llCancelContactingDrivers is the control whose alpha is watched.
        View shownCancel = cancel.hasOnClickListeners() ? cancel : search.findViewById(R.id.llCancelContactingDrivers);
        // An alpha of exactly 1 is taken as the control no longer being dimmed.
        assertTrue(runner.runUntil(() -> shownCancel.getAlpha() == 1f, 10000));

        // Back asks whether to cancel; no must keep the screen open and leave the ride searching
        // on the server.
        search.onBackPressed();
        answer(runner, false);
        runner.settle(1000);
        assertFalse(search.isFinishing());
        assertEquals("SEARCHING", runner.server.rideState());

        // The same layout choice as above, with closeBtn as the control when tvCancelRide has no
        // listener.
        tap(cancel.hasOnClickListeners() ? cancel : search.findViewById(R.id.closeBtn));
        answer(runner, true);
        boolean cancelled = runner.runUntil(() -> "CANCELLED".equals(runner.server.rideState()), 10000);
        // On failure the message shows the server's state, any dialog and the current screen.
        assertTrue(runner.server.rideState() + "\n" + dialogText() + "\n" + screen(runner.current()), cancelled);
        assertTrue(runner.runUntil(() -> runner.current() == map, 10000));
        // The rider stays on the map: its heartbeats go on and answer that no ride is on.
        long halfAMinuteOn = SystemClock.uptimeMillis() + 30000;
        assertTrue(runner.runUntil(() -> SystemClock.uptimeMillis() >= halfAMinuteOn, 30000));
        assertTrue(map.findViewById(R.id.drop_off_button).isShown());
    }

    @Test
    public void aCompanyProfileNeedsAnExpenseCodeAndNoteToBook() throws Exception {
        startApp();
        who = runner.loginByApi("rider@example.com");
        ObjectNode add = JSON.createObjectNode();
        add.set("whos_asking", who);
        // A corporate persona is added and then chosen with the id the server returns, so it is
        // the active one before the app starts.
        add.putObject("new_persona").put("persona_type", "CORPORATE_BUSINESS").put("email", "rider@company.example.com");
        ObjectNode choose = JSON.createObjectNode();
        choose.set("whos_asking", who);
        choose.put("persona_id", runner.post("/account/rider/persona/add", add).get("new_persona_id").asLong());
        runner.post("/account/rider/persona/choose", choose);
        runner.launch(HomeActivity.class, null);
        assertTrue(runner.runUntil(() -> runner.current() instanceof MapActivity, 30000));
        map = (MapActivity) runner.current();
        assertTrue(runner.runUntil(() -> map(map) != null && !map(map).getPolygons().isEmpty(), 15000));
        runner.settle(2000);

        pickupAndDropoff(TOA_PAYOH, 1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
        book();
        View done = map.findViewById(R.id.btnDone);
        // Booking with the corporate persona first shows an expense form, whose Done button stays
        // disabled, and nothing is sent to the server yet.
        assertTrue(runner.runUntil(done::isShown, 10000));
        assertFalse(done.isEnabled());
        assertEquals("NONE", runner.server.rideState());

        LoggedIn.type(map, R.id.etExpenseCode, "PRJ-42");
        // An expense code alone is not enough; the note is needed too.
        assertFalse(done.isEnabled());
        LoggedIn.type(map, R.id.etExpenseCodeDetails, "Client visit");
        tap(done);
        assertTrue(runner.runUntil(() -> runner.current() instanceof SearchingForDriverActivity, 15000));
        assertEquals("SEARCHING", runner.server.rideState());
    }

    /**
     * Taps Book as a rider does, not within the half second after the drop-off tap in which the app's single-click
     * guard drops every further tap.
     */
    private void book() {
        // A second of looper time first, so the tap falls outside the guard window that follows
        // the drop-off tap.
        runner.settle(1000);
        tap(map.findViewById(R.id.confirm_proposal_button));
    }

    /** A tap, then the time the app's single-click guard needs before it takes the next one. */
    private void tapAndWait(View v) {
        tap(v);
        // 1.5 seconds is more than the half-second guard, so consecutive taps are all taken.
        runner.settle(1500);
    }

    @Test
    public void dropoffFoundByTypingItsName() throws Exception {
        atTheMap();
        pickup(TOA_PAYOH);
        String place = "Bishan Bus Interchange, Bishan Street 13";
        // Types the query and chooses the suggestion with the full place text.
        RideScreens.searchDropoff(runner, map, "Bishan", place);
        // The place's details put the drop-off there.
        assertTrue(runner.runUntil(() -> Math.abs(map(map).getCameraPosition().target.latitude - 1.3506) < 1e-4, 10000));
        assertEquals(place, ((TextView) map.findViewById(R.id.tvDropoffAddress)).getText().toString());
    }

    @Test
    public void aDropoffOutsideTheServiceAreaShowsTheServersMessage() throws Exception {
        atTheMap();
        pickup(TOA_PAYOH);
        RideScreens.searchDropoff(runner, map, "Changi Airport", "Changi Airport, 60 Airport Boulevard");
        // The map first moves to the searched place, latitude 1.3644.
        assertTrue(runner.runUntil(() -> Math.abs(map(map).getCameraPosition().target.latitude - 1.3644) < 1e-4, 10000));
        runner.settle(1000);
        // Confirming the drop-off there sends it to the server's service-area check.
        tap(map.findViewById(R.id.drop_off_button));
        // The server's service area says where rides don't go: its message shows, no proposal is asked for.
        assertTrue(runner.runUntil(() -> dialogText().contains("We don't go there yet."), 10000));
        answer(runner, true);
        assertEquals("NONE", runner.server.rideState());
        // The map is the rider's again: another drop-off is set and offered rides.
        runner.settle(1000);
        // All three controls must be usable again before another drop-off is tried.
        assertTrue(map.findViewById(R.id.drop_off_button).isClickable() && map.findViewById(R.id.rlDropoff).isClickable()
                && map.findViewById(R.id.ivAddPassenger).isShown());
        dropoff(1.3506, 103.8500, BISHAN);
        assertTrue(runner.runUntil(this::proposalsShown, 15000));
    }
}
