/*
 * Tests the ride history screens for an account made in @Before. takeARideThenLogIn() has a ride
 * taken, keeps its id in rideId and then launches the app. openRide() goes from the drawer to the
 * history list, waits for the ride's destination to appear and opens its details. A test that
 * needs no ride calls launch() directly.
 */
package via.rider.jobs;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import singapore.lta.R;
import via.rider.activities.HistoryActivity;
import via.rider.activities.HistoryDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: history (HistoryActivity from the map's drawer, HistoryDetailsActivity): the rides taken, their details and
 * receipt, and contact about a ride by email.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    private LoggedIn app;
    /**
     * Set only by takeARideThenLogIn(); contactAboutARide looks for it in the mail body.
     */
    private long rideId;

    @Before
    public void account() {
        app = LoggedIn.account();
    }

    private void takeARideThenLogIn() {
        rideId = app.takeRide();
        app.launch();
    }

    @After
    public void stop() {
        app.stop();
    }

    private HistoryDetailsActivity openRide() {
        app.drawer(R.id.drawer_history_btn);
        app.await(HistoryActivity.class);
        app.until(() -> app.screen().contains("Marina Bay Sands"), 15000);
        app.tap("Marina Bay Sands");
        return app.await(HistoryDetailsActivity.class);
    }

    @Test
    public void rideDetailsAndReceipt() {
        takeARideThenLogIn();
        // The payment history is asked for with an empty body. Its first event must be the ride,
        // and its direct_amount_str is the text the details screen must show.
        JsonNode ride = app.post("/ops/rider/payment/history", new ObjectMapper().createObjectNode())
                .path("payment_events").get(0);
        assertEquals("RIDE", ride.path("event_type").asText());

        openRide();
        String screen = app.screen();
        assertTrue(screen, screen.contains("ION Orchard"));
        assertTrue(screen, screen.contains("Marina Bay Sands"));
        assertTrue("the amount charged to the card: " + screen, screen.contains(ride.path("direct_amount_str").asText()));
        assertTrue("a fare reads as charged, not refunded: " + screen, screen.contains("Charged to Visa 1111\n-S$"));
        assertFalse("no ride credit was used: " + screen, screen.contains("Ride credit"));
    }

    @Test
    public void contactAboutARide() {
        takeARideThenLogIn();
        shadowOf(app.runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HistoryDetailsActivity details = openRide();
        LoggedIn.click(details, R.id.history_details_contact_us);
        app.until(() -> !app.outside.isEmpty(), 10000);

        // The last outside intent is a chooser, and the mail itself is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("the server's support address", "support@example.com", mail.getData().getSchemeSpecificPart());
        // The body must hold the ride id's decimal text, Base64-encoded from UTF-8 bytes. DEFAULT
        // ends with a newline, hence trim(): id 42 gives "42", which encodes to "NDI=\n" and is
        // searched for as "NDI=".
        String encodedId = Base64.encodeToString(String.valueOf(rideId).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(encodedId.trim()));
    }

    @Test
    public void withoutRidesTheWelcomeShows() {
        // No ride is taken first, so the list shows its empty-state message instead of rows.
        app.launch();
        app.drawer(R.id.drawer_history_btn);
        app.await(HistoryActivity.class);
        app.until(() -> app.screen().contains("Your rides will show up here."), 10000);
    }
}
