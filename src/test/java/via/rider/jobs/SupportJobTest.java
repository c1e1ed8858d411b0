/*
 * Tests the support centre that a rider reaches from the map's drawer after a ride taken through
 * the harness. The setup waits until the server's support actions are on screen; the tests then
 * tap entries by their text. Reporting a lost item runs an action on the server and returns to the
 * reloaded centre, writing to support sends a mail intent outside the app, and the questions entry
 * starts the help centre activity. The two legal links load URLs built from the server's base URL
 * into a web view.
 */
package via.rider.jobs;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import singapore.lta.R;
import via.rider.activities.LegalAgreementsWebViewActivity;
import via.rider.activities.SupportActionActivity;
import via.rider.activities.SupportCenterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: support (SupportCenterActivity from the map's drawer, SupportActionActivity, the help centre and the legal
 * web pages): the support actions come from the server, one is executed on the server, FAQ and legal pages open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SupportJobTest {

    private LoggedIn app;
    private SupportCenterActivity center;

    @Before
    public void takeARideThenOpenSupport() {
        app = LoggedIn.account();
        // The ride is taken before the app is launched, so the app opens on an account that
        // already has one.
        app.takeRide();
        app.launch();
        app.drawer(R.id.rlDrawerSupportCenter);
        center = app.await(SupportCenterActivity.class);
        // Polls up to 15 s because the actions arrive from the server after the screen has opened.
        app.until(() -> app.screen().contains("Write to us") && app.screen().contains("I lost an item"), 15000);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void reportALostItem() {
        assertTrue(app.screen(), app.screen().contains("Questions and answers"));
        app.tap("I lost an item");
        app.await(SupportActionActivity.class);
        assertTrue(app.screen(), app.screen().contains("Lost an item?"));

        app.tap("Report lost item");
        String dialog = app.awaitDialog();
        assertTrue(dialog, dialog.startsWith("Report sent"));
        // The dialog names the account's email, which the harness keeps.
        assertTrue(dialog, dialog.contains("We told your driver and will email you at " + app.email));
        app.answer(true);
        // The same centre instance must be current again after the dialog is confirmed.
        assertEquals("back on the reloaded support centre", center, app.runner.current());
    }

    @Test
    public void writeToSupport() {
        // The tap is made with the storage permission already granted.
        shadowOf(app.runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.tap("Write to us");
        // The mail intent leaves asynchronously, so the outgoing list is polled for up to 10 s.
        app.until(() -> !app.outside.isEmpty(), 10000);
        Intent mail = app.lastOutside();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address alone.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void questionsAndAnswersOpenTheHelpCentre() {
        app.tap("Questions and answers");
        // Only checks that the help centre activity class was started.
        assertTrue(app.started.toString(), app.started.contains(zendesk.support.guide.HelpCenterActivity.class));
    }

    @Test
    public void legalPagesLoadTheServersLinks() {
        LoggedIn.click(center, R.id.tvTermsOfUSe);
        LegalAgreementsWebViewActivity terms = app.await(LegalAgreementsWebViewActivity.class);
        WebView web = terms.findViewById(R.id.webview);
        // The web view's shadow records the last URL loaded: the server's base URL plus the terms
        // path.
        assertEquals(app.server.baseUrl() + "/account/rider/legal/terms/get", shadowOf(web).getLastLoadedUrl());
        // The terms screen is closed and the app settled, so the centre is in front again for the
        // second click.
        terms.finish();
        app.settle(1000);

        LoggedIn.click(center, R.id.tvPrivacyPolicy);
        LegalAgreementsWebViewActivity privacy = app.await(LegalAgreementsWebViewActivity.class);
        assertEquals(app.server.baseUrl() + "/account/rider/legal/privacy/get",
                shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
