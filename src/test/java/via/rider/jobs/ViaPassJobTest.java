/*
 * Drives the ride-pass screen under Robolectric: each test logs in, opens the screen from the
 * drawer, taps a plan or the auto-renew controls, answers each dialog and checks both the screen
 * text and the account fields read back through app.account. Only the tests that call
 * app.server.setPurchasesAccepted(true) see a purchase go through.
 */
package via.rider.jobs;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import singapore.lta.R;
import via.rider.activities.ViaPassActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: the ride pass (ViaPassActivity from the map's drawer): the plans the server offers, buying one through the
 * server's purchase endpoint (declined unless the test lets billing accept it), and auto-renew kept on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ViaPassJobTest {

    /**
     * The plan tapped in buy() and expected to stay listed after a decline; the confirmation title
     * in buy() spells out the same text, so the two change together.
     */
    private static final String PLAN = "Pass, 7 days for S$49.00";

    private LoggedIn app;

    @Before
    public void logIn() {
        // Each test gets its own LoggedIn, and stop() in the @After method runs even when the test
        // fails.
        app = LoggedIn.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    private ViaPassActivity open() {
        app.drawer(R.id.drawer_via_pass_btn);
        ViaPassActivity screen = app.await(ViaPassActivity.class);
        // Waits up to 15000 ms for the progress layout to stop being visible, so callers read the
        // plan list only after loading ends.
        app.until(() -> screen.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 15000);
        return screen;
    }

    private void buy() {
        app.tap(PLAN);
        // Only the dialog's first line is compared; anything after the first newline is ignored.
        assertEquals("Buy Pass, 7 days for S$49.00?", app.awaitDialog().split("\n")[0]);
        app.answer(true);
    }

    private void tapAutoRenew(ViaPassActivity screen) {
        LoggedIn.click(screen, R.id.rlAutoRenewInfo);
        // The check is clicked only after tapping the info row and letting the app settle for 2000
        // ms; the last test later clicks the check on its own.
        app.settle(2000);
        LoggedIn.click(screen, R.id.ivCheckAutoRenew);
    }

    @Test
    public void buyAPass() {
        app.server.setPurchasesAccepted(true);
        open();
        assertTrue(app.screen(), app.screen().contains("Pass, 30 days for S$149.00"));
        buy();
        assertEquals("Thank you!", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        // The screen may update after the dialog closes, hence the wait of up to 10000 ms before
        // reading the active_subscription title.
        app.until(() -> app.screen().contains("Pass, 7 days"), 10000);
        assertEquals("Pass, 7 days", app.account("active_subscription").path("title").asText());
    }

    @Test
    public void purchaseIsDeclinedUnlessBillingAccepts() {
        open();
        buy();
        // Passing the dialog text as the assertion message shows what the dialog said if the check
        // fails.
        assertTrue(app.awaitDialog(), app.dialogText().contains("declined"));
        app.answer(true);
        assertTrue(app.account("active_subscription").isMissingNode());
        assertTrue("the plans stay offered", app.screen().contains(PLAN));
    }

    @Test
    public void autoRenewNeedsAPass() {
        ViaPassActivity screen = open();
        tapAutoRenew(screen);
        assertEquals("Turn on auto-renew of Ride pass?", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertTrue(app.awaitDialog(), app.dialogText().contains("Buy a pass first"));
        app.answer(true);
        // Refusing turns the visible switch back off as well as leaving the server flag false.
        assertFalse("the switch goes back", ((android.widget.Checkable) screen.findViewById(R.id.ivCheckAutoRenew)).isChecked());
        assertFalse(app.account("auto_renew_subscription").asBoolean());
    }

    @Test
    public void aPassIsBoughtWithAutoRenewWhichSwitchesOnTheServer() {
        app.server.setPurchasesAccepted(true);
        ViaPassActivity screen = open();
        buy();
        app.awaitDialog();
        app.answer(true);
        // The purchase alone turns auto-renew on in the account, before any switch is touched.
        assertTrue("a pass is bought renewing", app.account("auto_renew_subscription").asBoolean());

        tapAutoRenew(screen);
        assertEquals("Turn off auto-renew of Ride pass?", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertEquals("Auto-renew is off.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertFalse(app.account("auto_renew_subscription").asBoolean());

        LoggedIn.click(screen, R.id.ivCheckAutoRenew);
        assertEquals("Turn on auto-renew of Ride pass?", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertEquals("Your pass will renew automatically.", app.awaitDialog().split("\n")[0]);
        // The flag is already true when the confirmation appears; that last dialog is left
        // unanswered.
        assertTrue(app.account("auto_renew_subscription").asBoolean());
    }
}
