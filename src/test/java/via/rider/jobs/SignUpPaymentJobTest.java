/*
 * Takes a new rider through sign-up to the payment method screen and tests the card form there.
 * paymentStep fills the sign-up form, types the code the server recorded, picks the credit card
 * option and returns the payment activity. card types number, expiry and CVV, and
 * serverAccountOfSession asks the server for the account behind the stored session. A valid card
 * creates the account, opens the map flagged as after sign-up and stores the card, and a promo
 * code entered first credits the account. Invalid fields keep Done disabled, name the reason in
 * its content description and create nothing on the server.
 */
package via.rider.jobs;

import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.activities.AddPaymentMethodActivity;
import via.rider.activities.EnterVerificationCodeActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.PromoCodeActivity;
import via.rider.activities.SignUpActivity;
import via.rider.frontend.account.AccountSession;
import via.rider.repository.CredentialsRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 4, the payment step of sign-up: the card form (and the promo code screen it offers) on the screen that follows
 * the phone code; a valid card makes the account and opens the map logged in, an invalid one is refused by the form.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpPaymentJobTest {

    private static final String EMAIL = "siti.rahman@example.com";
    private static final String PHONE = "+6595550005";

    private final AccountScreens app = new AccountScreens();

    @After
    public void stop() {
        app.stop();
    }

    /** From the logged-out screen: Sign up, the form filled, the SMS code typed; then "Credit card" chosen. */
    private AddPaymentMethodActivity paymentStep() {
        app.launch();
        app.click(R.id.btnSignUp);
        SignUpActivity form = app.await(SignUpActivity.class);
        AccountScreens.type(form, R.id.first_name, "Siti");
        AccountScreens.type(form, R.id.last_name, "Rahman");
        AccountScreens.type(form, R.id.cell_phone, PHONE.substring(3));
        AccountScreens.type(form, R.id.etEmail, EMAIL);
        AccountScreens.type(form, R.id.etPassword, AccountScreens.PASSWORD);
        app.click(R.id.tvNext);
        EnterVerificationCodeActivity code = app.await(EnterVerificationCodeActivity.class);
        TextView first = code.findViewById(R.id.inputCodeView).findViewById(R.id.tvCodeCharacter);
        LoggedIn.type(first, app.server.lastVerificationCode(PHONE));
        AddPaymentMethodActivity pay = app.await(AddPaymentMethodActivity.class);
        // withText finds the view that shows the label, which can be a child inside the clickable
        // row.
        View option = AccountScreens.withText(pay.findViewById(R.id.rvAddPaymentMethods), "Credit card");
        assertNotNull("no credit card option: " + AppRunner.describe(pay), option);
        // Climbs from the label to the first ancestor with a click listener, so the press reaches
        // the row's handler; it stops at the root if no ancestor has one.
        while (!option.hasOnClickListeners() && option.getParent() instanceof View) {
            option = (View) option.getParent();
        }
        LoggedIn.press(option);
        // Gives the card form time to appear after the row is pressed.
        app.settle(2000);
        return pay;
    }

    private static void card(AddPaymentMethodActivity pay, String number, String expiry, String cvv) {
        AccountScreens.type(pay, R.id.custom_card_number_tv, number);
        AccountScreens.type(pay, R.id.custom_exp_date_tv, expiry);
        AccountScreens.type(pay, R.id.custom_security_tv, cvv);
    }

    /** The account the app's stored session belongs to, as the server has it. */
    private JsonNode serverAccountOfSession() {
        // get() throws when no session is stored, which fails the test the same way a missing
        // login would.
        AccountSession s = new CredentialsRepository(app.runner.app).getCredentials().get();
        // path returns a missing node rather than null, so an absent field reads as "" in the
        // asText comparisons below and fails them instead of throwing.
        return app.serverAccount(s.getId(), s.getAuthToken()).path("rider_account");
    }

    @Test
    public void validCardCreatesTheAccountAndOpensTheMapLoggedIn() {
        AddPaymentMethodActivity pay = paymentStep();
        // Done stays disabled until all three card fields are valid.
        assertFalse("Done waits for the card", pay.findViewById(R.id.tvDone).isEnabled());
        // A fifteen-digit number, a four-digit security code and an expiry still in the future.
        card(pay, "378282246310005", "12/30", "1234");
        assertTrue(pay.findViewById(R.id.tvDone).isEnabled());
        app.click(R.id.tvDone);

        MapActivity map = app.await(MapActivity.class);
        // The extra defaults to false, so the assertion passes only if the map was started with it
        // set.
        assertTrue(map.getIntent().getBooleanExtra("via.rider.activities.MapActivity.AFTER_SIGNUP", false));
        // the map welcomes the new rider with the server's announcement: the email to verify
        assertTrue(AccountScreens.dialogText(), AccountScreens.dialogText().startsWith("Verify your email\nWe sent a link to " + EMAIL));
        JsonNode account = serverAccountOfSession();
        assertEquals(EMAIL, account.path("rider_profile").path("contact").path("email").asText());
        // path(0) takes the first payment method; the new account holds only the card just
        // entered.
        JsonNode card = account.path("payment_methods_details").path(0).path("credit_card_details");
        assertEquals("0005", card.path("last_four_digits").asText());
        // The card type comes from the number alone; nothing on the form chooses it.
        assertEquals("the brand the number names", "AMEX", card.path("type").asText());
    }

    @Test
    public void promoCodeTypedAtSignUpIsAppliedToTheNewAccount() {
        AddPaymentMethodActivity pay = paymentStep();
        app.click(R.id.billing_promo_code_btn);
        PromoCodeActivity promo = app.await(PromoCodeActivity.class);
        AccountScreens.type(promo, R.id.promo_code_et, "WELCOME10");
        // Done in the toolbar returns to the payment screen, which then shows the code it will
        // send.
        app.click(R.id.toolbarDone);
        app.await(AddPaymentMethodActivity.class);
        assertEquals("Promo code: WELCOME10", AccountScreens.text(pay, R.id.promo_code_text));

        card(pay, "378282246310005", "12/30", "1234");
        app.click(R.id.tvDone);
        app.await(MapActivity.class);
        // creditCents returns the account's credit in cents; the code is expected to give 1000.
        assertEquals(Long.valueOf(1000), app.server.creditCents(EMAIL));
    }

    @Test
    public void invalidNumberExpiryOrCvvKeepsDoneDisabledAndNamesTheField() {
        AddPaymentMethodActivity pay = paymentStep();
        View done = pay.findViewById(R.id.tvDone);

        // Each call retypes all three fields, so exactly one is invalid at a time and the content
        // description must name that one.
        card(pay, "4111", "12/30", "123");
        assertFalse(done.isEnabled());
        // The content description carries the reason, so a screen reader tells the rider which
        // field to check.
        assertEquals("Done, disabled. Card number is not valid. Please check Card number", String.valueOf(done.getContentDescription()));

        // "01/20" is an expiry month already in the past.
        card(pay, "4111111111111111", "01/20", "123");
        assertFalse("an expired month is refused", done.isEnabled());
        assertEquals("Done, disabled. Expiration date is not valid. Please check Expiration date", String.valueOf(done.getContentDescription()));

        card(pay, "4111111111111111", "12/30", "12");
        // "12" has two digits, while the Visa number asks for three.
        assertFalse("a Visa CVV has three digits", done.isEnabled());
        assertEquals("Done, disabled. Security code is not valid. Please check Security code", String.valueOf(done.getContentDescription()));

        // the keyboard's Done on the CVV submits nothing either
        pay.<TextView>findViewById(R.id.custom_security_tv).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Gives any submission the Done key might start time to run before checking that none did.
        app.settle(2000);
        app.current(AddPaymentMethodActivity.class);
        // No account on the server and no stored session: nothing was created.
        assertTrue(app.server.accountEmails().isEmpty());
        assertFalse(new CredentialsRepository(app.runner.app).getCredentials().isPresent());
    }
}
