/*
 * Drives the app's start through AccountScreens in three setups: no stored session, a session
 * saved from a real login on the server (with and without network), and a session the server never
 * issued. Each test puts its setup in place before launching, so the splash sees it on its first
 * run. It then checks where the start lands by the activity, its fragments and texts, and what the
 * app stored afterwards. AccountScreens' stop() runs after every test.
 */
package via.rider.jobs;

import android.app.Activity;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import via.rider.AppRunner;
import via.rider.activities.HomeActivity;
import via.rider.activities.MapActivity;
import via.rider.fragments.OnboardingFragment;
import via.rider.repository.CityRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.RiderConfigurationRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1, app start: the launcher's splash, then the logged-out screen or the map. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {

    /**
     * JUnit makes a new instance of this class for each test method, so every test gets its own
     * AccountScreens, which stop() ends after it.
     */
    private final AccountScreens app = new AccountScreens();

    @After
    public void stop() {
        app.stop();
    }

    /** A rider with a stored session (logged in earlier): its id and token from the server's login. */
    private void storedSession(String email) {
        // Sets up the rider's account with this email before the login below uses the same email
        // with AccountScreens.PASSWORD; the id and auth_token of its my_identity are then saved
        // where a launch finds a stored session.
        app.account("Mia", "Lim", email, "+6591110001");
        ObjectNode body = new ObjectMapper().createObjectNode().put("email", email).put("password", AccountScreens.PASSWORD);
        // path() instead of get() gives a missing node rather than null, so a login answer without
        // my_identity saves id 0 instead of throwing here.
        JsonNode identity = app.post("/account/rider/login", body).path("my_identity");
        new CredentialsRepository(app.runner.app).saveCredentials(identity.path("id").asLong(), identity.path("auth_token").asText());
    }

    @Test
    public void loggedOutStartShowsLogInAndSignUp() {
        Activity shown = app.launch();

        // AppRunner.describe is the failure message, so a wrong landing prints the activity, its
        // visible fragments and its texts.
        assertTrue(AppRunner.describe(shown), shown instanceof HomeActivity);
        List<Fragment> fragments = ((FragmentActivity) shown).getSupportFragmentManager().getFragments();
        // Exactly one fragment, a visible OnboardingFragment, marks the logged-out screen; a
        // second fragment would fail this.
        assertTrue(AppRunner.describe(shown), fragments.size() == 1 && fragments.get(0) instanceof OnboardingFragment
                && fragments.get(0).isVisible());
        List<String> texts = AppRunner.texts(shown.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Log in") && texts.contains("Sign up"));
        // the splash asked the server for the city and kept it
        assertNotNull(new CityRepository(shown).getCity().getCityId());
    }

    @Test
    public void loggedInStartLandsOnTheMapWithTheRidersConfiguration() {
        storedSession("mia.lim@example.com");

        // HomeActivity is started directly, and the test then waits for the MapActivity it is
        // expected to open.
        app.runner.launch(HomeActivity.class, null);
        MapActivity map = app.await(MapActivity.class);

        // The default false covers an absent extra, so this holds whether the map got the extra as
        // false or not at all.
        assertFalse(map.getIntent().getBooleanExtra("via.rider.activities.MapActivity.EXTRA_START_NO_INTERNET", false));
        // the rider configuration came from the server (its legal links point at it)
        assertTrue(new RiderConfigurationRepository(map).getTermsOfUseLink().startsWith(app.server.baseUrl()));
    }

    @Test
    public void loggedInStartWithoutNetworkOpensTheMapOffline() {
        storedSession("mia.offline@example.com");
        // Every network is set to DISCONNECTED before the launch, so the splash's first check
        // already sees the rider offline.
        app.runner.network(NetworkInfo.State.DISCONNECTED);

        app.runner.launch(HomeActivity.class, null);
        MapActivity map = app.await(MapActivity.class);

        assertTrue(map.getIntent().getBooleanExtra("via.rider.activities.MapActivity.EXTRA_START_NO_INTERNET", false));
    }

    @Test
    public void expiredSessionShowsTheLoggedOutScreenAndDropsTheSession() {
        // An id and token the server never issued, which the start must treat as an expired
        // session.
        new CredentialsRepository(app.runner.app).saveCredentials(4242L, "a-token-the-server-never-gave");

        Activity shown = app.launch();

        assertTrue(AppRunner.describe(shown), shown instanceof HomeActivity);
        // Only the dialog's first line is compared; splitting on newline drops anything below the
        // message.
        assertEquals("Your session has expired. Please log in again.", AccountScreens.dialogText().split("\n")[0]);
        app.confirm();
        // Once the dialog is confirmed, the stored credentials must be gone and the activity on
        // top must show the OnboardingFragment first.
        assertFalse(new CredentialsRepository(app.runner.app).getCredentials().isPresent());
        assertTrue(AppRunner.describe(app.runner.current()),
                ((FragmentActivity) app.runner.current()).getSupportFragmentManager().getFragments().get(0) instanceof OnboardingFragment);
    }
}
