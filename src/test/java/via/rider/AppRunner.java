package via.rider;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import via.rider.activities.HomeActivity;
import via.rider.frontend.ApiManager;
import via.rider.share.AppPreferences;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.LoginEmailRepository;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would: the stand-in server on this machine, its URL in the app's settings, the launcher
 * activity, the main looper (with background network threads) and every activity the app starts.
 */
public class AppRunner {

    public final StandInServer server;
    public final Application app;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public AppRunner() {
        try {
            server = StandInServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app = RuntimeEnvironment.getApplication();
        // One test process runs many tests, each with a new application and server: the settings singleton and
        // ApiManager start afresh, as in a new process.
        try {
            Field instance = AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the rider has allowed location, as the splash asks
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_server_base_url", server.baseUrl())
                .putString("pref_google_base_url", server.baseUrl())
                .commit();
        app.getSharedPreferences("RadarSDK", 0).edit().putString("radar-host", server.baseUrl()).commit();
        ApiManager.getNewInstance();
    }

    /** Starts the launcher activity and runs until nothing changes for a while or the time is up. */
    public Activity launch() {
        launch(HomeActivity.class, null);
        return settle(15000);
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        controllers.add(c);
        c.setup();
        return c.get();
    }

    /** Every network of the device goes into this state (DISCONNECTED: the rider is offline). */
    public void network(NetworkInfo.State state) {
        for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    /** Runs the main looper in steps of 100 ms of app time, starting what the app starts, for up to maxMillis of real time. */
    public Activity settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                startIntent(next);
                quiet = 0;
            } else {
                quiet++;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /**
     * Like settle, but runs until the condition holds (checked after each step) or maxMillis of real time have passed;
     * answers whether it holds.
     */
    public boolean runUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                startForResult(next);
            } else if (next != null) {
                outside.add(next);
            }
            deliverResults();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** Intents the app sent to other apps (dialer, browser, ...) while runUntil ran, in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** Activities started for a result -> {the activity that started them, the intent}. */
    private final java.util.Map<Activity, Object[]> awaitingResult = new java.util.LinkedHashMap<>();

    /** Starts an intent the app started; one started for a result (request code >= 0) is remembered with its caller. */
    private void startForResult(Intent next) {
        Activity caller = current();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = null;
        while (caller != null) {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
            if (r == null || r.intent.filterEquals(next)) {
                asked = r;
                break;
            }
        }
        startIntent(next);
        // The new screen is laid out (its first frames) before anything else runs, as on a device, where that
        // happens long before a server answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (asked != null && asked.requestCode >= 0) {
            awaitingResult.put(controllers.get(controllers.size() - 1).get(), new Object[]{caller, asked.intent});
        }
    }

    /**
     * Starts the activity the app has just started, before the main looper runs anything else (a device shows it within
     * a frame, before a server's answer to a call sent in the same tap is handled). Answers whether there was one.
     */
    public boolean startNow() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return false;
        }
        startForResult(next);
        return true;
    }

    /** Hands the result of each finished activity to the activity that started it for that result (onActivityResult). */
    private void deliverResults() {
        for (java.util.Iterator<java.util.Map.Entry<Activity, Object[]>> it = awaitingResult.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<Activity, Object[]> e = it.next();
            Activity done = e.getKey();
            Activity caller = (Activity) e.getValue()[0];
            if (done.isFinishing() || done.isDestroyed()) {
                it.remove();
                if (!caller.isFinishing() && !caller.isDestroyed()) {
                    shadowOf(caller).receiveResult((Intent) e.getValue()[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void startIntent(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top: the last one started that is not finishing. */
    public Activity current() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** The activity, its visible fragments and its visible texts, one per line. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(activity == null ? "none" : activity.getClass().getName()).append('\n');
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    sb.append("fragment: ").append(f.getClass().getName()).append('\n');
                }
            }
        }
        if (activity != null) {
            for (String t : texts(activity.getWindow().getDecorView())) {
                sb.append("text: ").append(t).append('\n');
            }
        }
        return sb.toString();
    }

    /** The texts of the visible TextViews (buttons included) under root. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * A logged-in start without the login screens: creates a rider account (Visa card, no pass) through the server's
     * HTTP API, logs in there and stores the session where the app's login screen stores it. Answers the session
     * ("whos_asking": acct_type, id, auth_token) for the test's own API calls.
     */
    public JsonNode loginByApi(String email) {
        // Tests share one process: these app singletons still hold an earlier test's state (its ride status, its
        // favourites), so they start afresh here, as in a new process; the API client is built for this server.
        for (Class<?> c : new Class<?>[]{via.rider.share.HeartBeatManager.class, via.rider.repository.FavoritesAddressRepository.class}) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        via.rider.frontend.ApiManager.getNewInstance();
        ObjectMapper m = new ObjectMapper();
        ObjectNode info = m.createObjectNode();
        info.putObject("contact").put("email", email).put("phone", "+6591234567");
        info.putObject("name").put("first_name", "Test").put("last_name", "Rider");
        info.put("password", "secret1");
        ObjectNode card = info.putObject("payment_method_details").put("payment_method_type", 0).putObject("credit_card_details");
        card.putObject("viewable_data").put("last_four_digits", "1111").put("billing_zip", "238801").put("type", "VISA");
        card.putObject("sensitive_data").put("encrypted_card_number", "4111111111111111").put("encrypted_card_cvv", "123")
                .put("encrypted_card_expiration_month", "12").put("encrypted_card_expiration_year", "2099");
        ObjectNode create = m.createObjectNode();
        create.set("rider_info", info);
        post("/account/rider/create", create);
        ObjectNode login = m.createObjectNode().put("email", email).put("password", "secret1");
        JsonNode who = post("/account/rider/login", login).get("my_identity");
        new CredentialsRepository(app).saveCredentials(who.get("id").asLong(), who.get("auth_token").asText());
        new LoginEmailRepository(app).save(email);
        return who;
    }

    /** POSTs JSON to the stand-in server (path from its root) and answers its JSON; an error status throws with its body. */
    public JsonNode post(String path, JsonNode body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(new ObjectMapper().writeValueAsBytes(body));
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buf.write(chunk, 0, n);
                }
            }
            String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IllegalStateException(path + " -> " + status + " " + text);
            }
            return new ObjectMapper().readTree(text);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** The controller of an activity launched here (to move it through its lifecycle as the system would), or null. */
    public ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == activity) {
                return c;
            }
        }
        return null;
    }

    /**
     * Ends every activity the app started here (pause .. destroy, as when its process ends: they let go of the event
     * bus and stop their timers), lets the callbacks still queued run against the ended screens, then stops the server.
     */
    public void stop() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = controllers.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // The calls still in flight get their answers (handed to the ended screens) before the server stops, so
        // that none reaches the next test's app, as none outlives a process.
        okhttp3.Dispatcher calls = calls();
        long end = System.currentTimeMillis() + 10000;
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            busy = calls.runningCallsCount() + calls.queuedCallsCount() > 0;
            if (!busy) {
                // The last answers are handed over now; one may send the next call (a heartbeat's answer asks for
                // the next journeys' list), which is waited for too.
                shadowOf(Looper.getMainLooper()).idle();
                busy = calls.runningCallsCount() + calls.queuedCallsCount() > 0;
            }
        } while (busy && System.currentTimeMillis() < end);
        server.stop();
    }

    /** The dispatcher of the HTTP client behind the app's API client (ApiManager's Retrofit). */
    private static okhttp3.Dispatcher calls() {
        try {
            Object handler = java.lang.reflect.Proxy.getInvocationHandler(ApiManager.getInstance().getViaAPI());
            for (Field f : handler.getClass().getDeclaredFields()) {
                if (f.getType() == retrofit2.Retrofit.class) {
                    f.setAccessible(true);
                    return ((okhttp3.OkHttpClient) ((retrofit2.Retrofit) f.get(handler)).callFactory()).dispatcher();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no Retrofit behind the API client");
    }
}
