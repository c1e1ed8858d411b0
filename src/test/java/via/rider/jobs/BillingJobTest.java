/*
 * Drives billing from a logged-in map: each test starts from LoggedIn.start(), opens the billing
 * list from the drawer and waits for its progress layout to go away, then works the list rows, the
 * swipe-revealed remove action, the new-card form and the confirmation dialogs. What the app did
 * is checked twice, on screen through LoggedIn's screen text and on the server through the
 * account's payment methods, which addCard can also change directly over HTTP. Waits go through
 * until with a time limit, since most steps end in a server round trip.
 */
package via.rider.jobs;

import android.app.Activity;
import android.view.View;

import com.braintreepayments.api.PayPal;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import singapore.lta.R;
import via.rider.activities.EditCreditCardActivity;
import via.rider.activities.EditCreditCardActivityInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: billing (EditCreditCardActivity from the map's drawer, EditCreditCardActivityInfo for a new or an edited
 * card): the payment methods listed, a card added and made the default, a card edited, a card removed after
 * confirmation, commuter benefit cards, and the card rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BillingJobTest {

    /**
     * Set anew in logIn before each test and stopped in stop after it.
     */
    private LoggedIn app;

    @Before
    public void logIn() {
        app = LoggedIn.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Waits up to 15 s for the list's progress layout to leave VISIBLE, so the rows are there
     * before a test reads the screen or looks one up.
     */
    private EditCreditCardActivity openBilling() {
        app.drawer(R.id.drawer_billing_btn);
        EditCreditCardActivity billing = app.await(EditCreditCardActivity.class);
        app.until(() -> billing.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 15000);
        return billing;
    }

    /** From the billing list to the new-card screen with the card form open. */
    private EditCreditCardActivityInfo openNewCard() {
        // The add button is clicked on whatever activity is on top, so this must follow
        // openBilling.
        LoggedIn.click(app.runner.current(), R.id.add_card_button);
        EditCreditCardActivityInfo form = app.await(EditCreditCardActivityInfo.class);
        app.until(() -> form.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 15000);
        // Tapping the row with the text "Credit card" opens the card fields that typeCard fills.
        app.tap("Credit card");
        return form;
    }

    private void typeCard(Activity form, String number) {
        // Default expiry 12/30, so most tests vary only the card number.
        typeCard(form, number, "12/30");
    }

    private void typeCard(Activity form, String number, String expiry) {
        LoggedIn.type(form, R.id.custom_card_number_tv, number);
        // Number, expiry and the security code 123 go into the form's own fields; the short settle
        // afterwards lets the form act on what was typed before a test reads btnSave.
        LoggedIn.type(form, R.id.custom_exp_date_tv, expiry);
        LoggedIn.type(form, R.id.custom_security_tv, "123");
        app.settle(1000);
    }

    /** A second card added to the account on the server. */
    private JsonNode addCard(String number) {
        // Goes straight to the server's add endpoint, not through the app's screens, and answers
        // its JSON, whose credit_card.last_four_digits removingACardAsksFirst checks.
        return app.post("/account/rider/credit_card/add", (ObjectNode) new ObjectMapper().createObjectNode()
                .set("payment_method_details", LoggedIn.card(number, "1", "2030", "321")));
    }

    private JsonNode methods() {
        // Read again on every call, so the lambdas given to until see the account as it is now.
        return app.account("payment_methods_details");
    }

    private static String defaultLastFour(JsonNode methods) {
        // Answers the last four digits of the first method marked is_default: for [1111 not
        // default, 4444 default] that is "4444"; with none marked it answers null, which
        // "4444".equals turns into false, so until keeps waiting.
        for (JsonNode m : methods) {
            if (m.path("is_default").asBoolean()) {
                return m.path("credit_card_details").path("last_four_digits").asText();
            }
        }
        return null;
    }

    @Test
    public void addCardAndMakeItTheDefault() {
        openBilling();
        // The account LoggedIn starts with shows its card ending in 1111 before anything is added.
        assertTrue(app.screen(), app.screen().contains("1111"));

        EditCreditCardActivityInfo form = openNewCard();
        typeCard(form, "5555555555554444");
        assertTrue("a valid card enables saving", form.findViewById(R.id.btnSave).isEnabled());
        LoggedIn.click(form, R.id.btnSave);

        // Saving asks whether the new card becomes the default; yes must lead back to the billing
        // list, with the server holding two methods and 4444 as the default.
        assertEquals("Make the new card your default payment method?", app.awaitDialog().split("\n")[0]);
        app.answer(true);
        app.current(EditCreditCardActivity.class);
        app.until(() -> "4444".equals(defaultLastFour(methods())), 10000);
        assertEquals(2, methods().size());
        app.until(() -> app.screen().contains("4444"), 10000);
        assertTrue("the brand the number names: " + app.screen(), app.screen().contains("MasterCard"));
    }

    @Test
    public void cancelledPayPalLeavesSaveWorking() {
        openBilling();
        EditCreditCardActivityInfo form = openNewCard();
        app.tap("PayPal");
        // This first save with PayPal chosen is made before any PayPal result is set; afterwards
        // save must be clickable again rather than left stuck.
        LoggedIn.click(form, R.id.btnSave);
        app.settle(3000);
        assertTrue("save is clickable again after PayPal cancels", form.findViewById(R.id.btnSave).isClickable());

        // With a next result set, the same save goes through and the server's methods come to
        // include a PayPal entry.
        PayPal.setNextResult("paypal-nonce");
        LoggedIn.click(form, R.id.btnSave);
        app.until(() -> methods().toString().contains("PayPal"), 10000);
    }

    @Test
    public void invalidCardCannotBeSaved() {
        openBilling();
        EditCreditCardActivityInfo form = openNewCard();
        // One expiry in the past and one with month 13 each keep save disabled; the count staying
        // at 1 shows nothing reached the server.
        typeCard(form, "5555555555554444", "01/20");
        assertFalse("an expiry in the past keeps saving off", form.findViewById(R.id.btnSave).isEnabled());
        typeCard(form, "5555555555554444", "13/30");
        assertFalse("a month past 12 keeps saving off", form.findViewById(R.id.btnSave).isEnabled());
        assertEquals(1, methods().size());
    }

    @Test
    public void declinedCardShowsTheServersMessageAndStaysOnTheForm() {
        openBilling();
        EditCreditCardActivityInfo form = openNewCard();
        // The server's answer for this number is expected to mention a decline; confirming its
        // dialog must leave the form on top and the account with one method.
        typeCard(form, "4000000000000002");
        LoggedIn.click(form, R.id.btnSave);
        assertTrue(app.awaitDialog(), app.dialogText().contains("declined"));
        app.answer(true);
        app.current(EditCreditCardActivityInfo.class);
        assertEquals(1, methods().size());
    }

    @Test
    public void removingACardAsksFirst() {
        // The second card is added over HTTP before billing opens, so the list loads with both
        // rows.
        JsonNode added = addCard("5555555555554444");
        assertEquals("4444", added.path("credit_card").path("last_four_digits").asText());
        openBilling();
        app.until(() -> app.screen().contains("4444"), 10000);

        // A row's remove action sits under it: the row is swiped open before first_bottom_wrapper
        // is pressed, and the row is looked up again for each step.
        LoggedIn.swipeOpen(app.row("4444"));
        LoggedIn.press(app.row("4444").findViewById(R.id.first_bottom_wrapper));
        assertEquals("Remove the card ending in 4444?", app.awaitDialog().split("\n")[0]);
        // Answering no must leave both methods; the second round, answered yes, removes 4444 and
        // leaves 1111 as the default.
        app.answer(false);
        assertEquals("No keeps the card", 2, methods().size());

        LoggedIn.swipeOpen(app.row("4444"));
        LoggedIn.press(app.row("4444").findViewById(R.id.first_bottom_wrapper));
        app.awaitDialog();
        app.answer(true);
        app.until(() -> methods().size() == 1, 10000);
        assertEquals("1111", defaultLastFour(methods()));
    }

    @Test
    public void makeAnotherCardTheDefaultAfterConfirmation() {
        addCard("5555555555554444");
        openBilling();
        app.until(() -> app.screen().contains("4444"), 10000);

        // Pressing the card's own area asks before switching the default; no keeps 1111, yes leads
        // to 4444 as the default on the server.
        LoggedIn.press(app.row("4444").findViewById(R.id.card_one_clickable));
        assertEquals("Make this your default payment method?", app.awaitDialog().split("\n")[0]);
        app.answer(false);
        assertEquals("1111", defaultLastFour(methods()));

        LoggedIn.press(app.row("4444").findViewById(R.id.card_one_clickable));
        app.awaitDialog();
        app.answer(true);
        app.until(() -> "4444".equals(defaultLastFour(methods())), 10000);
    }

    @Test
    public void theLastCardCannotBeRemoved() {
        openBilling();
        // With only the 1111 card, confirming the removal must bring a second dialog instead of a
        // removal, and the count stays at one.
        LoggedIn.swipeOpen(app.row("1111"));
        LoggedIn.press(app.row("1111").findViewById(R.id.first_bottom_wrapper));
        app.awaitDialog();
        app.answer(true);
        assertTrue(app.awaitDialog(), app.dialogText().contains("Add another payment method"));
        assertEquals(1, methods().size());
    }

    @Test
    public void commuterBenefitCardIsRecognisedFromTheServersBins() {
        openBilling();
        EditCreditCardActivityInfo form = openNewCard();
        typeCard(form, "4000110000000009");
        LoggedIn.click(form, R.id.btnSave);
        // The first dialog after saving is answered yes before waiting for two methods; the loop
        // then reads is_commuter_benefits of the 0009 card, and a missing field reads as false.
        app.awaitDialog();
        app.answer(true);
        app.until(() -> methods().size() == 2, 10000);
        boolean commuter = false;
        for (JsonNode m : methods()) {
            if ("0009".equals(m.path("credit_card_details").path("last_four_digits").asText())) {
                commuter = m.path("credit_card_details").path("is_commuter_benefits").asBoolean();
            }
        }
        assertTrue("a card in the server's commuter benefit BINs is saved as one", commuter);
    }

    @Test
    public void editACardFromItsArrow() {
        // Where the city offers no business profiles, a card's row shows its arrow.
        app.server.setBusinessProfilesOffered(false);
        addCard("5105105105105100");
        openBilling();
        app.until(() -> app.screen().contains("5100"), 10000);
        // The card added over HTTP is opened from its arrow, and its form is retyped with a new
        // number.
        LoggedIn.press(app.row("5100").findViewById(R.id.credit_card_right_arrow));
        EditCreditCardActivityInfo form = app.await(EditCreditCardActivityInfo.class);
        app.until(() -> form.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE, 15000);
        assertTrue(app.screen(), app.screen().contains("Edit card"));
        assertFalse("the form names no other card", app.screen().contains("1111"));
        assertFalse("the card alone is edited, without a payment-type row: " + app.screen(), app.screen().contains("Credit card"));
        typeCard(form, "5555555555554444");
        LoggedIn.click(form, R.id.btnSave);
        // The quotes make the match a whole JSON string, so only a value of exactly 4444 counts,
        // not one that merely contains those digits.
        app.until(() -> methods().toString().contains("\"4444\""), 10000);
        assertEquals("the card is replaced, not added", 2, methods().size());
        assertFalse(methods().toString().contains("\"5100\""));
        // The test ends only once the app is back on the billing list showing the new card.
        app.until(() -> app.runner.current() instanceof EditCreditCardActivity && app.screen().contains("4444"), 10000);
    }
}
