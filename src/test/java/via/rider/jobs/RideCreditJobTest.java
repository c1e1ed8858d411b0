/*
 * Drives the ride-credit screen against the test server. Each test logs in, opens the screen from
 * the drawer and waits until loading is done and the S$20 package is listed. It then taps through
 * confirmation dialogs and checks both the credit the server stores and the balance shown.
 * Purchases are refused unless a test calls setPurchasesAccepted(true) first, so the declined path
 * needs no setup. Auto-refill is checked by reading do_auto_refill from the account after each
 * confirmed or cancelled toggle.
 */
package via.rider.jobs;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import singapore.lta.R;
import via.rider.activities.RideCreditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: ride credit (RideCreditActivity from the map's drawer): the packages the server offers, buying one through
 * the server's purchase endpoint (declined unless the test lets billing accept it), and auto-refill kept on the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class RideCreditJobTest {

    /**
     * Every purchase test taps this package, and open() waits for this text too. If the server
     * stops listing it, open() waits out its full 15 seconds.
     */
    private static final String PACKAGE = "Pay S$20.00, get S$22.00";

    private LoggedIn app;

    @Before
    public void logIn() {
        app = LoggedIn.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    private RideCreditActivity open() {
        app.drawer(R.id.drawer_ridecredits_btn);
        RideCreditActivity screen = app.await(RideCreditActivity.class);
        // The wait ends only when the progress layout is hidden and the package text is on screen,
        // up to 15 seconds.
        app.until(() -> screen.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                && app.screen().contains(PACKAGE), 15000);
        return screen;
    }

    private long credit() {
        // Credit is read from the server in cents: the S$22.00 package gives 2200.
        return app.server.creditCents(app.email);
    }

    @Test
    public void buyRideCredit() {
        app.server.setPurchasesAccepted(true);
        RideCreditActivity screen = open();
        assertTrue(app.screen(), app.screen().contains("Pay S$50.00, get S$57.50"));

        app.tap(PACKAGE);
        // Only the first line of the dialog text is compared, so any text below the question does
        // not affect the check.
        assertEquals("Buy S$22.00 of ride credit for S$20.00?", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertEquals("S$22.00 of ride credit added", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertEquals(2200, credit());
        assertEquals("S$22.00", ((TextView) screen.findViewById(R.id.ride_credit_balance)).getText().toString());
    }

    @Test
    public void purchaseIsDeclinedUnlessBillingAccepts() {
        RideCreditActivity screen = open();
        app.tap(PACKAGE);
        app.awaitDialog();
        app.answer(true);
        // The dialog text is the assertion message, so a failure shows what the dialog said
        // instead of "declined".
        assertTrue(app.awaitDialog(), app.dialogText().contains("declined"));
        app.answer(true);
        assertEquals(0, credit());
        assertEquals("S$0.00", ((TextView) screen.findViewById(R.id.ride_credit_balance)).getText().toString());
    }

    @Test
    public void cancellingTheConfirmationBuysNothing() {
        app.server.setPurchasesAccepted(true);
        open();
        app.tap(PACKAGE);
        app.awaitDialog();
        // Answering no must leave credit at zero and must not block the next tap, which has to
        // open a fresh confirmation.
        app.answer(false);
        assertEquals(0, credit());
        app.tap(PACKAGE);
        assertTrue("a new purchase can start after a cancel", app.dialogText().contains("Buy S$22.00"));
    }

    @Test
    public void autoRefillIsSwitchedOnTheServerAfterConfirmation() {
        RideCreditActivity screen = open();
        View box = screen.findViewById(R.id.billing_auto_refill);
        LoggedIn.press(box);
        assertEquals("low balance: the server's confirmation text", "Turn on auto-refill?",
                app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertEquals("Auto-refill is on.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertTrue(app.account("account_balance").path("do_auto_refill").asBoolean());

        // A second press toggles auto-refill back through the same confirmation, and the server's
        // flag must then read false.
        LoggedIn.press(box);
        app.awaitDialog();
        app.answer(true);
        assertFalse(app.account("account_balance").path("do_auto_refill").asBoolean());
    }

    @Test
    public void cancelledAutoRefillConfirmationLeavesItOff() {
        RideCreditActivity screen = open();
        LoggedIn.press(screen.findViewById(R.id.billing_auto_refill));
        app.awaitDialog();
        app.answer(false);
        // A cancelled confirmation must revert the checkbox on screen as well as leave the
        // server's flag off.
        assertFalse(((android.widget.Checkable) screen.findViewById(R.id.billing_auto_refill)).isChecked());
        assertFalse(app.account("account_balance").path("do_auto_refill").asBoolean());
    }
}
