/*
 * Checks that a booked ride reaches the drawer badge only through the app's own path. The ride is
 * booked through the server's API before the app starts, and then the map is launched. The test
 * then waits for the badge on the map's drawer to become visible. The runner is made inside the
 * test, so the teardown has to handle a runner that was never set.
 */
package via.rider.eventbus;

import android.app.Activity;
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
import via.rider.activities.MapActivity;

import static org.junit.Assert.assertTrue;

/**
 * The event bus as the app wires it (EventBusPoster over the library's bus): an event posted in one part of the app
 * reaches a subscriber in another. The map posts the number of booked rides it hears from the heartbeat
 * (PositionEvent); the drawer (NavigationDrawerFragment, registered while it lives) shows it on its Next journeys item,
 * and learns it from nowhere else.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * Left null if the test fails before creating it, which is why the teardown checks it.
     */
    private AppRunner runner;

    @After
    public void tearDown() {
        if (runner != null) {
            runner.stop();
        }
    }

    @Test
    public void bookedRideCountPostedByTheMapReachesTheDrawerBadge() throws Exception {
        runner = new AppRunner();
        // Logs in through the HTTP API, not the screens; the returned identity node is reused as
        // whos_asking in every booking request.
        JsonNode who = runner.loginByApi("bus@example.org");
        // Booked before launch, so the count is already on the server when the map's heartbeat
        // first asks.
        bookOneRide(who);

        Activity map = runner.launch();
        assertTrue(AppRunner.describe(map), map instanceof MapActivity);
        TextView badge = map.findViewById(R.id.tvDrawerNextJourneysBadge);
        // The badge starts hidden and shows only once the posted count reaches the drawer;
        // runUntil gives up after 10000 ms and returns false.
        assertTrue("the drawer badge did not hear the count",
                runner.runUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
        assertTrue(badge.getText().toString(), badge.getText().toString().contains("1"));
    }

    /** One ride booked (a one-off series) through the server's API, at the first time slot it offers. */
    private void bookOneRide(JsonNode who) {
        ObjectMapper json = new ObjectMapper();
        ObjectNode q = json.createObjectNode();
        q.set("whos_asking", who);
        // The opening passed on to booking is the element at index 2 of the server's
        // timeslot_opening_ts array, so that answer must list at least three openings.
        long opening = runner.post("/ops/rider/proposal/prescheduled/timeslots", q).get("timeslot_opening_ts").get(2).asLong();
        ObjectNode b = json.createObjectNode();
        b.set("whos_asking", who);
        ObjectNode series = b.putObject("prescheduled_recurring_series_details");
        series.putObject("origin").putObject("latlng").put("lat", 1.3040).put("lng", 103.8318);
        series.putObject("destination").putObject("latlng").put("lat", 1.3343).put("lng", 103.8500);
        series.put("n_passengers", 1).put("recurring_series_type", "OT");
        b.putObject("prescheduled_recurring_series_ride_details").put("opening_timeslot_ts", opening);
        // The booking answer is not read; the test only needs the server to hold one booked ride.
        runner.post("/ops/rider/proposal/prescheduled/recurring/book", b);
    }
}
