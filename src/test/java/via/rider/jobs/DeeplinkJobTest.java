/*
 * Checks that links and push extras handed to DeeplinkingActivity reach the right screen, for
 * riders logged in and logged out. @Before makes a fresh account and @After stops the app.
 * follow() wraps a link in an ACTION_VIEW intent and opens it in the chosen login state.
 * onboardingShows() is the condition polled while a logged-out rider is led to the welcome
 * screens.
 */
package via.rider.jobs;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.activities.DeeplinkingActivity;
import via.rider.activities.HistoryActivity;
import via.rider.activities.HomeActivity;
import via.rider.activities.LoginActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.PromoCodesActivity;
import via.rider.fragments.OnboardingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: deeplinks and push (DeeplinkingActivity, then HomeActivity and the map, which opens the page through
 * util.DeepLinkRouter): a page link or a push's page extra opens its screen; a logged-out rider is sent to log in;
 * a wrong link shows the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkJobTest {

    private LoggedIn app;

    @Before
    public void account() {
        app = LoggedIn.account();
    }

    @After
    public void stop() {
        app.stop();
    }

    private void follow(String link, boolean loggedIn) {
        app.open(DeeplinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), loggedIn);
    }

    /**
     * True only when the current activity is HomeActivity and one of its fragments is a visible
     * OnboardingFragment. Any other activity gives false, so it can be polled safely while screens
     * change.
     */
    private boolean onboardingShows() {
        if (!(app.runner.current() instanceof HomeActivity)) {
            return false;
        }
        for (Fragment f : ((HomeActivity) app.runner.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof OnboardingFragment && f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void promoLinkOpensThePromoScreenWithItsCode() {
        follow("rider://menu?page=promo_code_page&promo_code=RIDE5", true);
        PromoCodesActivity promo = app.await(PromoCodesActivity.class);
        assertEquals("RIDE5", ((TextView) promo.findViewById(R.id.promo_code_et)).getText().toString());
        // The promo screen must be reached by way of the map, not opened on its own.
        assertTrue("through the launcher and the map", app.started.contains(MapActivity.class));
    }

    @Test
    public void pushWithAPageOpensItsScreen() {
        // A push carries no URI; the page comes only as the "page" extra on an otherwise empty
        // intent.
        Intent push = new Intent();
        push.putExtra("page", "history_page");
        app.open(DeeplinkingActivity.class, push, true);
        app.await(HistoryActivity.class);
    }

    @Test
    public void loggedOutRiderIsSentToLogIn() {
        follow("rider://menu?page=history_page", false);
        assertEquals("Please log in to continue.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        // Accepting the prompt leads to onboarding. After 2000 ms more, the history page the link
        // asked for must still not have been started.
        app.until(this::onboardingShows, 20000);
        app.settle(2000);
        assertFalse(app.started.contains(HistoryActivity.class));
    }

    @Test
    public void loggedOutProposalLinkShowsTheProposalAfterLogIn() {
        // Both origin and destination are given. After logging in through onboarding's login
        // button, the map's confirm button must read "Book…", so the link's proposal survived the
        // login.
        follow("rider://proposal?origin=ION%20Orchard&destination=Marina%20Bay%20Sands", false);
        assertEquals("Please log in to see your ride proposal.", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        app.until(this::onboardingShows, 20000);
        LoggedIn.click(app.runner.current(), R.id.btnLogin);
        LoginActivity login = app.await(LoginActivity.class);
        LoggedIn.type(login, R.id.etEmail, app.email);
        LoggedIn.type(login, R.id.etPassword, LoggedIn.PASSWORD);
        LoggedIn.click(login, R.id.tvNext);
        MapActivity map = app.await(MapActivity.class);
        View book = map.findViewById(R.id.confirm_proposal_button);
        app.until(() -> book.isShown() && ((TextView) book).getText().toString().startsWith("Book"), 20000);
    }

    @Test
    public void wrongLinkShowsTheMessage() {
        // The same proposal link without a destination is the invalid case; the map opens and
        // shows the message.
        follow("rider://proposal?origin=ION%20Orchard", true);
        app.await(MapActivity.class);
        assertEquals("This link is not valid.", app.awaitDialog().split("\n")[0]);
    }

    @Test
    public void rateLinkWithABadRideIdOpensTheStore() {
        // A ride_id that isn't a number leads out of the app to the store page, read as the last
        // outside intent.
        follow("rider://menu?page=rate_ride_page&ride_id=abc", true);
        app.settle(3000);
        assertEquals("market://details?id=" + app.runner.app.getPackageName(), app.lastOutside().getDataString());
    }
}
