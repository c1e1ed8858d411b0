/*
 * Opens feedback and rate-us from a logged-in map's drawer and checks the intents the app sends to
 * other apps, read back through LoggedIn's outside list and lastOutside. Offline, each tap must
 * show a dialog instead and record no outside intent.
 */
package via.rider.jobs;

import android.Manifest;
import android.content.Intent;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: app feedback and rate the app, from the map's drawer: feedback is an email to the address the server's
 * configuration gives; rating opens the store page; both need the network.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    private LoggedIn app;

    @Before
    public void logIn() {
        app = LoggedIn.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void sendFeedback() {
        // Storage is granted before the tap, so the flow runs as for a rider who has already
        // allowed it.
        shadowOf(app.runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.drawer(R.id.rlDrawerFeedbackBtn);
        // Waits up to 10 s for an outside intent to be recorded before the last one is read.
        app.until(() -> !app.outside.isEmpty(), 10000);
        Intent mail = app.lastOutside();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the address itself.
        assertEquals("the server's contact address", "support@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void rateTheApp() {
        app.drawer(R.id.rlDrawerRateUsBtn);
        // Read right after the tap without a wait: the store intent is expected at once, with the
        // app's own package name in the market URI.
        Intent store = app.lastOutside();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.runner.app.getPackageName(), store.getDataString());
    }

    @Test
    public void bothNeedTheNetwork() {
        app.runner.network(NetworkInfo.State.DISCONNECTED);
        app.drawer(R.id.rlDrawerFeedbackBtn);
        assertTrue("the no-connection dialog", !app.awaitDialog().isEmpty());
        // The first dialog is answered before the second tap reaches the drawer; by the end not
        // one intent may have gone to another app.
        app.answer(true);
        app.drawer(R.id.rlDrawerRateUsBtn);
        assertTrue("the no-connection dialog", !app.awaitDialog().isEmpty());
        assertTrue(app.outside.toString(), app.outside.isEmpty());
    }
}
