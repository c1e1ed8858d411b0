/*
 * Builds a logged-in app for the job tests and drives it the way a rider and the system would.
 * account creates a rider on the server over HTTP; launch saves that rider's id and token through
 * CredentialsRepository and starts HomeActivity, waiting until MapActivity is on top. From then on
 * settle, until and await run Robolectric's main looper in steps: startNext launches each activity
 * the app asked for, or records an intent meant for another app in outside, and answerResults
 * hands a finished screen's result to the screen that started it for a result. The static helpers
 * tap, type and read views only where a finger could, and on failure name the view, the view tree
 * or the showing dialog. Calls go account, then launch or open, then the drivers, with stop last.
 */
package via.rider.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import singapore.lta.R;
import standin.StandInServer;
import via.rider.AppRunner;
import via.rider.activities.MapActivity;
import via.rider.frontend.ApiManager;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FavoritesAddressRepository;
import via.rider.share.AppPreferences;
import via.rider.share.HeartBeatManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in start for the job tests: the stand-in server, a rider account made through the server's HTTP API
 * (with a card, as sign-up leaves it), its session stored as the app stores it after a login, then the launcher
 * activity run until the main map shows. Also runs the app the way AppRunner does while recording what it sends to
 * other apps (share, email, browser, store) and handing results back to the screen that asked for them.
 */
public final class LoggedIn {

    /**
     * The password and names of the account made by account(); tests log in and compare with them.
     */
    public static final String PASSWORD = "secret99";
    public static final String FIRST = "Ann";
    public static final String LAST = "Tan";
    /** The card made at sign-up. */
    public static final String CARD = "4111111111111111";

    /**
     * One shared Jackson mapper, used to build request bodies and to parse every answer.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public final AppRunner runner;
    public final StandInServer server;
    public final String email;
    public final String phone;
    /**
     * Filled in by account() from the server's answer; open(..., true) saves whatever they hold,
     * so it must come after account().
     */
    public long riderId;
    public String token;
    /** Intents the app sent to other apps, in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** The app's own screens started since the launch, in order. */
    public final List<Class<?>> started = new ArrayList<>();
    /**
     * Every activity this helper launched, in order; stop ends them newest first, and dialog()
     * accepts only dialogs owned by one of them.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Maps a screen started for a result to the screen that asked for it; an IdentityHashMap keys
     * by instance, not by Activity.equals.
     */
    private final Map<Activity, Activity> callers = new IdentityHashMap<>();
    /**
     * Children whose result was already handed back, so each result goes out once although its
     * entry stays in callers.
     */
    private final List<Activity> answered = new ArrayList<>();

    private LoggedIn() {
        // A test process runs many tests, each with a new application and a new stand-in server; these app singletons
        // keep what the first application gave them (its preferences, hence the first server's URL), so each test
        // starts them afresh, as a new process would.
        forget(AppPreferences.class, "instance");
        forget(FavoritesAddressRepository.class, "instance");
        forget(HeartBeatManager.class, "instance");
        // server is the runner's own, so HTTP calls made here reach the same server the runner
        // started.
        runner = new AppRunner();
        server = runner.server;
        ApiManager.getNewInstance();
        email = "ann.tan@example.com";
        phone = "+6591234567";
    }

    /** An account with a card on the server, nothing in the app yet. */
    public static LoggedIn account() {
        // The body is rider_info with contact (phone with its E.164 form and SG country details),
        // name, password and an encrypted card; call is used rather than post because there is no
        // session to send yet.
        LoggedIn l = new LoggedIn();
        ObjectNode info = JSON.createObjectNode();
        info.putObject("contact").put("email", l.email).put("phone", l.phone)
                .putObject("phone_details").put("e164Format", l.phone).put("country_iso_code", "SG").put("country_code", "65");
        info.putObject("name").put("first_name", FIRST).put("last_name", LAST);
        info.put("password", PASSWORD);
        info.set("payment_method_details", card(CARD, "12", "2031", "123"));
        ObjectNode body = JSON.createObjectNode();
        body.set("rider_info", info);
        JsonNode answer = call(l.server, "/account/rider/create", body);
        // path() gives a missing node rather than null, so an error answer leaves riderId at 0
        // instead of throwing here.
        l.riderId = answer.path("my_identity").path("id").asLong();
        l.token = answer.path("my_identity").path("auth_token").asText();
        return l;
    }

    /** An account, its session stored in the app, the launcher started and run until the map shows. */
    public static LoggedIn start() {
        // account then launch; tests that need a logged-out start call account and open
        // themselves.
        return account().launch();
    }

    /** Stores the session as a login does and starts the launcher; answers once the map shows. */
    public LoggedIn launch() {
        open(via.rider.activities.HomeActivity.class, null, true);
        // Waits up to 30 s for MapActivity, then settles for up to 3 s more so work the map starts
        // on showing can run before the test looks.
        until(() -> runner.current() instanceof MapActivity, 30000);
        settle(3000);
        return this;
    }

    /**
     * Starts a screen of the app as the system would (the launcher, a link), with the rider's session stored
     * (loggedIn) or none; location is allowed, as the rider did when first asked.
     */
    public void open(Class<? extends Activity> cls, Intent intent, boolean loggedIn) {
        if (loggedIn) {
            // Saved before the launch so the screen finds the session when it is created; with
            // loggedIn false nothing is saved and any stored session stays.
            new CredentialsRepository(runner.app).saveCredentials(riderId, token);
        }
        // Granted up front so the app finds location already allowed.
        shadowOf(runner.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Recorded like screens the app starts itself, so failure messages list it and stop ends
        // it.
        started.add(cls);
        screens.add(runner.launch(cls, intent));
    }

    private static void forget(Class<?> cls, String field) {
        // Sets a static field to null through reflection, private ones included; a missing field
        // fails at once as IllegalStateException instead of leaving state from an earlier test.
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ server side

    /** A card as the app's PaymentMethodRequest sends it, encrypted the way the app's Braintree encryption does. */
    public static ObjectNode card(String number, String month, String year, String cvv) {
        ObjectNode pm = JSON.createObjectNode();
        pm.put("payment_method_type", "0");
        ObjectNode cc = pm.putObject("credit_card_details");
        // Only the last four digits go in clear: substring(length - 4) keeps characters 12 to 15
        // of a 16-digit number, and a number shorter than four characters throws.
        cc.putObject("viewable_data").put("last_four_digits", number.substring(number.length() - 4));
        try {
            // Number, CVV, month and year are each encrypted separately with one encryptor; any
            // failure becomes IllegalStateException and ends the test at setup.
            com.braintreegateway.encryption.Braintree bt = new com.braintreegateway.encryption.Braintree("test");
            cc.putObject("sensitive_data").put("encrypted_card_number", bt.encrypt(number))
                    .put("encrypted_card_cvv", bt.encrypt(cvv))
                    .put("encrypted_card_expiration_month", bt.encrypt(month))
                    .put("encrypted_card_expiration_year", bt.encrypt(year));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return pm;
    }

    public ObjectNode whosAsking() {
        ObjectNode w = JSON.createObjectNode();
        // The identity block sent on rider calls: acct_type 0 with the id and token account()
        // read.
        w.put("acct_type", 0).put("id", riderId).put("auth_token", token);
        return w;
    }

    /** A POST to the stand-in server as this rider; answers the JSON (an error answer too). */
    public JsonNode post(String path, ObjectNode body) {
        // Writes into the caller's body and replaces any whos_asking already set.
        body.set("whos_asking", whosAsking());
        return call(server, path, body);
    }

    /** A POST to the stand-in server; answers its JSON (an error answer too). */
    static JsonNode call(StandInServer server, String path, ObjectNode body) {
        try {
            // The path is appended as given, so it must begin with a slash.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(JSON.writeValueAsBytes(body));
            }
            // getInputStream throws for codes of 400 and above, so those read the error stream and
            // the server's error JSON is returned like any answer.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads 8 KB at a time until end of stream and decodes the whole body as UTF-8 before
            // parsing.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return JSON.readTree(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, a body that is not JSON included, names the path in the exception.
            throw new IllegalStateException(path, e);
        }
    }

    /** The account as the server has it (getAccount). */
    public JsonNode account(String field) {
        // One field of rider_account; a field the answer lacks comes back as a missing node, not
        // null.
        return post("/account/rider/get", JSON.createObjectNode()).path("rider_account").path(field);
    }

    /** Books a ride from ION Orchard to Marina Bay Sands through the server and moves it on until it is done. */
    public long takeRide() {
        ObjectNode rr = JSON.createObjectNode();
        rr.putObject("origin").put("geocoded_addr", "ION Orchard, 2 Orchard Turn")
                .putObject("latlng").put("lat", 1.3040).put("lng", 103.8318);
        rr.putObject("destination").put("geocoded_addr", "Marina Bay Sands, 10 Bayfront Avenue")
                .putObject("latlng").put("lat", 1.2834).put("lng", 103.8607);
        rr.put("n_passengers", 1);
        ObjectNode body = JSON.createObjectNode();
        body.set("ride_request", rr);
        // The proposal id from the first answer goes into the accept body; an error answer gives
        // id 0 and the accept is still sent.
        long proposal = post("/ops/rider/proposal/get", body).path("proposal").path("proposal_id").asLong();
        ObjectNode accept = JSON.createObjectNode();
        accept.put("proposal_id", proposal);
        long rideId = post("/ops/rider/proposal/accept", accept).path("ride_details").path("ride_id").asLong();
        // No bound on the loop: it ends only when advanceRide reports DONE.
        while (!"DONE".equals(server.advanceRide())) {
            // each call moves the ride one state on
        }
        return rideId;
    }

    // ------------------------------------------------------------------ running the app

    /** Runs the app like AppRunner.settle, until nothing changes for a while or maxMillis have passed. */
    public Activity settle(long maxMillis) {
        // Without a condition, run stops once nothing changes for 30 rounds or at the deadline,
        // and the screen then on top is returned.
        run(null, maxMillis);
        return runner.current();
    }

    /** Runs the app until the condition holds; fails after maxMillis. */
    public void until(BooleanSupplier condition, long maxMillis) {
        // The failure message names the screen on top and any dialog, so a timed-out wait shows
        // where the app stopped.
        assertTrue("not reached within " + maxMillis + " ms; showing:\n" + AppRunner.describe(runner.current())
                + dialogDescription(), run(condition, maxMillis));
    }

    private boolean run(BooleanSupplier condition, long maxMillis) {
        // Each round moves the looper's clock 100 ms, launches at most one pending activity, hands
        // back finished results and sleeps 20 ms of real time. The deadline is wall-clock:
        // settle(2000) has at most about 100 rounds, and it ends sooner once 30 rounds in a row
        // change nothing.
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && (condition != null || quiet < 30)) {
            if (condition != null && condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The non-short-circuit | makes answerResults run even in a round where startNext
            // launched something.
            boolean changed = startNext() | answerResults();
            quiet = changed ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checked once more at the deadline, so a condition reached in the last round still
        // counts.
        return condition == null || condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private boolean startNext() {
        // Taken before the launch, since the new screen would become current and could not be the
        // caller.
        Activity top = runner.current();
        // Each call takes one queued intent off the application, so a round starts at most one
        // screen.
        Intent next = shadowOf(runner.app).getNextStartedActivity();
        if (next == null) {
            return false;
        }
        Class<? extends Activity> cls = null;
        // Only an explicit intent naming a loadable class in the app's own package is launched
        // here; implicit intents, other packages and unknown classes are recorded in outside.
        if (next.getComponent() != null && runner.app.getPackageName().equals(next.getComponent().getPackageName())) {
            try {
                cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            outside.add(next);
            return true;
        }
        Activity caller = null;
        if (top != null) {
            // Peeks before consuming, so a pending for-result start of a different intent stays
            // queued on the caller; filterEquals compares action, data, type, component and
            // categories, not extras.
            ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(top).getNextStartedActivityForResult();
                caller = top;
            }
        }
        started.add(cls);
        Activity screen = runner.launch(cls, next);
        screens.add(screen);
        if (caller != null) {
            // Only screens started for a result get a caller entry.
            callers.put(screen, caller);
        }
        return true;
    }

    /** Hands the result of a finished screen to the screen that started it for a result, as the system does. */
    private boolean answerResults() {
        boolean any = false;
        // Loops over a copy of the entries. A child counts once it is finishing; its result code
        // and data go to the caller with the child's intent as the request. A destroyed caller
        // gets nothing, yet the child still goes into answered and is not tried again.
        for (Map.Entry<Activity, Activity> e : new ArrayList<>(callers.entrySet())) {
            Activity child = e.getKey();
            if (child.isFinishing() && !answered.contains(child)) {
                answered.add(child);
                Activity caller = e.getValue();
                if (!caller.isDestroyed()) {
                    shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                            shadowOf(child).getResultIntent());
                    any = true;
                }
            }
        }
        return any;
    }

    /** The screen on top, checked to be of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> cls) {
        Activity a = runner.current();
        // Fails with the screen description and any dialog when another class is on top, so the
        // unchecked cast only runs on a match.
        assertTrue("expected " + cls.getSimpleName() + ", showing:\n" + AppRunner.describe(a) + dialogDescription(),
                cls.isInstance(a));
        return (T) a;
    }

    /** Runs the app until a screen of this class is on top. */
    public <T extends Activity> T await(Class<T> cls) {
        // Waits up to 20 s for the class, then lets the new screen settle for up to 2 s before
        // returning it.
        until(() -> cls.isInstance(runner.current()), 20000);
        settle(2000);
        return current(cls);
    }

    /** The last intent sent to another app; a chooser is opened to the intent it offers. */
    public Intent lastOutside() {
        assertTrue("nothing was sent to another app; started " + started + ", showing:\n" + AppRunner.describe(runner.current())
                + dialogDescription(), !outside.isEmpty());
        // The most recent outside intent; a chooser is unwrapped to the EXTRA_INTENT it offers.
        Intent i = outside.get(outside.size() - 1);
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
            i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return i;
    }

    // ------------------------------------------------------------------ the map's drawer

    /** Opens the map's side menu (fragments.NavigationDrawerFragment) with the toolbar's menu button, taps an entry and runs the app. */
    public Activity drawer(int entryId) {
        // Fails unless the map is on top; after the tap it runs up to 8 s so the entry's screen
        // can start.
        MapActivity map = current(MapActivity.class);
        openMenu(map);
        View entry = map.findViewById(entryId);
        assertNotNull("no drawer entry " + entryId, entry);
        press(entry);
        return settle(8000);
    }

    /** Opens the map's side menu with the toolbar's menu button, unless it is open (it stays open behind a screen it opened). */
    static void openMenu(MapActivity map) {
        android.support.v4.widget.DrawerLayout menu = map.findViewById(R.id.drawerLayout);
        if (!menu.isDrawerOpen(android.view.Gravity.LEFT)) {
            press(map.findViewById(R.id.rlDrawerMenuButton));
            // Runs the opening slide so the drawer's entries are laid out before one is tapped.
            frames(menu);
        }
    }

    /** Swipes the row's SwipeLayout from right to left with one finger, revealing the buttons under it. */
    public static void swipeOpen(View row) {
        // The row itself when it is a SwipeLayout, else its first_card_swipe_layout child;
        // assertUsable fails when that is missing or hidden.
        View swipe = row instanceof com.daimajia.swipe.SwipeLayout ? row : row.findViewById(R.id.first_card_swipe_layout);
        assertUsable(swipe);
        long t = android.os.SystemClock.uptimeMillis();
        float y = swipe.getHeight() / 2f;
        // Down at 90% of the width, ten moves 20 ms apart each 8% further left, up at 10% 220 ms
        // after down: on a 1000 px row the finger goes 900, 820 … 100 px.
        float from = swipe.getWidth() * 0.9f;
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE,
                    from - swipe.getWidth() * 0.08f * i, y, 0));
        }
        swipe.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP,
                swipe.getWidth() * 0.1f, y, 0));
        // The host draws no frames, so the release animation only finishes when frames drives it.
        frames(swipe);
    }

    /** The frames a view animates its scrolling in (a slide, a fling): the host draws none, so none runs otherwise. */
    public static void frames(View v) {
        // 60 rounds of 16 ms is about one second of frames; computeScroll advances the view's
        // scroller once per round.
        for (int i = 0; i < 60; i++) {
            v.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    // ------------------------------------------------------------------ what shows

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing id fails with the whole window's view tree, for finding the intended view.
        assertNotNull("no view " + name(a, id) + " in " + tree(a.getWindow().getDecorView(), ""), v);
        press(v);
    }

    /**
     * The one way the tests tap a view, as a finger can: only a view that shows (it and each of its parents VISIBLE)
     * and is enabled; otherwise the test fails naming the view.
     */
    public static void press(View v) {
        assertUsable(v);
        // A finger taps at most about twice a second; the app's SingleClickListener drops a tap within 500 ms of the last.
        long wait = lastPress + 550 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Taken after any wait; lastPress is static, so any two presses in the process are at
        // least 550 ms apart, across views, screens and tests.
        lastPress = System.currentTimeMillis();
        v.performClick();
    }

    /**
     * Zero at first, so the first press never waits.
     */
    private static long lastPress;

    /** Taps the row at this position of a list, checked as {@link #press} checks a view. */
    public static void pressItem(android.widget.AdapterView<?> list, int position) {
        // A row outside the visible range is scrolled in first; the row is then the child at its
        // offset from the first visible position, e.g. position 12 with 10 first visible is child
        // 2.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position); // the rider scrolls the row into view
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position + " shown in " + name(list), row);
        assertUsable(row);
        // Runs the list's item listener with the row's own id, as a real tap on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Fails unless the view and each of its parents are VISIBLE and the view is enabled (a finger can use it). */
    public static void assertUsable(View v) {
        assertNotNull("no view to tap", v);
        String what = v.getClass().getSimpleName() + " " + name(v) + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
        // Walks up while the parent is a View, so the window's non-View root ends the walk; the
        // first hidden ancestor fails, named GONE or INVISIBLE.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            assertTrue("tapped " + what + ", which does not show: " + p.getClass().getSimpleName() + " " + name(p)
                    + (p.getVisibility() == View.GONE ? " is GONE" : " is INVISIBLE"), p.getVisibility() == View.VISIBLE);
        }
        assertTrue("tapped " + what + ", which is disabled", v.isEnabled());
    }

    private static String name(View v) {
        // A view without an id prints an empty name.
        return v.getId() == View.NO_ID ? "" : name(v.getContext(), v.getId());
    }

    private static String name(android.content.Context c, int id) {
        try {
            return c.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }

    /** The view tree under root: class, id name, visibility and text, one view a line (for failure messages). */
    public static String tree(View root, String indent) {
        // Depth-first, each level indented two more spaces; VISIBLE views carry no visibility
        // mark.
        StringBuilder sb = new StringBuilder(indent).append(root.getClass().getSimpleName()).append(' ').append(name(root));
        if (root.getVisibility() != View.VISIBLE) {
            sb.append(root.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        if (root instanceof TextView) {
            sb.append(" \"").append(((TextView) root).getText()).append('"');
        }
        sb.append('\n');
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(tree(g.getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }

    public static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        assertNotNull("no field " + id + " in " + a.getClass().getSimpleName(), v);
        // The cast fails when the id belongs to a view that is not a TextView.
        type((TextView) v, text);
    }

    /** Types into a field the rider can see and use. */
    public static void type(TextView field, String text) {
        assertUsable(field);
        // setText puts the whole text in at once, not key by key.
        field.setText(text);
    }

    /** The visible texts of the screen on top, joined by new lines. */
    public String screen() {
        // Only the top screen's window is read, so a dialog's texts are not in it; dialogText
        // reads those.
        return String.join("\n", AppRunner.texts(runner.current().getWindow().getDecorView()));
    }

    /** The visible view under root showing exactly this text, or null. */
    public static TextView withText(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree; the match is exact and depth-first,
        // and the first match wins.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = withText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps the text on the screen on top (the nearest view that reacts to taps), then runs the app. */
    public void tap(String text) {
        TextView t = withText(runner.current().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" showing:\n" + screen(), t);
        View v = t;
        // Climbs to the nearest ancestor with a click listener, or to the topmost View when none
        // has one; press then checks that view can be used.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        press(v);
        settle(5000);
    }

    /** The list row (a child of a RecyclerView or ListView) that shows this text on the screen on top. */
    public View row(String text) {
        TextView t = withText(runner.current().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" showing:\n" + screen(), t);
        View v = t;
        // Climbs until the parent is a RecyclerView or an AbsListView, so the result is the list's
        // direct child; with no list above, it ends at the topmost View.
        while (v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView || v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The dialog showing now over one of this test's screens (the last one shown that still shows), or null. */
    public Dialog dialog() {
        // Newest first, so the latest dialog still showing wins; a dialog without an owner counts,
        // one owned by an activity this helper never launched does not.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d.getOwnerActivity() == null || screens.contains(d.getOwnerActivity()))) {
                return d;
            }
        }
        return null;
    }

    /** The texts of the dialog showing now ("" when none). */
    public String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : String.join("\n", AppRunner.texts(d.getWindow().getDecorView()));
    }

    private String dialogDescription() {
        Dialog d = dialog();
        // Flattened to one line with | for failure messages; empty when no dialog shows.
        return d == null ? "" : "dialog: " + dialogText().replace('\n', '|') + "\n";
    }

    /** Runs the app until a dialog shows; answers its texts. */
    public String awaitDialog() {
        until(() -> dialog() != null, 20000);
        return dialogText();
    }

    /** Taps the positive (true) or negative button of the dialog showing now, then runs the app. */
    public void answer(boolean positive) {
        Dialog d = dialog();
        assertNotNull("no dialog showing", d);
        // The app's own positive and negative button ids; a dialog with only btnGotIt accepts a
        // positive answer there, while a negative answer there fails.
        View b = d.findViewById(positive ? R.id.btnPositive : R.id.btnNegative);
        if (b == null && positive) {
            b = d.findViewById(R.id.btnGotIt);
        }
        assertNotNull("the dialog has no such button", b);
        press(b);
        settle(5000);
    }

    /** Ends the test's screens (pause .. destroy, so they let go of the app's event bus) and stops the server. */
    public void stop() {
        // Newest screens first; only those the runner still controls and that are not destroyed go
        // through pause, stop and destroy, then the runner stops its server.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = runner.controllerOf(screens.get(i));
            if (c != null && !screens.get(i).isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        runner.stop();
    }
}
