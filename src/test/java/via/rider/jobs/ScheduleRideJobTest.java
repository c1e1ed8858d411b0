/*
 * Exercises rides booked for later and the next-journeys screen where they are edited and
 * cancelled. Each test logs a fresh rider in through the server's API and seeds one-off ("OT") or
 * daily ("D") series directly through the prescheduling endpoints, using time slots the server
 * hands out. It then drives the app's screens and checks the outcome by querying the server's list
 * of series rides. Slots are epoch seconds, and one wheel step moves a ride by 900 of them. The
 * teardown restores the animation scale that loggedIn sets to zero.
 */
package via.rider.jobs;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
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
import via.rider.activities.MyNextJourneysActivity;
import via.rider.activities.SchedulePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static via.rider.jobs.RideScreens.dialog;
import static via.rider.jobs.RideScreens.tapWheelItem;

/**
 * Jobs 21 and 22: rides booked for later (one-off or repeating) and the "next journeys" list where they are edited and
 * cancelled, against the stand-in server's prescheduling endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRideJobTest {

    /**
     * Used only to build request bodies; it keeps no state between tests.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private AppRunner runner;
    private JsonNode who;

    @After
    public void tearDown() throws Exception {
        // runner is still null when a test failed before loggedIn created it.
        if (runner != null) {
            runner.stop();
        }
        // The duration scale is process-wide, so it is put back to 1 for the tests that follow.
        ValueAnimator.setDurationScale(1f);
    }

    /** The logged-in rider: an account made through the server's API, its session stored as the login screen stores it. */
    private void loggedIn() throws Exception {
        // Animations off, as a device can have them (the proposal's progress bar would otherwise end at once here).
        ValueAnimator.setDurationScale(0f);
        runner = new AppRunner();
        // who is sent as whos_asking in every API call this class makes.
        who = runner.loginByApi("planner@example.com");
        // Both location permissions are granted before any activity is launched.
        shadowOf(runner.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void scheduleARideFromTheMap() throws Exception {
        loggedIn();
        MapActivity map = atTheMap();
        RideScreens.tap(map.findViewById(R.id.pick_up_button));
        RideScreens.choose(runner, "Toa Payoh Bus Interchange");
        // With the pick-up set, its time shows ("Now"); a tap on it opens the scheduler.
        TextView when = map.findViewById(R.id.tvPickupTime);
        // Polls up to 10 seconds for the label to be shown and read exactly "Now" before it is
        // tapped.
        assertTrue(runner.runUntil(() -> when.isShown() && "Now".contentEquals(when.getText()), 10000));
        RideScreens.tap(when);
        SchedulePickerActivity picker = pickerReady();
        // Tapping below the wheel's middle steps to the next later time.
        tapWheelItem(picker.findViewById(R.id.tpTimePicker), false);
        LoggedIn.press(picker.findViewById(R.id.btnSetPickupTime));
        // Back on the map, a label no longer reading "Now" shows that the chosen time was taken.
        assertTrue(runner.runUntil(() -> runner.current() == map && !"Now".contentEquals(when.getText()), 10000));

        runner.settle(1000);
        // The map is dragged to Bishan's coordinates before the drop-off is picked from the list.
        RideScreens.dragMapTo(map, RideScreens.map(map), 1.3506, 103.8500);
        runner.settle(1000);
        RideScreens.tap(map.findViewById(R.id.drop_off_button));
        RideScreens.choose(runner, "Bishan Bus Interchange");
        View book = map.findViewById(R.id.confirm_proposal_button);
        assertTrue(runner.runUntil(() -> book.isShown() && ((TextView) book).getText().toString().startsWith("Book"), 15000));
        runner.settle(1000);
        RideScreens.tap(book);
        // The booked ride is listed in the next journeys, and the server has it at the chosen time.
        assertTrue(runner.runUntil(() -> runner.current() instanceof MyNextJourneysActivity, 10000));
        assertTrue(runner.runUntil(() -> text(runner.current()).contains("(1)"), 10000));
        // The booked ride must be the series' only ride and sit at the server's first slot,
        // slot(0).
        assertEquals(java.util.Arrays.asList(slot(0)), seriesRideTimes());
    }

    // ------------------------------------------------------------------ rules: next journeys

    @Test
    public void cancellingARideOfASeriesAsksWhetherForThisRideOrAllFromIt() throws Exception {
        loggedIn();
        long first = slot(2);
        bookSeries("D", first);
        MyNextJourneysActivity journeys = openNextJourneys();
        // A daily series books seven rides, shown as "(7)" on the screen.
        assertTrue(text(journeys).contains("(7)"));

        // "No": only this ride goes; the next day's ride is now first.
        LoggedIn.press(firstRide(journeys).findViewById(R.id.tvCancelJourney));
        answer(false);
        // "No" removes only the first ride: the count goes from 7 to 6 and that ride's time
        // disappears from the server.
        assertTrue(runner.runUntil(() -> seriesRides().size() == 6, 5000));
        assertFalse(seriesRideTimes().contains(first));
        assertTrue(runner.runUntil(() -> text(journeys).contains("(6)"), 5000));

        // "Yes": this ride and every later one of the series go.
        LoggedIn.press(firstRide(journeys).findViewById(R.id.tvCancelJourney));
        answer(true);
        // "Yes" on the new first ride removes it and every later one, so the count falls to 0 and
        // the empty view must become visible.
        assertTrue(runner.runUntil(() -> seriesRides().size() == 0, 5000));
        View empty = journeys.findViewById(R.id.my_next_journeys_empty_container);
        assertTrue(runner.runUntil(() -> empty.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void aOneOffRideIsCancelledOnlyAfterYes() throws Exception {
        loggedIn();
        bookSeries("OT", slot(2));
        MyNextJourneysActivity journeys = openNextJourneys();

        LoggedIn.press(firstRide(journeys).findViewById(R.id.tvCancelJourney));
        Dialog asked = answer(false);
        // answer returns the dialog it answered, so its text can be read after it has closed; it
        // must hold the prescheduled-cancel question.
        assertTrue(AppRunner.texts(asked.getWindow().getDecorView()).contains(journeys.getString(R.string.are_you_sure_cancel_prescheduled_ride)));
        // The one-second wait lets any cancel request reach the server, so a count still at 1
        // shows that nothing was cancelled.
        runner.settle(1000);
        assertEquals(1, seriesRides().size());

        LoggedIn.press(firstRide(journeys).findViewById(R.id.tvCancelJourney));
        answer(true);
        assertTrue(runner.runUntil(() -> seriesRides().size() == 0, 5000));
    }

    @Test
    public void editingOneRideOfASeriesMovesOnlyThatRide() throws Exception {
        loggedIn();
        long first = slot(8);
        bookSeries("D", first);
        MyNextJourneysActivity journeys = openNextJourneys();

        LoggedIn.press(firstRide(journeys).findViewById(R.id.rlEditScheduledRide));
        SchedulePickerActivity picker = pickerReady();
        // Tapping above the middle picks the previous slot, 900 seconds earlier, so a ride at
        // first moves to first - 900.
        tapWheelItem(picker.findViewById(R.id.tpTimePicker), true);
        LoggedIn.press(picker.findViewById(R.id.btnSetPickupTime));
        answer(false); // this ride only

        // The picker must close and the server must show the ride at first - 900. The next day's
        // ride at first + 86400 keeps its time, and the count stays 7.
        assertTrue(runner.runUntil(picker::isFinishing, 5000));
        assertTrue(runner.runUntil(() -> seriesRideTimes().contains(first - 900), 5000));
        assertFalse(seriesRideTimes().contains(first));
        assertTrue(seriesRideTimes().contains(first + 86400));
        assertEquals(7, seriesRides().size());
    }

    @Test
    public void movingAOneOffRideOntoAnotherBookingShowsTheServersMessage() throws Exception {
        loggedIn();
        long early = slot(8);
        bookSeries("OT", early);
        // The second booking is exactly one slot after the first, so moving the first one step
        // later collides with it.
        bookSeries("OT", early + 900);
        MyNextJourneysActivity journeys = openNextJourneys();

        // The earlier ride is moved one slot later, onto the other booking.
        LoggedIn.press(firstRide(journeys).findViewById(R.id.rlEditScheduledRide));
        SchedulePickerActivity picker = pickerReady();
        tapWheelItem(picker.findViewById(R.id.tpTimePicker), false);
        LoggedIn.press(picker.findViewById(R.id.btnSetPickupTime));

        assertTrue(runner.runUntil(() -> dialog() != null, 5000));
        assertTrue(AppRunner.texts(dialog().getWindow().getDecorView()).toString().contains("You already have a ride booked at"));
        // On the server's refusal the picker stays open and the earlier ride keeps its time on the
        // server.
        assertFalse(picker.isFinishing());
        assertTrue(seriesRideTimes().contains(early));
    }

    // ------------------------------------------------------------------ helpers

    /** The n-th bookable time slot the server offers (epoch seconds). */
    private long slot(int n) {
        ObjectNode q = JSON.createObjectNode();
        q.set("whos_asking", who);
        // timeslot_opening_ts is an array of epoch seconds indexed by n. An n past its end makes
        // get(n) return null, and asLong then throws a NullPointerException.
        return runner.post("/ops/rider/proposal/prescheduled/timeslots", q).get("timeslot_opening_ts").get(n).asLong();
    }

    /** Books a series (OT once, D daily) from ION Orchard to Toa Payoh through the server's API. */
    private void bookSeries(String type, long opening) {
        ObjectNode b = JSON.createObjectNode();
        b.set("whos_asking", who);
        ObjectNode sd = b.putObject("prescheduled_recurring_series_details");
        sd.putObject("origin").putObject("latlng").put("lat", 1.3040).put("lng", 103.8318);
        sd.putObject("destination").putObject("latlng").put("lat", 1.3343).put("lng", 103.8500);
        sd.put("n_passengers", 1).put("recurring_series_type", type);
        b.putObject("prescheduled_recurring_series_ride_details").put("opening_timeslot_ts", opening);
        // The response is not read; the booking is confirmed only by later reads of seriesRides.
        runner.post("/ops/rider/proposal/prescheduled/recurring/book", b);
    }

    private JsonNode seriesRides() {
        ObjectNode q = JSON.createObjectNode();
        q.set("whos_asking", who);
        // One element per booked ride: a single daily series gives seven.
        return runner.post("/ops/rider/ride/prescheduled/recurring/get", q).get("prescheduled_recurring_series_rides");
    }

    private java.util.List<Long> seriesRideTimes() {
        java.util.List<Long> out = new java.util.ArrayList<>();
        for (JsonNode r : seriesRides()) {
            // Each ride's time is its opening slot, so these values compare directly with slot(n)
            // and with offsets such as first + 86400.
            out.add(r.get("prescheduled_recurring_series_ride_details").get("opening_timeslot_ts").asLong());
        }
        return out;
    }

    /** The launcher run until the map shows the city's service area. */
    private MapActivity atTheMap() {
        runner.launch(HomeActivity.class, null);
        assertTrue(runner.runUntil(() -> runner.current() instanceof MapActivity, 30000));
        MapActivity map = (MapActivity) runner.current();
        // The map counts as ready once the reflected GoogleMap exists and holds at least one
        // polygon; a further 2 seconds lets the screen settle.
        assertTrue(runner.runUntil(() -> RideScreens.map(map) != null && !RideScreens.map(map).getPolygons().isEmpty(), 15000));
        runner.settle(2000);
        return map;
    }

    /** The next-journeys screen as the map's drawer opens it, its list showing every date's rides. */
    private MyNextJourneysActivity openNextJourneys() {
        MapActivity map = atTheMap();
        LoggedIn.openMenu(map);
        LoggedIn.press(map.findViewById(R.id.drawer_my_next_journeys_btn));
        assertTrue(runner.runUntil(() -> runner.current() instanceof MyNextJourneysActivity, 10000));
        MyNextJourneysActivity journeys = (MyNextJourneysActivity) runner.current();
        RecyclerView list = journeys.findViewById(R.id.prescheduledRides);
        assertTrue(runner.runUntil(() -> list.getAdapter() != null, 10000));
        // Pressed only after the list's adapter is set; the method then waits for the first row to
        // appear.
        LoggedIn.press(journeys.findViewById(R.id.llCalendarAllRides));
        assertTrue(runner.runUntil(() -> list.getChildCount() > 0, 5000));
        return journeys;
    }

    private View firstRide(MyNextJourneysActivity journeys) {
        RecyclerView list = journeys.findViewById(R.id.prescheduledRides);
        assertTrue(runner.runUntil(() -> list.getChildCount() > 0, 5000));
        // Row 0 is read again on every call, so after a cancel it is whichever ride now comes
        // first.
        return list.getChildAt(0);
    }

    private SchedulePickerActivity pickerReady() {
        assertTrue(runner.runUntil(() -> runner.current() instanceof SchedulePickerActivity, 5000));
        SchedulePickerActivity picker = (SchedulePickerActivity) runner.current();
        View chooser = picker.findViewById(R.id.rlSchedulerView);
        // The wheel is tapped only after the scheduler view is visible, up to 10 seconds after the
        // picker starts.
        assertTrue(runner.runUntil(() -> chooser.getVisibility() == View.VISIBLE, 10000));
        return picker;
    }

    /** Answers the dialog on screen (the app's MessageDialog): yes = its positive button. */
    private Dialog answer(boolean yes) {
        assertTrue(runner.runUntil(() -> dialog() != null, 5000));
        Dialog d = dialog();
        View button = d.findViewById(yes ? R.id.btnPositive : R.id.btnNegative);
        // Unlike RideScreens.answer, this asserts that the button exists and returns the dialog so
        // its text can be checked afterwards.
        assertNotNull(button);
        LoggedIn.press(button);
        return d;
    }

    private static String text(Activity a) {
        return AppRunner.describe(a);
    }
}
