/*
 * Edits the rider's profile, photo and session through the screens, then checks each change twice:
 * once in the server's stored account, and once in the profile as it shows after reopening.
 * profile() creates and logs in the account, then keeps the session from the credentials store.
 * serverProfile() and the photo check both read that session, so profile() must run first in every
 * test. The photo dialog helpers read whichever dialog is showing and fail if it is not the
 * options list.
 */
package via.rider.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import singapore.lta.R;
import via.rider.activities.EditAccountInfoActivity;
import via.rider.activities.EnterVerificationCodeActivity;
import via.rider.activities.MapActivity;
import via.rider.activities.ProfileActivity;
import via.rider.frontend.account.AccountSession;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.UserPhotoRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8, edit profile (name, email, phone with its SMS code, photo), and job 9, log out: the profile opened from the
 * map's side menu as the rider opens it; what the server stores and what the profile shows when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    private static final String EMAIL = "goh.mei@example.com";
    private static final String PHONE = "+6596660006";

    private final AccountScreens app = new AccountScreens();
    /**
     * Set by profile(). It carries the account id and auth token used to read the account straight
     * from the server.
     */
    private AccountSession session;

    @After
    public void stop() {
        app.stop();
    }

    /** The rider logged in through the login screen; the profile opened from the map's menu (its header). */
    private ProfileActivity profile() {
        app.account("Goh", "Mei", EMAIL, PHONE);
        app.logIn(EMAIL, AccountScreens.PASSWORD);
        session = new CredentialsRepository(app.runner.app).getCredentials().get();
        return openProfile();
    }

    private ProfileActivity openProfile() {
        // Opens the profile from the drawer's header and waits until the form is on screen,
        // because the screen fills its fields only after loading.
        app.drawer(R.id.menuTopLayout);
        ProfileActivity profile = app.await(ProfileActivity.class);
        app.until(() -> profile.findViewById(R.id.profile_form).isShown(), 10000);
        return profile;
    }

    /** Back to the map, then the profile opened again. */
    private ProfileActivity reopen(ProfileActivity profile) {
        // A back press returns to the map, and opening the profile again makes it reload what it
        // shows.
        profile.onBackPressed();
        app.await(MapActivity.class);
        return openProfile();
    }

    private JsonNode serverProfile() {
        return app.serverAccount(session.getId(), session.getAuthToken()).path("rider_account").path("rider_profile");
    }

    @Test
    public void editedNameIsStoredAndShownAfterReopening() {
        ProfileActivity profile = profile();
        assertEquals("Goh Mei", AccountScreens.text(profile, R.id.tvName));
        app.click(R.id.llName);
        EditAccountInfoActivity edit = app.await(EditAccountInfoActivity.class);
        // Save starts disabled, before any field is edited.
        assertFalse("Save waits for a change", edit.findViewById(R.id.btnAction).isEnabled());
        AccountScreens.type(edit, R.id.first_name, "Goh Wei");
        AccountScreens.type(edit, R.id.last_name, "Ling");
        app.click(R.id.btnAction);

        assertTrue(edit.isFinishing());
        assertEquals("Goh Wei", serverProfile().path("name").path("first_name").asText());
        // The profile line joins first and last name with one space, so the two edits read back as
        // one full name.
        assertEquals("Goh Wei Ling", AccountScreens.text(reopen(app.current(ProfileActivity.class)), R.id.tvName));
    }

    @Test
    public void nameCannotBeSavedEmpty() {
        profile();
        app.click(R.id.llName);
        EditAccountInfoActivity edit = app.await(EditAccountInfoActivity.class);
        // A first name made of spaces alone keeps Save disabled even though the last name is
        // filled.
        AccountScreens.type(edit, R.id.first_name, "  ");
        AccountScreens.type(edit, R.id.last_name, "Ling");
        assertFalse(edit.findViewById(R.id.btnAction).isEnabled());
    }

    @Test
    public void editedEmailIsStoredAndShownAfterReopening() {
        profile();
        app.click(R.id.llEmail);
        EditAccountInfoActivity edit = app.await(EditAccountInfoActivity.class);
        AccountScreens.type(edit, R.id.etEmail, "mei.goh@example.com");
        app.click(R.id.btnAction);

        assertTrue(edit.isFinishing());
        assertEquals("mei.goh@example.com", serverProfile().path("contact").path("email").asText());
        assertEquals("mei.goh@example.com", AccountScreens.text(reopen(app.current(ProfileActivity.class)), R.id.tvEmail));
    }

    @Test
    public void newPhoneIsVerifiedBySmsThenStoredAndShown() {
        profile();
        app.click(R.id.llPhoneNumber);
        EditAccountInfoActivity edit = app.await(EditAccountInfoActivity.class);
        // The local number is typed, but the verification code is sent to its full international
        // form.
        AccountScreens.type(edit, R.id.cell_phone, "98887777");
        app.click(R.id.btnAction);

        EnterVerificationCodeActivity code = app.await(EnterVerificationCodeActivity.class);
        String sent = app.server.lastVerificationCode("+6598887777");
        assertNotNull("the server sent a code to the new phone", sent);
        TextView first = code.findViewById(R.id.inputCodeView).findViewById(R.id.tvCodeCharacter);
        // The whole code is typed into the first character box. The test then waits for the
        // profile to return, which shows the code was accepted.
        LoggedIn.type(first, sent);
        ProfileActivity profile = app.await(ProfileActivity.class);

        // kept and shown in E.164, as the phone given at sign-up
        assertEquals("+6598887777", serverProfile().path("contact").path("phone").asText());
        assertEquals("+6598887777", AccountScreens.text(reopen(profile), R.id.cell_phone));
    }

    @Test
    public void photoChosenFromTheGalleryIsKeptForTheRider() throws IOException {
        // Grants the camera and storage permissions first, so the avatar tap goes straight to the
        // options dialog without a permission prompt.
        shadowOf(app.runner.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = profile();
        LoggedIn.press(profile.findViewById(R.id.ivAvatar));
        app.settle(1000);
        chooseOption("Choose from gallery");

        // the gallery app answers with a picture
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A few bytes are written to a file in the cache directory, and that file's Uri serves as
        // the picked picture.
        File picture = new File(app.runner.app.getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Clears the intents already started to other apps before answering, since the test
        // answers for those apps itself.
        drainStarted();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the crop screen (a library's) answers with the square it cut
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertNotNull("the picture goes to the crop screen", crop);
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(cropped);
        drainStarted();
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        app.settle(1000);

        // The stored photo for the session's account is labelled with the decoded form of the crop
        // output Uri.
        assertEquals(Uri.decode(cropped.toString()), new UserPhotoRepository(profile).getUserPhotoById(session.getId()).getLabel());
        // opened again, the profile offers to delete the photo it has
        ProfileActivity again = reopen(profile);
        LoggedIn.press(again.findViewById(R.id.ivAvatar));
        app.settle(1000);
        assertTrue(AccountScreens.dialogText(), optionTexts().contains("Delete current photo"));
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndInTheApp() {
        ProfileActivity profile = profile();
        app.click(R.id.btnLogout);
        // Only the dialog's first line is compared; the rest holds the button labels.
        assertEquals("Are you sure you want to log out?", AccountScreens.dialogText().split("\n")[0]);
        app.answer("Log out");

        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // the server dropped the session at once (logOut sent without waiting); the map drops it too and relaunches
        // the launcher, which shows the logged-out screen
        app.until(() -> !app.serverAccount(session.getId(), session.getAuthToken()).has("rider_account"), 5000);
        app.until(() -> AccountScreens.withText(app.runner.current().getWindow().getDecorView(), "Log in") != null, 10000);
        assertFalse(new CredentialsRepository(app.runner.app).getCredentials().isPresent());
        app.settle(5000);
        // After five more seconds no dialog may be showing, so losing the session did not also
        // raise an expired-session message.
        assertEquals("no session-expired message", "", AccountScreens.dialogText());
    }

    // ------------------------------------------------------------------ the photo dialog

    private static ListView optionsList() {
        // Fails with the showing dialog's text when it is not the photo options dialog.
        Dialog d = AccountScreens.dialog();
        assertNotNull("no dialog showing", d);
        ListView list = d.findViewById(R.id.lvPhotoOptions);
        assertNotNull("not the photo dialog: " + AccountScreens.dialogText(), list);
        return list;
    }

    private static java.util.List<String> optionTexts() {
        ListView list = optionsList();
        java.util.List<String> out = new java.util.ArrayList<>();
        // Reads each adapter item through String.valueOf, so a null item reads as "null" rather
        // than throwing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    private void chooseOption(String text) {
        ListView list = optionsList();
        int i = optionTexts().indexOf(text);
        // If the option is missing, the failure message lists the options that were offered.
        assertTrue(optionTexts().toString(), i >= 0);
        LoggedIn.pressItem(list, i);
    }

    /** Takes the intents the profile started to other apps off the app's list, as those apps answer here. */
    private void drainStarted() {
        // Loops until the application's list of started activities is empty; the loop body is
        // empty on purpose, since each call takes one intent off the list.
        while (shadowOf(app.runner.app).getNextStartedActivity() != null) {
            // answered by the test itself
        }
    }
}
