/*
 * Drives the app's screens the way the system would in a real process, inside one Robolectric run.
 * The run loop keeps pumping the main looper and does the work of the system: it launches each
 * intent the app starts, pauses and stops the screen it covers, and hands results back to the
 * screen that asked. It also restarts a screen when that screen is on top again. The identity map
 * and two lists hold the state that lets each of these steps happen exactly once per screen.
 * Dialog helpers find the dialog showing now and press its buttons. The server helpers create
 * accounts and send requests over HTTP, so tests can set up state the screens then see.
 */
package via.rider.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import singapore.lta.R;
import standin.StandInServer;
import via.rider.AppRunner;
import via.rider.activities.HomeActivity;
import via.rider.activities.LoginActivity;
import via.rider.activities.MapActivity;
import via.rider.frontend.ApiManager;
import via.rider.share.AppPreferences;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the account jobs as a rider works them: the launcher started with location allowed (as the rider did when
 * first asked), every screen the app starts opened, results handed back to the screen that asked for them, the
 * dialogs on top read and answered. Accounts that a job needs beforehand are made through the stand-in server's
 * HTTP API.
 */
final class AccountScreens {

    /**
     * Every account made through account() gets this password, so logIn can be called with it.
     */
    static final String PASSWORD = "secret99";

    private static final ObjectMapper JSON = new ObjectMapper();

    final AppRunner runner;
    final StandInServer server;
    /**
     * Maps a screen launched for a result to the activity that asked for it; compared by identity,
     * so two instances of the same class never collide.
     */
    private final Map<Activity, Activity> callers = new IdentityHashMap<>();
    /**
     * Children whose result was already delivered, so each finished screen answers its caller only
     * once even though its entry stays in callers.
     */
    private final List<Activity> answered = new ArrayList<>();
    /**
     * Screens paused and stopped because a new screen covered them; restartTop resumes each one
     * when it is on top again.
     */
    private final List<Activity> stopped = new ArrayList<>();

    AccountScreens() {
        runner = new AppRunner();
        server = runner.server;
        // One test process runs many tests, each with a new application and server; the app's settings singleton
        // and its ApiManager keep the first application's preferences (the first server's URL), so they start
        // afresh here, as in a new process.
        try {
            // Clearing the static instance forces AppPreferences to be rebuilt from this test's
            // application on next use; without it the second test would talk to the first test's
            // stopped server.
            Field instance = AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Rebuilt after the preference reset so the new ApiManager reads the current server URL.
        ApiManager.getNewInstance();
        // a Singapore SIM: the phone fields start with +65
        shadowOf((TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("sg");
        // Granted before launch, so the splash never shows a permission prompt that nothing here
        // would answer.
        shadowOf(runner.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the launcher and runs until the splash has decided. */
    Activity launch() {
        runner.launch(HomeActivity.class, null);
        // Settles for up to 5000 ms, which lets the splash finish choosing a screen before the
        // result is returned.
        return settle(5000);
    }

    /** The message the map greeted the rider with after the last {@link #logIn}. */
    String greeting;

    /**
     * Logged out, from the launcher: Log in, the email and password typed, Next; answers once the map shows and its
     * greeting is closed.
     */
    MapActivity logIn(String email, String password) {
        // Assumes the logged-out launcher: btnLogin exists only on that screen, and click asserts
        // it is present.
        launch();
        click(R.id.btnLogin);
        LoginActivity login = await(LoginActivity.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, password);
        click(R.id.tvNext);
        MapActivity map = await(MapActivity.class);
        // the map greets the rider with the server's message; the rider reads it and closes it
        until(() -> dialog() != null, 10000);
        greeting = dialogText();
        confirm();
        return map;
    }

    void stop() {
        runner.stop();
    }

    // ------------------------------------------------------------------ running the app

    Activity settle(long maxMillis) {
        // A null condition means run until 20 quiet rounds in a row, or until maxMillis of real
        // time has passed.
        run(null, maxMillis);
        return runner.current();
    }

    void until(BooleanSupplier condition, long maxMillis) {
        // On timeout the message carries the description of the screen on top and any dialog text,
        // so a failure shows where the app stopped.
        assertTrue("not reached within " + maxMillis + " ms; showing:\n" + AppRunner.describe(runner.current())
                + "dialog: " + dialogText(), run(condition, maxMillis));
    }

    <T extends Activity> T await(Class<T> cls) {
        // Waits up to 20 s for the class to be on top, then settles for 1.5 s and checks again,
        // catching a screen that flashes and moves on.
        until(() -> cls.isInstance(runner.current()), 20000);
        settle(1500);
        assertTrue("left " + cls.getSimpleName() + ":\n" + AppRunner.describe(runner.current()), cls.isInstance(runner.current()));
        return cls.cast(runner.current());
    }

    private boolean run(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        // Counts rounds in a row that changed nothing; any start, result or restart resets it to
        // 0.
        int quiet = 0;
        // With a condition the loop ends only on success or timeout; without one it also ends
        // after 20 quiet rounds of 100 ms looper time each.
        while (System.currentTimeMillis() < end && (condition != null || quiet < 20)) {
            if (condition != null && condition.getAsBoolean()) {
                return true;
            }
            // Advances the main looper by 100 ms of virtual time, so delayed posts such as splash
            // timers also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The non-short-circuit | makes answerResults run even when startNext already changed
            // something.
            boolean changed = startNext() | answerResults();
            // Runs after answerResults, so a restarted caller already has its result when it
            // resumes.
            changed |= restartTop();
            quiet = changed ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checks the condition once more at timeout, so a condition met during the last round
        // still counts.
        return condition == null || condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private boolean startNext() {
        Activity top = runner.current();
        // Consumes the intent; an intent without a component (an implicit one) is dropped but
        // still counted as a change.
        Intent next = shadowOf(runner.app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return next != null;
        }
        Activity caller = null;
        if (top != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
            // Treated as for-result only when the top activity's pending for-result intent matches
            // this one; that record is consumed so it is not matched again.
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(top).getNextStartedActivityForResult();
                caller = top;
            }
        }
        // the screen underneath stops while the new one covers it, as the system does
        if (top != null && !top.isFinishing() && runner.controllerOf(top) != null) {
            runner.controllerOf(top).pause().stop();
            stopped.add(top);
        }
        Activity screen;
        try {
            // Starts the activity class named in the intent and passes the intent itself, so the
            // new screen sees its extras.
            screen = runner.launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (caller != null) {
            callers.put(screen, caller);
        }
        return true;
    }

    /** A stopped screen on top again (the one above it finished) restarts and resumes, after its results came. */
    private boolean restartTop() {
        Activity top = runner.current();
        // remove returns false for a top screen that was never stopped here, and it also clears
        // the mark so the restart happens once.
        if (top == null || !stopped.remove(top)) {
            return false;
        }
        runner.controllerOf(top).restart().resume();
        return true;
    }

    /** Hands a finished screen's result to the screen that started it for a result, as the system does. */
    private boolean answerResults() {
        boolean any = false;
        // Iterates over a copy so that the shared callers map can be changed while results are
        // being handed back.
        for (Map.Entry<Activity, Activity> e : new ArrayList<>(callers.entrySet())) {
            Activity child = e.getKey();
            if (child.isFinishing() && !answered.contains(child)) {
                // Marked before the caller check, so a child whose caller was destroyed is still
                // skipped in later rounds.
                answered.add(child);
                if (!e.getValue().isDestroyed()) {
                    // Delivers the child's own result code and result intent to the caller's
                    // onActivityResult, as the system would.
                    shadowOf(e.getValue()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                            shadowOf(child).getResultIntent());
                    any = true;
                }
            }
        }
        return any;
    }

    // ------------------------------------------------------------------ what the rider does and sees

    <T extends Activity> T current(Class<T> cls) {
        Activity a = runner.current();
        assertTrue("expected " + cls.getSimpleName() + ", showing:\n" + AppRunner.describe(a) + "dialog: " + dialogText(),
                cls.isInstance(a));
        return cls.cast(a);
    }

    /** Taps the view with this id on the screen on top (not in a dialog), then runs the app. */
    void click(int id) {
        // Looks up the id only in the top activity's window, so views inside a dialog are not
        // found.
        View v = runner.current().findViewById(id);
        assertNotNull("no view " + id + " on " + AppRunner.describe(runner.current()), v);
        LoggedIn.press(v);
        // Settles up to 4 s so screens the tap started are opened before the next step.
        settle(4000);
    }

    /** Taps an entry of the map's side menu, opened as the rider opens it, then runs the app. */
    void drawer(int id) {
        // Asserts the map is on top before opening the menu, then taps the entry by id.
        LoggedIn.openMenu(current(MapActivity.class));
        click(id);
    }

    static void type(Activity a, int id, String text) {
        TextView v = a.findViewById(id);
        assertNotNull("no field " + id + " in " + a.getClass().getSimpleName(), v);
        LoggedIn.assertUsable(v);
        // Focus goes first, so focus listeners run before the text changes, as they would for a
        // rider typing.
        v.requestFocus();
        v.setText(text);
    }

    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        assertNotNull("no view " + id + " in " + a.getClass().getSimpleName(), v);
        return v.getText().toString();
    }

    static CharSequence error(Activity a, int id) {
        // Returns the field's error text.
        return ((TextView) a.findViewById(id)).getError();
    }

    /** The dialog showing now (the last shown that still shows), or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards, because earlier dialogs may still be in
        // the list after they were dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the dialog showing now, joined by new lines; "" when none shows. */
    static String dialogText() {
        Dialog d = dialog();
        // A dialog without a window yields an empty string, the same as no dialog.
        return d == null || d.getWindow() == null ? "" : String.join("\n", AppRunner.texts(d.getWindow().getDecorView()));
    }

    /** Taps the button with this text in the dialog showing now, then runs the app. */
    void answer(String buttonText) {
        Dialog d = dialog();
        assertNotNull("no dialog showing", d);
        // Matched case-insensitively against the whole text, so "OK" finds a button labelled "ok".
        View b = withText(d.getWindow().getDecorView(), buttonText);
        assertNotNull("no \"" + buttonText + "\" in the dialog: " + dialogText(), b);
        // Climbs from the matched text to the nearest ancestor with a click listener, because the
        // label may sit inside a clickable row; if none has one, it stops at the topmost View.
        while (!b.hasOnClickListeners() && b.getParent() instanceof View) {
            b = (View) b.getParent();
        }
        LoggedIn.press(b);
        settle(4000);
    }

    /** Taps the dialog's positive button (its only button in a message dialog), then runs the app. */
    void confirm() {
        Dialog d = dialog();
        assertNotNull("no dialog showing", d);
        // Support-library and framework AlertDialogs are separate classes, so each is checked to
        // reach its positive button.
        if (d instanceof AlertDialog) {
            LoggedIn.press(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
        } else if (d instanceof android.app.AlertDialog) {
            LoggedIn.press(((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
        } else {
            // Other dialogs fall back to the first visible Button found depth-first in the window.
            Button b = firstButton(d.getWindow().getDecorView());
            assertNotNull("no button in the dialog: " + dialogText(), b);
            LoggedIn.press(b);
        }
        settle(4000);
    }

    private static Button firstButton(View v) {
        // A view that is not VISIBLE hides its whole subtree, so hidden buttons are never chosen.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof Button) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = firstButton(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        // Invisible or gone subtrees are pruned, so a hidden view with the same text is never
        // returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View t = withText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the server

    /** Makes an account on the server (create with the rider's details, as sign-up sends them); answers its JSON. */
    JsonNode account(String first, String last, String email, String phone) {
        ObjectNode info = JSON.createObjectNode();
        // Builds the contact as sign-up sends it, with phone_details whose e164Format repeats the
        // phone number.
        info.putObject("contact").put("email", email).put("phone", phone)
                .putObject("phone_details").put("e164Format", phone).put("country_iso_code", "SG").put("country_code", "+65");
        info.putObject("name").put("first_name", first).put("last_name", last);
        info.put("password", PASSWORD);
        ObjectNode body = JSON.createObjectNode();
        body.set("rider_info", info);
        return post("/account/rider/create", body);
    }

    /** A POST to the stand-in server; answers its JSON (an error answer too). */
    JsonNode post(String path, ObjectNode body) {
        // An error answer comes back as JSON too, so callers check its fields rather than catch an
        // exception.
        return LoggedIn.call(server, path, body);
    }

    /** The account as the server has it for this session (getAccount), or the error answer. */
    JsonNode serverAccount(long id, String token) {
        ObjectNode body = JSON.createObjectNode();
        // Builds the whos_asking identity from the id and token with acct_type 0, the same shape
        // the app sends.
        body.putObject("whos_asking").put("acct_type", 0).put("id", id).put("auth_token", token);
        return post("/account/rider/get", body);
    }
}
