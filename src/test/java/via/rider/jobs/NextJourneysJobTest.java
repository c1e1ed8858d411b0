package via.rider.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import singapore.lta.R;
import via.rider.activities.DeeplinkingActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.MyNextJourneysActivity;
import via.rider.activities.SchedulePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static via.rider.jobs.RideScreens.tapWheelItem;

/**
 * Job 22: the rider's next journeys (MyNextJourneysActivity, opened from the map's drawer or a link): the rides booked
 * for later are listed, one is moved to another time, one is cancelled after the confirm, a series as a whole; the
 * stand-in server's recurring prescheduled endpoints keep what is left.
 */
@RunWith(RobolectricTestRunner.class)
public class NextJourneysJobTest {

    /**
     * Builds the request bodies the helpers post to the server.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Set by each test's first line; the helpers below read it, so none may be called before
     * LoggedIn.account() has returned.
     */
    private LoggedIn app;

    @After
    public void stop() {
        // JUnit builds a new instance for each test, so app is still null when a test failed
        // before its account was made; skipping stop then keeps the teardown from hiding that
        // failure behind a NullPointerException.
        if (app != null) {
            app.stop();
        }
    }

    // ------------------------------------------------------------------ the job

    @Test
    public void drawerListsTheBookedRidesWhichAreEditedAndCancelled() {
        app = LoggedIn.account();
        // quarter(1) picks a slot index whose neighbours are a quarter-hour away on the same day,
        // so moving the one-off ride one wheel step later lands exactly on slot n + 1.
        int n = quarter(1);
        long once = book("OT", slot(n), "Marina Bay Sands");
        // The daily series starts three slots after the one-off ride, so the list shows the
        // one-off ride in row 0 and the series below it.
        long daily = book("D", slot(n + 3), "Toa Payoh Hub");
        MyNextJourneysActivity journeys = fromDrawer();
        // The title counts rides, not series: one one-off ride plus the seven rides a daily
        // booking makes (the seven openings checked after a dismissed question) gives 8.
        assertTrue(title(journeys).contains("(8)"));
        assertEquals("Marina Bay Sands", dropoff(journeys, 0));
        assertEquals("Toa Payoh Hub", dropoff(journeys, 1));

        // the one-off ride is moved one slot later
        tap(journeys, 0, R.id.rlEditScheduledRide);
        SchedulePickerActivity picker = pickerReady();
        // Here false steps the wheel one item towards later times, as the check on slot(n + 1)
        // below shows.
        tapWheelItem(picker.findViewById(R.id.tpTimePicker), false);
        LoggedIn.press(picker.findViewById(R.id.btnSetPickupTime));
        // Waiting up to 10000 ms for the picker to finish comes before the server is read, so the
        // move has had time to reach it.
        app.until(picker::isFinishing, 10000);
        // openings reads the server, not the screen: the one-off series must hold exactly one
        // ride, now at slot n + 1.
        assertEquals(Arrays.asList(slot(n + 1)), openings(once));

        // then cancelled once the rider confirms
        tap(journeys, 0, R.id.tvCancelJourney);
        // The dialog is matched against the app's own string resource, so the check follows the
        // current wording.
        assertTrue(app.awaitDialog().contains(journeys.getString(R.string.are_you_sure_cancel_prescheduled_ride)));
        app.answer(true);
        // The server and the list are awaited separately because the screen updates
        // asynchronously; once the one-off row is gone, the daily series' first ride becomes row
        // 0.
        app.until(() -> openings(once).isEmpty(), 5000);
        app.until(() -> "Toa Payoh Hub".equals(dropoff(journeys, 0)), 5000);

        // the daily rides: the whole series (the question's two buttons read No and Yes)
        tap(journeys, 0, R.id.tvCancelJourney);
        String asked = app.awaitDialog();
        // The dialog's text carries its message first and its button labels last, so it must end
        // with No and Yes; answer(true) below picks Yes, the whole series.
        assertTrue(asked, asked.startsWith(journeys.getString(R.string.scheduler_cancel_all_in_series_msg)) && asked.endsWith("\nNo\nYes"));
        app.answer(true);
        // All seven daily openings must go, leaving nothing booked, so the screen's empty
        // container has to become visible.
        app.until(() -> openings(daily).isEmpty(), 5000);
        View empty = journeys.findViewById(R.id.my_next_journeys_empty_container);
        app.until(() -> empty.getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void nextJourneysLinkOpensTheListThroughTheMap() {
        app = LoggedIn.account();
        book("OT", slot(3), "Marina Bay Sands");
        // the app has run before (it knows the city's features); the rider left it, then follows the link
        app.launch();
        app.current(MapActivity.class).finish();
        app.settle(2000);
        // The link names the next-journeys page in its query; the list must open from it without
        // the drawer.
        app.open(DeeplinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("rider://menu?page=next_journeys_page")), true);
        MyNextJourneysActivity journeys = allRides(app.await(MyNextJourneysActivity.class));
        assertEquals("Marina Bay Sands", dropoff(journeys, 0));
        // lastIndexOf cuts the started list at the link's own DeeplinkingActivity, so the map
        // started by the earlier launch does not count; the map must have been started again on
        // the way to the list.
        assertTrue(app.started.subList(app.started.lastIndexOf(DeeplinkingActivity.class), app.started.size()).contains(MapActivity.class));
    }

    @Test
    public void offlineTheAllRidesRowSwitchesWithoutAList() {
        app = LoggedIn.account();
        // the app has run before (it knows the city's features); offline now, the rider follows the link
        app.launch();
        app.current(MapActivity.class).finish();
        app.settle(2000);
        // The network is cut only after the earlier launch, so the city's features are already
        // known and only the link's own loading runs offline.
        app.runner.network(NetworkInfo.State.DISCONNECTED);
        app.open(DeeplinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("rider://menu?page=next_journeys_page")), true);
        // allRides is not used here: it waits for a list adapter and a first row, which this
        // offline check does not expect.
        MyNextJourneysActivity journeys = app.await(MyNextJourneysActivity.class);

        // Pressing the row itself must tick its check box even though no list was loaded.
        LoggedIn.press(journeys.findViewById(R.id.llCalendarAllRides));
        app.settle(2000);
        assertTrue(((CheckBox) journeys.findViewById(R.id.cbCalendarAllRides)).isChecked());
        // Identity and isFinishing together show the press neither opened another screen nor
        // closed this one.
        assertTrue(app.current(MyNextJourneysActivity.class) == journeys && !journeys.isFinishing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void wholeSeriesFromALaterRideKeepsTheEarlierRide() {
        app = LoggedIn.account();
        // first is kept so the server's state after the partial cancel can be compared with the
        // exact opening time.
        long first = slot(2);
        long daily = book("D", first, "Toa Payoh Hub");
        MyNextJourneysActivity journeys = fromDrawer();

        // Row 1 is the series' second ride; cancelling the whole series from it removes that ride
        // and the later ones.
        tap(journeys, 1, R.id.tvCancelJourney);
        app.awaitDialog();
        app.answer(true);
        // Waiting for exactly one opening left, then matching it to first, shows the earlier ride
        // survived on the server.
        app.until(() -> openings(daily).size() == 1, 5000);
        assertEquals(Arrays.asList(first), openings(daily));
        // the list is reloaded from the server: the earlier ride shows again
        app.until(() -> title(journeys).contains("(1)") && rows(journeys) == 1, 5000);
    }

    @Test
    public void dismissingTheSeriesQuestionCancelsNothing() {
        app = LoggedIn.account();
        long daily = book("D", slot(2), "Toa Payoh Hub");
        MyNextJourneysActivity journeys = fromDrawer();

        tap(journeys, 0, R.id.tvCancelJourney);
        app.awaitDialog();
        // The dialog object is taken before dismissing it, so its state can still be checked after
        // back closes it.
        Dialog d = app.dialog();
        // Back closes the question without either button, which must count as no answer.
        d.onBackPressed();
        app.settle(2000);
        assertTrue(!d.isShowing());
        // The daily booking made seven rides, and all seven must still be on the server.
        assertEquals(7, openings(daily).size());
    }

    @Test
    public void aRideNoLongerCancellableShowsTheServersMessageThenTheListReloads() {
        app = LoggedIn.account();
        long once = book("OT", slot(2), "Marina Bay Sands");
        MyNextJourneysActivity journeys = fromDrawer();
        // meanwhile the ride is cancelled elsewhere (another phone)
        ObjectNode cancel = JSON.createObjectNode().put("prescheduled_ride_id", rideIds(once).get(0)).put("cancel_all", false);
        // The server must accept this cancel, so the app's later attempt meets a ride already
        // cancelled.
        assertTrue(app.post("/ops/rider/proposal/prescheduled/recurring/cancel", cancel).path("is_canceled").asBoolean());

        tap(journeys, 0, R.id.tvCancelJourney);
        app.awaitDialog();
        app.answer(true);
        // The second dialog carries the server's refusal for the ride cancelled behind the app's
        // back.
        assertTrue(app.awaitDialog().contains("This ride can no longer be cancelled."));
        app.answer(true);
        // After the refusal is answered the list reloads from the server, which has nothing left,
        // so the empty container must appear.
        View empty = journeys.findViewById(R.id.my_next_journeys_empty_container);
        app.until(() -> empty.getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void editingTheWholeSeriesMovesThisRideAndTheLaterOnes() {
        app = LoggedIn.account();
        // quarter(1) guarantees a bookable slot a quarter-hour earlier on the same day, so one
        // step back is exactly 900 seconds.
        long first = slot(quarter(1));
        long daily = book("D", first, "Toa Payoh Hub");
        MyNextJourneysActivity journeys = fromDrawer();

        // Row 1 is the second daily ride, the day after first.
        tap(journeys, 1, R.id.rlEditScheduledRide);
        SchedulePickerActivity picker = pickerReady();
        // Here true steps the wheel one item towards earlier times, as the expected openings below
        // show.
        tapWheelItem(picker.findViewById(R.id.tpTimePicker), true);
        LoggedIn.press(picker.findViewById(R.id.btnSetPickupTime));
        // Changing a series ride asks whether the change covers the whole series before the picker
        // closes.
        app.awaitDialog();
        app.answer(true); // the whole series

        app.until(picker::isFinishing, 10000);
        // Worked example: with first at T, the rides were T, T+86400 up to T+6*86400; editing from
        // the second ride leaves T and moves the six others 900 s earlier, so the second becomes
        // T+86400-900.
        List<Long> expected = new ArrayList<>();
        expected.add(first);
        for (int day = 1; day < 7; day++) {
            expected.add(first + day * 86400L - 900);
        }
        assertEquals(expected, openings(daily));
    }

    // ------------------------------------------------------------------ helpers

    /** The launcher run to the map, then the drawer's "Next journeys", listing every date's rides. */
    private MyNextJourneysActivity fromDrawer() {
        // Launching runs the app to the map, whose drawer holds the next-journeys entry.
        app.launch();
        app.drawer(R.id.drawer_my_next_journeys_btn);
        return allRides(app.await(MyNextJourneysActivity.class));
    }

    private MyNextJourneysActivity allRides(MyNextJourneysActivity journeys) {
        // The adapter is awaited before the all-rides row is pressed, and a first row after it, so
        // callers get a list already showing rides from every date.
        RecyclerView list = journeys.findViewById(R.id.prescheduledRides);
        app.until(() -> list.getAdapter() != null, 10000);
        LoggedIn.press(journeys.findViewById(R.id.llCalendarAllRides));
        app.until(() -> list.getChildCount() > 0, 5000);
        return journeys;
    }

    private static String title(MyNextJourneysActivity journeys) {
        return ((TextView) journeys.findViewById(R.id.tvScreenTitle)).getText().toString();
    }

    private static int rows(MyNextJourneysActivity journeys) {
        // Counts adapter items rather than laid-out views, so rows scrolled off screen count too.
        return ((RecyclerView) journeys.findViewById(R.id.prescheduledRides)).getAdapter().getItemCount();
    }

    /** The list's n-th ride, scrolled into view as the rider would. */
    private View row(MyNextJourneysActivity journeys, int n) {
        RecyclerView list = journeys.findViewById(R.id.prescheduledRides);
        // The adapter must hold more than n items before position n can be scrolled to.
        app.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > n, 5000);
        // A RecyclerView binds views only near what is on screen, so without scrolling
        // findViewHolderForAdapterPosition answers null for a far row.
        list.scrollToPosition(n);
        // Scrolling lays out on a later pass, so the holder is awaited rather than read at once.
        app.until(() -> list.findViewHolderForAdapterPosition(n) != null, 5000);
        return list.findViewHolderForAdapterPosition(n).itemView;
    }

    private String dropoff(MyNextJourneysActivity journeys, int n) {
        return ((TextView) row(journeys, n).findViewById(R.id.tvDropoffAddress)).getText().toString();
    }

    private void tap(MyNextJourneysActivity journeys, int n, int id) {
        View v = row(journeys, n).findViewById(id);
        // A missing control fails here with a clear assertion instead of a NullPointerException
        // inside press.
        assertNotNull(v);
        LoggedIn.press(v);
    }

    /**
     * The index of a bookable slot from the given one on whose neighbours are the quarter-hours just before and after
     * it on the same day here, so that one step of the time wheel moves a ride by a quarter-hour whatever the time now.
     */
    private int quarter(int from) {
        // The server's whole slot list, in epoch seconds, is fetched once per call.
        JsonNode ts = app.post("/ops/rider/proposal/prescheduled/timeslots", JSON.createObjectNode()).get("timeslot_opening_ts");
        // n starts at 1 or more because slot n - 1 is read, and stops while n + 1 is still inside
        // the list.
        for (int n = Math.max(from, 1); n + 1 < ts.size(); n++) {
            long before = ts.get(n - 1).asLong();
            long after = ts.get(n + 1).asLong();
            // Worked example: openings t-900, t and t+900 on one calendar day return the index of
            // t; a gap of 1800 on either side, or t+900 falling after midnight, moves on to the
            // next n.
            if (ts.get(n).asLong() - before == 900 && after - ts.get(n).asLong() == 900 && day(before) == day(after)) {
                return n;
            }
        }
        // With no such slot the test fails at once instead of booking a time one wheel step cannot
        // reach.
        throw new AssertionError("no quarter-hour slot");
    }

    private static int day(long epochSeconds) {
        // Calendar.getInstance() uses the default time zone, so the same day means the local day
        // of the JVM running the test.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(epochSeconds * 1000);
        return c.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** The n-th bookable time slot the server offers (epoch seconds). */
    private long slot(int n) {
        // Each call posts for the list afresh and indexes it, so index n counts from the first
        // slot the server offers at that moment.
        return app.post("/ops/rider/proposal/prescheduled/timeslots", JSON.createObjectNode()).get("timeslot_opening_ts").get(n).asLong();
    }

    /** Books through the server's API (OT once, D daily) from ION Orchard; answers the series id. */
    private long book(String type, long opening, String to) {
        ObjectNode b = JSON.createObjectNode();
        ObjectNode sd = b.putObject("prescheduled_recurring_series_details");
        // Every booking starts at the same origin; only the destination and its coordinates
        // change.
        sd.putObject("origin").put("geocoded_addr", "ION Orchard").putObject("latlng").put("lat", 1.3040).put("lng", 103.8318);
        ObjectNode dest = sd.putObject("destination").put("geocoded_addr", to);
        // Destinations starting with "Marina" get one coordinate pair and all others the second,
        // so a new destination needs its own branch here.
        if (to.startsWith("Marina")) {
            dest.putObject("latlng").put("lat", 1.2834).put("lng", 103.8607);
        } else {
            dest.putObject("latlng").put("lat", 1.3343).put("lng", 103.8500);
        }
        sd.put("n_passengers", 1).put("recurring_series_type", type);
        // The opening time sits on the ride details, not the series; for a daily series it is the
        // first ride's opening, as the checks against first show.
        b.putObject("prescheduled_recurring_series_ride_details").put("opening_timeslot_ts", opening);
        JsonNode answer = app.post("/ops/rider/proposal/prescheduled/recurring/book", b);
        // The whole answer is the assertion's message, so a refused booking shows the server's
        // reply.
        assertTrue(answer.toString(), answer.has("prescheduled_recurring_series"));
        return answer.get("prescheduled_recurring_series").get("id").asLong();
    }

    private List<JsonNode> rides(long seriesId) {
        List<JsonNode> out = new ArrayList<>();
        // The server answers every recurring ride the account has; the filter keeps the given
        // series only.
        for (JsonNode r : app.post("/ops/rider/ride/prescheduled/recurring/get", JSON.createObjectNode()).get("prescheduled_recurring_series_rides")) {
            if (r.get("prescheduled_recurring_series_id").asLong() == seriesId) {
                out.add(r);
            }
        }
        return out;
    }

    /** The opening times of the series' rides still booked on the server, in order. */
    private List<Long> openings(long seriesId) {
        List<Long> out = new ArrayList<>();
        for (JsonNode r : rides(seriesId)) {
            out.add(r.get("prescheduled_recurring_series_ride_details").get("opening_timeslot_ts").asLong());
        }
        // sort(null) uses natural Long order, so results compare earliest first whatever order the
        // server sends.
        out.sort(null);
        return out;
    }

    private List<Long> rideIds(long seriesId) {
        List<Long> out = new ArrayList<>();
        for (JsonNode r : rides(seriesId)) {
            // Unlike openings, ids keep the server's order; get(0) is taken only on a one-ride
            // series.
            out.add(r.get("id").asLong());
        }
        return out;
    }

    private SchedulePickerActivity pickerReady() {
        SchedulePickerActivity picker = app.await(SchedulePickerActivity.class);
        // The picker activity can exist before its time chooser is shown, so the chooser's
        // visibility is awaited before the wheel is touched.
        View chooser = picker.findViewById(R.id.rlSchedulerView);
        app.until(() -> chooser.getVisibility() == View.VISIBLE, 10000);
        return picker;
    }
}
