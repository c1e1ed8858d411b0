/*
 * Robolectric smoke test over the manifest. It logs a rider in through the API once. Then, for
 * each app activity, it restores that session, builds the activity through setup, lets the main
 * looper run a few rounds and checks that the content view has children. Failures are collected
 * rather than thrown, so one run reports every broken screen. Each controller is torn down before
 * the next activity is built.
 */
package via.rider;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import via.rider.repository.CredentialsRepository;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every activity the manifest declares for the app can be created (onCreate .. onResume) with a logged-in rider's
 * session stored, and shows its layout. A failure lists each activity that does not, and why.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesCreateTest {

    private AppRunner runner;

    @After
    public void tearDown() {
        // runner is created inside the test and stays null when AppRunner construction fails; this
        // guard keeps tearDown from replacing that failure with a NullPointerException.
        if (runner != null) {
            runner.stop();
        }
    }

    @Test
    public void everyDeclaredActivityOpensAndShowsItsLayout() throws Exception {
        runner = new AppRunner();
        JsonNode session = runner.loginByApi("kim@example.org");
        ActivityInfo[] declared = runner.app.getPackageManager()
                .getPackageInfo(runner.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        int checked = 0;
        for (ActivityInfo info : declared) {
            if (!info.name.startsWith("via.rider.")) {
                continue; // the libraries' activities
            }
            checked++;
            // Some screens (log-in, log-out paths) drop the session: each one starts logged in.
            new CredentialsRepository(runner.app).saveCredentials(session.get("id").asLong(), session.get("auth_token").asText());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            ActivityController<? extends Activity> controller = null;
            try {
                // setup takes the activity through create, start, postCreate, resume and becoming
                // visible, with an intent that carries no extras.
                controller = Robolectric.buildActivity(cls, new Intent(runner.app, cls)).setup();
                // What the screen asked for on opening (answers from the server included) arrives on the main looper.
                for (int i = 0; i < 3; i++) {
                    // Three rounds of 100 ms of looper time let delayed posts and server answers
                    // arrive before the layout is checked.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
                Activity a = controller.get();
                ViewGroup content = a.findViewById(android.R.id.content);
                // An empty content frame counts as a failure. A screen that finished itself at
                // once is flagged so that the cause is easier to spot.
                if (content == null || content.getChildCount() == 0) {
                    failures.add(cls.getSimpleName() + ": shows no layout" + (a.isFinishing() ? " (finished at once)" : ""));
                }
            } catch (Throwable t) {
                // Any throwable, errors included, is recorded with the reason from
                // ResourcesInflateTest.why, and the loop moves on to the next activity.
                failures.add(cls.getSimpleName() + ": " + ResourcesInflateTest.why(t));
            }
            if (controller != null) {
                try {
                    // Tearing down the lifecycle releases the activity before the next one is
                    // built; failures here are ignored.
                    controller.pause().stop().destroy();
                } catch (Throwable ignored) {
                    // closing is not what is checked here
                }
            }
        }
        // Prevents an empty pass when the prefix matches no activity.
        assertTrue("no app activities in the manifest", checked > 0);
        assertTrue(failures.size() + " of " + checked + " activities do not open:\n" + String.join("\n", failures),
                failures.isEmpty());
    }
}
