/*
 * Checks the promo-code screen against the server: the rider's ride credit and account flags are
 * read back after each code is submitted. Before every test the rider is logged in and the screen
 * is opened from the drawer. submit() types a code, presses Done, and waits for the server's
 * answer to arrive as a dialog or an inline error.
 */
package via.rider.jobs;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.activities.MapActivity;
import via.rider.activities.PromoCodesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job: promo codes (PromoCodesActivity from the map's drawer): a code the server knows is applied and its message
 * shows; an unknown code shows the server's error; an empty field is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeJobTest {

    /**
     * Created in logIn() before each test and stopped after it.
     */
    private LoggedIn app;
    /**
     * The promo screen that is open. aCodeIsUsedOnce replaces it when it opens the screen a second
     * time.
     */
    private PromoCodesActivity screen;

    @Before
    public void logIn() {
        app = LoggedIn.start();
        app.drawer(R.id.drawer_promocodes_btn);
        screen = app.await(PromoCodesActivity.class);
    }

    @After
    public void stop() {
        app.stop();
    }

    private void submit(String code) {
        LoggedIn.type(screen, R.id.promo_code_et, code);
        LoggedIn.click(screen, R.id.toolbarDone);
        // A fixed five-second wait, since the reply comes asynchronously and may be a dialog or
        // nothing at all.
        app.settle(5000);
    }

    @Test
    public void applyAPromoCode() {
        submit("RIDE5");
        assertEquals("S$5.00 of ride credit was added to your account.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        // The credit is held in cents, so the S$5.00 in the message is 500.
        assertEquals(500L, (long) app.server.creditCents(app.email));
        assertTrue("the screen closes", screen.isFinishing());
        app.current(MapActivity.class);
    }

    @Test
    public void unknownCodeShowsTheServersError() {
        submit("NOSUCHCODE");
        assertEquals("This promo code is not valid.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        assertFalse("the rider stays to correct the code", screen.isFinishing());
        // Done stays enabled after the error, so the rider can correct the code and send it again.
        assertTrue(screen.findViewById(R.id.toolbarDone).isEnabled());
        assertEquals(0L, (long) app.server.creditCents(app.email));
    }

    @Test
    public void aCodeIsUsedOnce() {
        submit("RIDE5");
        app.awaitDialog();
        app.answer(true);
        app.drawer(R.id.drawer_promocodes_btn);
        screen = app.await(PromoCodesActivity.class);
        // The second try is in lower case, yet the server still counts it as the same code. The
        // credit stays at the 500 from the first use.
        submit("ride5");
        assertEquals("You have already used this promo code.", app.awaitDialog().split("\n")[0]);
        assertEquals(500L, (long) app.server.creditCents(app.email));
    }

    @Test
    public void wavCodeOffersItsLink() {
        submit("WAVRIDER");
        assertEquals("Wheelchair accessible rides are now on for your account.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        // Confirming the message opens a link outside the app, and that link is the server's FAQ
        // address.
        assertEquals(app.server.baseUrl() + "/account/rider/legal/faq/get", app.lastOutside().getDataString());
        assertTrue(screen.isFinishing());
        assertTrue(app.account("rider_profile").path("is_wav_required").asBoolean());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoggedIn.click(screen, R.id.toolbarDone);
        app.settle(2000);
        TextView error = screen.findViewById(R.id.promo_code_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("This field is required", error.getText().toString());
        // With the field empty the error shows inline, no dialog appears, and the credit stays at
        // zero.
        assertNull("nothing was sent", app.dialog());
        assertEquals(0L, (long) app.server.creditCents(app.email));
    }
}
