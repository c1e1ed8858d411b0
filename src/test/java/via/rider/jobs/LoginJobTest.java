/*
 * Robolectric tests for logging in with email and password, driven through AccountScreens. Each
 * test creates an account on the server, launches the app logged out and goes to LoginActivity. It
 * then checks the saved session and greeting, the server's wrong-password dialog, or the email
 * checks made before any request is sent. stop ends the screens after each test.
 */
package via.rider.jobs;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.activities.LoginActivity;
import via.rider.activities.MapActivity;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.LoginEmailRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 5, log in with email and password, from the logged-out screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * The email of the account each test creates; the saved last-login email is compared with it.
     */
    private static final String EMAIL = "lee.wei@example.com";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own AccountScreens.
     */
    private final AccountScreens app = new AccountScreens();

    @After
    public void stop() {
        app.stop();
    }

    /** The logged-out screen, Log in tapped: the login screen. */
    private LoginActivity loginScreen() {
        // Creates the account, launches logged out and taps Log in; await fails unless
        // LoginActivity comes up.
        app.account("Lee", "Wei", EMAIL, "+6592220002");
        app.launch();
        app.click(R.id.btnLogin);
        return app.await(LoginActivity.class);
    }

    @Test
    public void logInLandsOnTheMapLoggedIn() {
        app.account("Lee", "Wei", EMAIL, "+6592220002");
        // logIn goes through the whole login and returns the map, and a success leaves both the
        // credentials and the last email saved.
        MapActivity map = app.logIn(EMAIL, AccountScreens.PASSWORD);

        assertTrue(new CredentialsRepository(map).getCredentials().isPresent());
        assertEquals(EMAIL, new LoginEmailRepository(map).getLastLoginEmail());
        // The greeting's first line carries the account's first name.
        assertEquals("Welcome back, Lee!", app.greeting.split("\n")[0]);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndClearsThePassword() {
        LoginActivity login = loginScreen();
        AccountScreens.type(login, R.id.etEmail, EMAIL);
        AccountScreens.type(login, R.id.etPassword, "not-the-password");
        app.click(R.id.tvNext);

        // The error dialog's first line is the server's message for a wrong password.
        assertEquals("The password is wrong. Please try again.", AccountScreens.dialogText().split("\n")[0]);
        app.confirm();
        // After confirming, the password field is emptied, no session was saved and the login
        // screen is still on top.
        assertEquals("", AccountScreens.text(login, R.id.etPassword));
        assertFalse(new CredentialsRepository(login).getCredentials().isPresent());
        app.current(LoginActivity.class);
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeAnyCall() {
        LoginActivity login = loginScreen();
        AccountScreens.type(login, R.id.etEmail, "");
        AccountScreens.type(login, R.id.etPassword, AccountScreens.PASSWORD);
        // Next is disabled with an empty email, so the keyboard action on the password field is
        // the only way to run the check here.
        assertFalse("Next is disabled without an email", login.findViewById(R.id.tvNext).isEnabled());
        // the keyboard's action still validates: the email is required
        login.<android.widget.TextView>findViewById(R.id.etPassword).onEditorAction(EditorInfo.IME_NULL);
        app.settle(1000);
        assertEquals("This field is required", String.valueOf(AccountScreens.error(login, R.id.etEmail)));

        // An address with nothing after the @ is refused on Next: the field shows the error,
        // login_status stays GONE, and no dialog means no answer from the server came back.
        AccountScreens.type(login, R.id.etEmail, "lee.wei@");
        app.click(R.id.tvNext);

        assertEquals("This email address is not valid", String.valueOf(AccountScreens.error(login, R.id.etEmail)));
        assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());
        assertNull("no call, no answer", AccountScreens.dialog());
        app.current(LoginActivity.class);
    }
}
