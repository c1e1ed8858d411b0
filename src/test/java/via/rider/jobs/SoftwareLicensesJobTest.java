/*
 * Opens the licences screen directly in a logged-in app and checks its preference list: the
 * summaries that name each library's licence, and the view intent that tapping a row sends outside
 * the app. tap finds the row position of a preference key, presses that row in the fragment's list
 * view and returns the last intent the harness caught leaving the app.
 */
package via.rider.jobs;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import singapore.lta.R;
import via.rider.activities.SoftwareLicensesActivity;

import static org.junit.Assert.assertEquals;

/**
 * Job: software licences (SoftwareLicensesActivity; nothing in the app opens it, so it is started directly): each
 * library with its licence, and a tap opens the licence text in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareLicensesJobTest {

    private LoggedIn app;
    private PreferenceFragment list;

    @Before
    public void open() {
        app = LoggedIn.account();
        app.open(SoftwareLicensesActivity.class, null, true);
        SoftwareLicensesActivity screen = app.await(SoftwareLicensesActivity.class);
        list = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.software_licenses_fragment);
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Taps the row of the preference in the fragment's list. */
    private Intent tap(String key) {
        PreferenceScreen screen = list.getPreferenceScreen();
        // Stays -1 when no preference has the key; the loop keeps the last match, so with
        // duplicate keys the later row is tapped.
        int position = -1;
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                position = i;
            }
        }
        // android.R.id.list is the ListView in which a PreferenceFragment shows its rows.
        ListView rows = list.getView().findViewById(android.R.id.list);
        LoggedIn.pressItem(rows, position);
        app.settle(1000);
        // The row's intent goes out of the app rather than to one of its screens, so it is read
        // from the harness's record of outgoing intents.
        return app.lastOutside();
    }

    @Test
    public void licencesAndTheirTexts() {
        assertEquals("Apache License 2.0", list.findPreference("jackson").getSummary().toString());
        assertEquals("MIT License", list.findPreference("credit_card_entry").getSummary().toString());
        // The saripaar row is expected to open the Apache licence page in the browser.
        Intent apache = tap("saripaar");
        assertEquals(Intent.ACTION_VIEW, apache.getAction());
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0", apache.getDataString());
        assertEquals("https://raw.githubusercontent.com/jgrana/CreditCardEntry/master/LICENSE",
                tap("credit_card_entry").getDataString());
    }
}
