/*
 * Drives the settings screen of a logged-in app under Robolectric. The setup starts the screen
 * directly and reaches its preference fragment, so each test can change preferences the way the
 * screen's own widgets would. Results are read back from the default shared preferences, the
 * fragment's summaries, the feature toggle and credentials repositories, or the list of started
 * activities. A custom URL pointed at a second running server makes the app fetch toggles from it,
 * a URL whose port was just freed brings up an unreachable-server dialog, and saving clears the
 * stored credentials and starts the home screen.
 */
package via.rider.jobs;

import android.app.Fragment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import singapore.lta.R;
import standin.StandInServer;
import via.rider.activities.HomeActivity;
import via.rider.activities.SettingsActivity;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FeatureToggleRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: the settings screen (SettingsActivity; nothing in the app opens it, so it is started directly): the server
 * list, a custom server URL checked for reachability, after which the feature toggles are fetched from it, and
 * leaving through save, which restarts the app logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Created anew in openSettings and stopped in stop, so no app state crosses from one test to
     * the next.
     */
    private LoggedIn app;
    private SettingsActivity settings;
    private PreferenceFragment fragment;

    @Before
    public void openSettings() {
        app = LoggedIn.account();
        app.open(SettingsActivity.class, null, true);
        settings = app.await(SettingsActivity.class);
        Fragment f = settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        // The cast holds only while settings_fragment hosts a PreferenceFragment; otherwise every
        // test fails here in setup with a ClassCastException.
        fragment = (PreferenceFragment) f;
    }

    @After
    public void stop() {
        app.stop();
    }

    private String baseUrl() {
        // Reads the key that both the server list and the custom URL write; null means nothing has
        // been stored under it yet.
        return PreferenceManager.getDefaultSharedPreferences(app.runner.app).getString("pref_server_base_url", null);
    }

    /** What the custom URL's edit dialog does when the rider confirms a text. */
    private void enterCustomUrl(String url) {
        ((EditTextPreference) fragment.findPreference("pref_custom_server_base_url")).setText(url);
        // Up to 5000 ms lets the app react to the new text, including its reachability check,
        // before the caller asserts.
        app.settle(5000);
    }

    @Test
    public void customServerUrl() throws Exception {
        StandInServer other = StandInServer.start();
        try {
            // The harness's own server is stopped first, so a toggle that turns on afterwards can
            // only have come from the other server.
            app.server.stop();
            enterCustomUrl(other.baseUrl());
            assertEquals(other.baseUrl(), baseUrl());
            assertEquals("Custom", fragment.findPreference("pref_server_base_url").getSummary().toString());
            // Polled for up to 10000 ms because the toggles are fetched asynchronously after the
            // URL has been accepted.
            app.until(() -> new FeatureToggleRepository(app.runner.app).showNotificationsCenter(), 10000);
            // The progress view being gone shows that the check and the fetch have both finished.
            assertEquals(View.GONE, settings.findViewById(R.id.settings_progress).getVisibility());
        } finally {
            other.stop();
        }
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port; try-with-resources closes the socket
        // at once, so the URL built below points at a port with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        enterCustomUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
        // Only the first line of the dialog text is compared.
        assertEquals("The server is not reachable.", app.awaitDialog().split("\n")[0]);
        // The toggle stays false because nothing was fetched from the unreachable URL.
        assertFalse(new FeatureToggleRepository(app.runner.app).showNotificationsCenter());
    }

    @Test
    public void serverFromTheList() {
        ListPreference list = (ListPreference) fragment.findPreference("pref_server_base_url");
        // Picks the entry at index 1, which the test expects to store the local URL asserted
        // below.
        list.setValue(list.getEntryValues()[1].toString());
        app.settle(2000);
        assertEquals("http://localhost:8080/", baseUrl());
        assertEquals("Local stand-in server", list.getSummary().toString());
    }

    @Test
    public void savingRestartsTheAppLoggedOut() {
        LoggedIn.click(settings, R.id.save_button);
        app.settle(5000);
        // Saving must remove the stored session, so getCredentials returns an empty Optional.
        assertFalse(new CredentialsRepository(app.runner.app).getCredentials().isPresent());
        // started holds the activity classes that were launched; its text serves as the failure
        // message.
        assertTrue(app.started.toString(), app.started.contains(HomeActivity.class));
    }
}
