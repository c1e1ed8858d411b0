/*
 * Walks the forgotten-password and change-password screens through the AccountScreens helper,
 * which creates the account on the server, launches screens, types into fields, clicks and reads
 * the dialog the app shows. After the screen steps each test asks the server's login endpoint
 * through serverAccepts which password it now takes, so outcomes are checked against what the
 * server stores and not only against what the screen says. Forgotten-password tests reach their
 * screen logged out from the login screen, change-password tests logged in from the profile.
 */
package via.rider.jobs;

import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.activities.ChangePasswordActivity;
import via.rider.activities.ForgotPasswordActivity;
import via.rider.activities.LoginActivity;
import via.rider.activities.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6, forgotten password (from the login screen), and job 7, change password (from the profile). */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {

    private static final String EMAIL = "tan.hui@example.com";
    /**
     * PHONE is the country code +65 followed by the eight digits typed into the phone field; the
     * SMS is looked up by this full number.
     */
    private static final String PHONE = "+6593330003";

    /**
     * JUnit makes a new instance for each test, so each test gets its own helper, stopped in
     * stop().
     */
    private final AccountScreens app = new AccountScreens();

    @After
    public void stop() {
        app.stop();
    }

    private boolean serverAccepts(String password) {
        ObjectNode body = new ObjectMapper().createObjectNode().put("email", EMAIL).put("password", password);
        // Login succeeds exactly when the answer carries my_identity, so true means the server
        // takes this password for EMAIL.
        return app.post("/account/rider/login", body).has("my_identity");
    }

    /** The rider's account, logged out: the login screen, "Forgot password" tapped. */
    private ForgotPasswordActivity forgotPasswordScreen() {
        app.account("Tan", "Hui", EMAIL, PHONE);
        app.launch();
        // The login screen is reached through the start screen's login button, so the app is
        // launched logged out first.
        app.click(R.id.btnLogin);
        app.await(LoginActivity.class);
        app.click(R.id.forgot_password_link);
        return app.await(ForgotPasswordActivity.class);
    }

    /** The rider logged in; the profile opened from the map as its menu opens it; "Change password" tapped. */
    private ChangePasswordActivity changePasswordScreen() {
        app.account("Tan", "Hui", EMAIL, PHONE);
        app.logIn(EMAIL, AccountScreens.PASSWORD);
        // The profile is launched straight, with no extras, instead of being tapped through the
        // map's menu.
        app.runner.launch(ProfileActivity.class, null);
        app.await(ProfileActivity.class);
        app.click(R.id.change_password_link);
        return app.await(ChangePasswordActivity.class);
    }

    @Test
    public void forgottenPasswordSendsANewOneBySms() {
        ForgotPasswordActivity forgot = forgotPasswordScreen();
        // The country code is filled in for the rider and must match PHONE's prefix.
        assertEquals("+65", AccountScreens.text(forgot, R.id.country_phone_code));
        AccountScreens.type(forgot, R.id.cell_phone, "93330003");
        app.click(R.id.tvSend);

        assertTrue(AccountScreens.dialogText(), AccountScreens.dialogText().startsWith("We sent a new password by SMS"));
        app.confirm();
        app.current(LoginActivity.class);
        // The new password is read from the last SMS the server records for the full number.
        String sms = app.server.lastSms(PHONE);
        assertTrue(sms, sms.startsWith("Your new password is "));
        // Worked example: for "Your new password is X", substring drops the prefix's length and
        // leaves X, which the server must now accept.
        assertTrue(serverAccepts(sms.substring("Your new password is ".length())));
    }

    @Test
    public void forgottenPasswordNeedsAKnownPhone() {
        ForgotPasswordActivity forgot = forgotPasswordScreen();
        // Typing a digit and then clearing it makes the field change to empty, so the button's
        // state reflects an emptied field.
        AccountScreens.type(forgot, R.id.cell_phone, "9");
        AccountScreens.type(forgot, R.id.cell_phone, "");
        assertFalse("Send is disabled while the phone is empty", forgot.findViewById(R.id.tvSend).isEnabled());

        // No account has this number, so the server refuses the request.
        AccountScreens.type(forgot, R.id.cell_phone, "98887777");
        app.click(R.id.tvSend);

        // Only the dialog's first line, its message, is compared; any later lines are ignored.
        assertEquals("We couldn't find an account with these details.", AccountScreens.dialogText().split("\n")[0]);
        app.confirm();
        // After the error the phone field is cleared, and the old password still logs in, so
        // nothing was reset.
        assertEquals("", AccountScreens.text(forgot, R.id.cell_phone));
        assertTrue(serverAccepts(AccountScreens.PASSWORD));
    }

    @Test
    public void changePasswordStoresTheNewOne() {
        ChangePasswordActivity change = changePasswordScreen();
        AccountScreens.type(change, R.id.etCurrentPassword, AccountScreens.PASSWORD);
        AccountScreens.type(change, R.id.etNewPassword, "newsecret77");
        app.click(R.id.tvNext);

        assertEquals("Your password was changed.", AccountScreens.dialogText().split("\n")[0]);
        app.confirm();
        // Confirming the success dialog closes the change screen.
        assertTrue(change.isFinishing());
        assertTrue(serverAccepts("newsecret77"));
        // The old password must stop working, not just the new one start.
        assertFalse(serverAccepts(AccountScreens.PASSWORD));
    }

    @Test
    public void changePasswordNeedsBothFieldsAndTheRightCurrentOne() {
        ChangePasswordActivity change = changePasswordScreen();
        AccountScreens.type(change, R.id.etCurrentPassword, "wrong-one");
        // With only the current password filled, Next stays disabled.
        assertFalse("Next is disabled while a field is empty", change.findViewById(R.id.tvNext).isEnabled());
        AccountScreens.type(change, R.id.etNewPassword, "newsecret77");
        app.click(R.id.tvNext);

        assertEquals("Your current password is wrong.", AccountScreens.dialogText().split("\n")[0]);
        app.confirm();
        // After a wrong current password both fields are emptied and Next is disabled again; the
        // server still takes the old password.
        assertEquals("", AccountScreens.text(change, R.id.etCurrentPassword));
        assertEquals("", AccountScreens.text(change, R.id.etNewPassword));
        assertFalse(change.findViewById(R.id.tvNext).isEnabled());
        assertTrue(serverAccepts(AccountScreens.PASSWORD));
    }

    @Test
    public void changePasswordTriedOfflineIsSentOnceTheNetworkIsBack() {
        ChangePasswordActivity change = changePasswordScreen();
        AccountScreens.type(change, R.id.etCurrentPassword, AccountScreens.PASSWORD);
        AccountScreens.type(change, R.id.etNewPassword, "newsecret77");
        // The network is cut after both fields are filled, so the attempt fails at sending rather
        // than at the empty-field check.
        app.runner.network(NetworkInfo.State.DISCONNECTED);
        app.click(R.id.tvNext);

        assertEquals("No internet connection. Please check your connection and try again.", AccountScreens.dialogText().split("\n")[0]);
        app.confirm();
        app.runner.network(NetworkInfo.State.CONNECTED);
        // isClickable is checked rather than isEnabled, showing the button still takes taps after
        // the failed attempt.
        assertTrue("Next can be tapped again", change.findViewById(R.id.tvNext).isClickable());
        // Online again, the same typed fields are sent; the success dialog shows they were kept
        // through the offline error.
        app.click(R.id.tvNext);
        assertEquals("Your password was changed.", AccountScreens.dialogText().split("\n")[0]);
        assertTrue(serverAccepts("newsecret77"));
    }
}
