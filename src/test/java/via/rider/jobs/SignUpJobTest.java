/*
 * Walks the sign-up form and the phone-code screen that follows it, against the server held by an
 * AccountScreens harness that each test launches from the logged-out screen and stops afterwards.
 * filledForm types all five fields. The tests then press Next, read the code the server recorded
 * for the phone number, type it or a wrong one, and check which screen comes next, which dialog
 * appears and what the server stored. Other tests cover the Next button's enabled state, the
 * misspelt-email question, an email already taken, the 30-second resend lock, the country picker's
 * letter index and the delete key in the code cells.
 */
package via.rider.jobs;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import singapore.lta.R;
import via.rider.activities.AddPaymentMethodActivity;
import via.rider.activities.CountrySearchActivity;
import via.rider.activities.EnterVerificationCodeActivity;
import via.rider.activities.SignUpActivity;
import via.rider.components.verification.InputCodeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, sign up, from the logged-out screen, and job 3, the phone code it asks for: the server checks the account can
 * be made, sends a code by SMS, the rider types it, and the payment step follows.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

    /**
     * Written in international form; the form is given the number without its first three
     * characters, the "+65" that the screen shows as the country code.
     */
    private static final String PHONE = "+6594440004";

    /**
     * JUnit builds a new instance for each test method, so every test gets a harness of its own.
     */
    private final AccountScreens app = new AccountScreens();

    @After
    public void stop() {
        app.stop();
    }

    /** The logged-out screen, Sign up tapped, the form filled with these details. */
    private SignUpActivity filledForm(String email) {
        app.launch();
        app.click(R.id.btnSignUp);
        SignUpActivity form = app.await(SignUpActivity.class);
        AccountScreens.type(form, R.id.first_name, "Nur");
        AccountScreens.type(form, R.id.last_name, "Aisyah");
        // substring(3) drops the country code, e.g. "+6594440004" becomes "94440004".
        AccountScreens.type(form, R.id.cell_phone, PHONE.substring(3));
        AccountScreens.type(form, R.id.etEmail, email);
        AccountScreens.type(form, R.id.etPassword, AccountScreens.PASSWORD);
        return form;
    }

    private static void typeCode(Activity screen, String code) {
        // The whole code goes into the first cell; the next screen appearing shows that the input
        // view moved on from cell to cell by itself.
        TextView first = screen.findViewById(R.id.inputCodeView).findViewById(R.id.tvCodeCharacter);
        LoggedIn.type(first, code);
    }

    @Test
    public void signUpVerifiesThePhoneThenAsksForPayment() {
        SignUpActivity form = filledForm("nur.aisyah@example.com");
        assertEquals("+65", AccountScreens.text(form, R.id.country_phone_code));
        app.click(R.id.tvNext);

        EnterVerificationCodeActivity code = app.await(EnterVerificationCodeActivity.class);
        // Reads what the server sent by SMS to this number; null would mean no code was requested.
        String sent = app.server.lastVerificationCode(PHONE);
        assertNotNull("the server sent a code", sent);
        typeCode(code, sent);
        app.await(AddPaymentMethodActivity.class);
    }

    @Test
    public void nextNeedsAllFiveFields() {
        SignUpActivity form = filledForm("nur.aisyah@example.com");
        assertTrue(form.findViewById(R.id.tvNext).isEnabled());
        // A last name of only spaces must count as missing, so Next turns disabled again.
        AccountScreens.type(form, R.id.last_name, "   ");
        assertFalse(form.findViewById(R.id.tvNext).isEnabled());
    }

    @Test
    public void misspeltEmailIsQuestionedAndEditable() {
        filledForm("nur.aisyah@gmial.com");
        app.click(R.id.tvNext);

        // The dialog text doubles as the failure message, so a mismatch shows what was actually
        // asked.
        assertTrue(AccountScreens.dialogText(), AccountScreens.dialogText().startsWith("Did you mean to type nur.aisyah@gmial.com?"));
        app.answer("Edit");
        SignUpActivity form = app.current(SignUpActivity.class);
        assertTrue(form.findViewById(R.id.etEmail).hasFocus());
        // No account exists on the server: choosing Edit stopped the sign-up before any account
        // request.
        assertTrue(app.server.accountEmails().isEmpty());
    }

    @Test
    public void takenEmailShowsTheServersError() {
        // An account with the same email but a different phone is made first, so the server
        // refuses the new sign-up.
        app.account("Other", "Rider", "nur.aisyah@example.com", "+6597770007");
        filledForm("nur.aisyah@example.com");
        app.click(R.id.tvNext);

        assertEquals("An account with this email address already exists. Please log in.", AccountScreens.dialogText().split("\n")[0]);
        // The rider stays on the form after the error.
        app.current(SignUpActivity.class);
    }

    @Test
    public void wrongCodeIsRefusedAndResendIsLockedFor30Seconds() {
        filledForm("nur.aisyah@example.com");
        app.click(R.id.tvNext);
        EnterVerificationCodeActivity code = app.await(EnterVerificationCodeActivity.class);
        assertFalse("resend is locked", code.findViewById(R.id.llResendCode).isEnabled());
        String sent = app.server.lastVerificationCode(PHONE);
        // Chooses a code that is sure to differ from the one sent: "1111" if "0000" was sent,
        // "0000" otherwise.
        typeCode(code, sent.equals("0000") ? "1111" : "0000");
        app.settle(3000);

        assertFalse("an error is shown", AccountScreens.dialogText().isEmpty());
        app.confirm();
        app.current(EnterVerificationCodeActivity.class);

        // Moves the main looper's clock 31 s ahead without real waiting, one second past the lock,
        // so the delayed unlock runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue("resend is open after 30 s", code.findViewById(R.id.llResendCode).isEnabled());
        app.click(R.id.llResendCode);
        // A new code locks resend again; the code typed next is the new one, which must still be
        // accepted.
        assertFalse("a new code locks it again", code.findViewById(R.id.llResendCode).isEnabled());
        typeCode(code, app.server.lastVerificationCode(PHONE));
        app.await(AddPaymentMethodActivity.class);
    }

    @Test
    public void letterIndexTouchAfterASearchWithNoMatchKeepsThePickerOpen() {
        filledForm("nur.aisyah@example.com");
        app.click(R.id.llCountryCode);
        CountrySearchActivity picker = app.await(CountrySearchActivity.class);
        // "zzz" matches no country, so the list is empty when the index is touched.
        AccountScreens.type(picker, R.id.countries_search_et, "zzz");
        app.settle(1000);

        View index = picker.findViewById(R.id.sideIndex);
        LoggedIn.assertUsable(index);
        long t = SystemClock.uptimeMillis();
        // A down and an up 40 ms apart at the centre of the index make a tap on a letter; with
        // nothing to jump to, the picker must stay open and keep the query.
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, index.getHeight() / 2f, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, index.getWidth() / 2f, index.getHeight() / 2f, 0));
        app.settle(1000);

        app.current(CountrySearchActivity.class);
        assertEquals("zzz", AccountScreens.text(picker, R.id.countries_search_et));
    }

    /** The rider mistypes the last digit and presses the keyboard's delete once: only that digit goes. */
    @Test
    public void deleteInTheFilledLastCellErasesOneDigit() {
        filledForm("nur.aisyah@example.com");
        app.click(R.id.tvNext);
        EnterVerificationCodeActivity code = app.await(EnterVerificationCodeActivity.class);
        String sent = app.server.lastVerificationCode(PHONE);
        // Replaces the last digit with one sure to be wrong: "1" if the code ends in 0, else "0";
        // e.g. "4820" becomes "4821".
        typeCode(code, sent.substring(0, 3) + (sent.endsWith("0") ? "1" : "0"));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

        // Only the first three digits may remain, showing that one delete cleared just the filled
        // last cell.
        assertEquals(sent.substring(0, 3), ((InputCodeView) code.findViewById(R.id.inputCodeView)).getCode());
    }
}
