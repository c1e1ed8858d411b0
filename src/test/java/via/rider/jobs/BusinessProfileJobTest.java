/*
 * Drives the business-profile flows end to end, against the server and through the rider's
 * screens. Each test first makes an account on the server through account(), optionally with a
 * business persona, and logs in through the login screen. profile() builds on that to reach the
 * profile screen, and tap() presses views found by their text. Results are checked on screen and
 * in the server's persona list from personas(), which needs the session that only account() sets.
 * The @After hook stops the app and restores the global animation scale, which one test turns off.
 */
package via.rider.jobs;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import singapore.lta.R;
import via.rider.AppRunner;
import via.rider.activities.AddProfileActivity;
import via.rider.activities.ChangePaymentMethodActivity;
import via.rider.activities.EditPersonaInfoActivity;
import via.rider.activities.EditProfileActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.ProfileActivity;
import via.rider.frontend.account.AccountSession;
import via.rider.repository.CredentialsRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 10, business profiles, from the profile screen: add one (its email checked by the server, a card chosen),
 * change its email, delete it; and from the map's profile chip, switching between the profiles. (The screen is tall
 * so that the profile list shows all its rows.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BusinessProfileJobTest {

    /**
     * EMAIL is the login and the personal contact. WORK is the business email, both when the
     * server creates the persona and when it is typed in the add flow, so either path can be
     * checked against the same value.
     */
    private static final String EMAIL = "lim.kai@example.com";
    private static final String WORK = "kai.lim@work.example.com";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Made fresh for each test instance and ended by stop() after each test.
     */
    private final AccountScreens app = new AccountScreens();
    /**
     * Set only by account() from the credentials stored at login; personas() sends its id and
     * token, so it must not run before account().
     */
    private AccountSession session;

    @After
    public void stop() {
        app.stop();
        // setDurationScale is static and process-wide, so the 0 set by the chip test would
        // otherwise carry into later tests in the same run.
        ValueAnimator.setDurationScale(1f);
    }

    /**
     * An account with a Visa card (and, if asked, a business profile) made on the server; the rider logged in
     * through the login screen and the profile opened from the map's menu.
     */
    private ProfileActivity profile(boolean withBusiness) {
        account(withBusiness);
        app.drawer(R.id.menuTopLayout);
        ProfileActivity profile = app.await(ProfileActivity.class);
        // The activity exists before its form is shown, so callers wait up to 10000 ms for the
        // form rather than acting on a screen still loading.
        app.until(() -> profile.findViewById(R.id.profile_form).isShown(), 10000);
        return profile;
    }

    /** The account made on the server (with a business profile if asked), the rider logged in at the map. */
    private MapActivity account(boolean withBusiness) {
        // The rider_info body holds a contact (the phone repeated under phone_details with its
        // country), a name, the shared test password and one card. Its viewable last four digits,
        // "1111", are what the add flow later taps to choose the card.
        ObjectNode info = JSON.createObjectNode();
        info.putObject("contact").put("email", EMAIL).put("phone", "+6597770007")
                .putObject("phone_details").put("e164Format", "+6597770007").put("country_iso_code", "SG").put("country_code", "+65");
        info.putObject("name").put("first_name", "Lim").put("last_name", "Kai");
        info.put("password", AccountScreens.PASSWORD);
        ObjectNode card = info.putObject("payment_method_details").put("payment_method_type", 0).putObject("credit_card_details");
        card.putObject("viewable_data").put("last_four_digits", "1111").put("type", "VISA");
        card.putObject("sensitive_data").put("encrypted_card_number", "4111111111111111").put("encrypted_card_cvv", "123")
                .put("encrypted_card_expiration_month", "12").put("encrypted_card_expiration_year", "2099");
        ObjectNode create = JSON.createObjectNode();
        create.set("rider_info", info);
        // The reply's my_identity is passed on as whos_asking, so the persona is added to this
        // same account.
        JsonNode created = app.post("/account/rider/create", create);
        if (withBusiness) {
            ObjectNode add = JSON.createObjectNode();
            add.set("whos_asking", created.path("my_identity"));
            add.putObject("new_persona").put("email", WORK).put("persona_type", "self_business");
            JsonNode added = app.post("/account/rider/persona/add", add);
            // The server must answer with new_persona_id; on failure the message shows its whole
            // reply.
            assertTrue(added.toString(), added.has("new_persona_id"));
        }
        MapActivity map = app.logIn(EMAIL, AccountScreens.PASSWORD);
        // Read after login, so the repository holds the credentials that this login just stored.
        session = new CredentialsRepository(app.runner.app).getCredentials().get();
        return map;
    }

    /**
     * Identifies the rider by acct_type 0 with the session's id and token, and returns the reply's
     * personas node. Callers read both path("personas") and "active_persona_id" from what this
     * returns, so that node holds the list and the active id together.
     */
    private JsonNode personas() {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("whos_asking").put("acct_type", 0).put("id", session.getId()).put("auth_token", session.getAuthToken());
        return app.post("/account/rider/get", body).path("personas");
    }

    /** Taps the visible view showing this text (the nearest view that reacts to taps), then runs the app. */
    private void tap(String text) {
        // Searches the current activity's whole view tree for the text.
        View v = AccountScreens.withText(app.runner.current().getWindow().getDecorView(), text);
        android.support.v7.widget.RecyclerView list = app.runner.current().findViewById(R.id.rvProfiles);
        // On failure, the message dumps the screen and, when the profile list exists, its adapter
        // item count, laid-out child count and height. That shows whether a row exists but was
        // never laid out, which the tall screen in @Config is there to avoid.
        assertNotNull("no \"" + text + "\" on\n" + AppRunner.describe(app.runner.current())
                + (list == null ? "" : "rows " + list.getAdapter().getItemCount() + "/" + list.getChildCount() + " h=" + list.getHeight()), v);
        // Labels are often not the click targets, so the loop climbs parents to the first one with
        // a click listener. If none has one, it stops at the topmost view and presses that.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        LoggedIn.press(v);
        app.settle(3000);
    }

    @Test
    public void addedBusinessProfileIsStoredAndBecomesTheActiveOne() {
        // Starts with only the personal persona, so the server's list goes from one entry to two.
        profile(false);
        tap("Add a business profile");
        AddProfileActivity add = app.await(AddProfileActivity.class);
        AccountScreens.type(add, R.id.etEmail, WORK);
        app.click(R.id.tvNext);

        ChangePaymentMethodActivity pay = app.await(ChangePaymentMethodActivity.class);
        // Create stays disabled until a card is chosen; tapping the card's "1111" enables it.
        assertFalse("Create waits for a card", pay.findViewById(R.id.btnCreate).isEnabled());
        tap("1111");
        assertTrue(pay.findViewById(R.id.btnCreate).isEnabled());
        app.click(R.id.btnCreate);

        app.await(ProfileActivity.class);
        JsonNode personas = personas();
        // The test assumes the personal persona stays first, so the new business one is at index
        // 1.
        assertEquals(2, personas.path("personas").size());
        JsonNode business = personas.path("personas").path(1);
        assertEquals(WORK, business.path("email").asText());
        // reloaded, the profile shows the server's announcement, which offers to switch to the new profile
        app.until(() -> AccountScreens.dialogText().contains("Receipts for rides on this profile go to " + WORK), 10000);
        app.answer("Yes");
        // Answering Yes must make the new profile the active one on the server, not only on
        // screen.
        assertEquals(business.path("id").asLong(), personas().path("active_persona_id").asLong());
        assertNotNull("the business profile is listed", AccountScreens.withText(app.runner.current().getWindow().getDecorView(), WORK));
    }

    @Test
    public void theMapsProfileChipSwitchesTheActiveProfileAndBack() {
        // animations off, as a device can have them, so that the map's drop-off step runs to its end on this host
        ValueAnimator.setDurationScale(0f);
        MapActivity map = account(true);
        JsonNode list = personas();
        // Index 0 is the personal persona and index 1 the business one made in account(true).
        long personal = list.path("personas").path(0).path("id").asLong();
        long business = list.path("personas").path(1).path("id").asLong();
        // The map's polygons must be drawn before the pickup is chosen; the wait allows up to
        // 15000 ms.
        app.until(() -> !RideScreens.map(map).getPolygons().isEmpty(), 15000);
        app.settle(2000);
        RideScreens.tap(map.findViewById(R.id.pick_up_button));
        RideScreens.choose(app.runner, "Toa Payoh Bus Interchange");
        app.settle(2000);
        RideScreens.searchDropoff(app.runner, map, "Novena", "Novena Square, 238 Thomson Road");
        TextView chipName = map.findViewById(R.id.ivToolbarProfileIcon).findViewById(R.id.tvProfileName);
        // A pickup and drop-off must be set before the chip shows; it starts on Personal.
        app.until(() -> chipName.isShown() && "Personal".contentEquals(chipName.getText()), 10000);

        RideScreens.tap(map.findViewById(R.id.llProfileSelection));
        // One tap on the chip toggles the profile. Both the server's active id and the chip's
        // label must change, each given up to 10000 ms.
        app.until(() -> personas().path("active_persona_id").asLong() == business, 10000);
        app.until(() -> "Business".contentEquals(chipName.getText()), 10000);

        // on the proposals, a switch back asks for new proposals for the profile switched to
        app.settle(1000);
        RideScreens.tap(map.findViewById(R.id.drop_off_button));
        RideScreens.choose(app.runner, "Bishan Bus Interchange");
        // Waits until proposals are shown with an id, so `first` is never null when compared
        // below.
        app.until(() -> RideScreens.proposalsShown(map) && proposalId(map) != null, 15000);
        Object first = proposalId(map);
        app.settle(1000);
        RideScreens.tap(map.findViewById(R.id.llProfileSelection));
        app.until(() -> personas().path("active_persona_id").asLong() == personal, 10000);
        // The switch back must restore Personal and show a proposal whose id differs from `first`,
        // proving the proposals were asked for again.
        app.until(() -> "Personal".contentEquals(chipName.getText()) && RideScreens.proposalsShown(map)
                && proposalId(map) != null && !first.equals(proposalId(map)), 15000);
    }

    /** The proposal the map shows. */
    private static Object proposalId(MapActivity map) {
        try {
            // getDeclaredField finds the field whatever its access, and setAccessible lets it be
            // read. A missing field or a refused read becomes an IllegalStateException, so the
            // polling conditions fail at once instead of seeing null.
            java.lang.reflect.Field f = MapActivity.class.getDeclaredField("proposalId");
            f.setAccessible(true);
            return f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void businessEmailIsCheckedByTheServer() {
        profile(false);
        tap("Add a business profile");
        AddProfileActivity add = app.await(AddProfileActivity.class);
        // Three spaces count as no email, so Next stays disabled.
        AccountScreens.type(add, R.id.etEmail, "   ");
        assertFalse("Next needs an email", add.findViewById(R.id.tvNext).isEnabled());
        // This address passes the screen's own check, since Next is clicked, and is refused only
        // by the server.
        AccountScreens.type(add, R.id.etEmail, "kai.lim@work");
        app.click(R.id.tvNext);

        assertEquals("Please enter a valid work email address.", AccountScreens.dialogText().split("\n")[0]);
        // The refusal keeps the add screen open, and the server still lists the single personal
        // persona.
        app.current(AddProfileActivity.class);
        assertEquals(1, personas().path("personas").size());
    }

    @Test
    public void businessProfileEmailIsChangedThenTheProfileDeleted() {
        profile(true);
        // The business row is found by its email, as the persona was made on the server with WORK.
        tap(WORK);
        EditProfileActivity edit = app.await(EditProfileActivity.class);
        assertEquals(WORK, AccountScreens.text(edit, R.id.tvEmail));
        app.click(R.id.llEmail);
        EditPersonaInfoActivity email = app.await(EditPersonaInfoActivity.class);
        AccountScreens.type(email, R.id.etEmail, "kai@newwork.example.com");
        app.click(R.id.btnAction);

        app.await(EditProfileActivity.class);
        // The edit screen shows the new email after returning, and the server's business entry
        // holds it too.
        assertEquals("kai@newwork.example.com", AccountScreens.text(edit, R.id.tvEmail));
        assertEquals("kai@newwork.example.com", personas().path("personas").path(1).path("email").asText());

        // Removing asks for confirmation; after Yes the edit screen finishes and only the personal
        // persona remains on the server.
        app.click(R.id.btnRemoveProfileFake);
        app.answer("Yes");
        assertTrue(edit.isFinishing());
        assertEquals(1, personas().path("personas").size());
    }
}
