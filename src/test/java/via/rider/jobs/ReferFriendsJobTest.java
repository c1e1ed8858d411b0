/*
 * Checks the refer-friends screen end to end. Each test logs in through LoggedIn, opens the screen
 * from the drawer and waits for its progress layout to go. It then taps a share button and
 * inspects the single intent that left the app. The referral code read from the account at login
 * is the value every shared text must carry. With the server stopped before opening, the promo
 * line must show the app's own text instead of the server's.
 */
package via.rider.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.activities.SpreadTheLoveActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: refer friends (SpreadTheLoveActivity from the map's drawer): the share configuration comes from the server
 * and each share button sends it to another app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferFriendsJobTest {

    private LoggedIn app;
    private SpreadTheLoveActivity screen;
    private String referral;

    @Before
    public void logIn() {
        app = LoggedIn.start();
        // The code is read before any screen opens, so every share assertion compares against the
        // account's value as the server holds it.
        referral = app.account("referral_code").asText();
    }

    private void open() {
        app.drawer(R.id.drawer_share_btn);
        screen = app.await(SpreadTheLoveActivity.class);
        // Waits up to 10 seconds for the progress layout to stop being visible; assertions made
        // earlier would read the screen before its configuration had arrived.
        app.until(() -> screen.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 10000);
    }

    @After
    public void stop() {
        app.stop();
    }

    private Intent share(int button) {
        // The count before the click marks where the new intent lands in app.outside. The one
        // returned is therefore the one this tap produced, even after an earlier share in the same
        // test, as in the email-then-chooser test.
        int before = app.outside.size();
        LoggedIn.click(screen, button);
        app.settle(3000);
        // Exactly one new intent is required: none, or two, fails here rather than passing a wrong
        // intent on.
        assertEquals("one intent to another app", before + 1, app.outside.size());
        return app.outside.get(before);
    }

    @Test
    public void shareBySms() {
        open();
        assertEquals("Give S$10.00, get S$10.00",
                ((TextView) screen.findViewById(R.id.promo_refer_friends)).getText().toString());
        Intent sms = share(R.id.share_via_sms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(referral));
    }

    @Test
    public void shareByEmailAndByAnyApp() {
        open();
        Intent mail = share(R.id.share_via_email);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(LoggedIn.FIRST + " sent you a free ride", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(referral));

        Intent chooser = share(R.id.share_via_general);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the action and referral
        // checks are made on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(referral));
    }

    @Test
    public void withoutTheServersConfigurationTheAppsOwnTextShows() {
        // Stopping the server before opening makes the configuration request fail, which is what
        // brings out the fallback text.
        app.server.stop();
        open();
        assertEquals("Share your code with friends. When they take their first ride, you both get credit.",
                ((TextView) screen.findViewById(R.id.promo_refer_friends)).getText().toString());
    }
}
