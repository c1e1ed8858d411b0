/*
 * Robolectric tests for the inbox opened from the map's drawer and for the drawer's unread label
 * and badge. Each test delivers messages straight into Leanplum's inbox and logs in through
 * LoggedIn.start. It then checks the drawer's label, the inbox list, the delete confirmation or a
 * message's read state. The inbox outlives a single test, so it is emptied both before login and
 * after the app stops.
 */
package via.rider.jobs;

import android.view.View;
import android.widget.TextView;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import singapore.lta.R;
import via.rider.activities.InboxActivity;
import via.rider.activities.MapActivity;
import via.rider.util.InboxBadgeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: the inbox (InboxActivity from the map's drawer; the drawer's unread badge), fed by the Leanplum stand-in's
 * in-memory inbox. The server's feature toggle (show_notification_center) turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxJobTest {

    /**
     * The logged-in app for the running test, made in logIn and ended in stop.
     */
    private LoggedIn app;

    @Before
    public void logIn() {
        // The stand-in inbox lives as long as the process; each test starts from an empty one.
        for (LeanplumInboxMessage m : Leanplum.getInbox().allMessages()) {
            m.remove();
        }
        // Logging in only after the inbox is empty means the map's first unread count sees no
        // leftover messages.
        app = LoggedIn.start();
    }

    @After
    public void stop() {
        app.stop();
        // Emptied again after app.stop(), so whatever this test delivered is gone whichever test
        // runs next.
        for (LeanplumInboxMessage m : Leanplum.getInbox().allMessages()) {
            m.remove();
        }
    }

    /**
     * Delivers a message whose body text is built from its title and whose date is now; data
     * carries extra fields such as expiration_ts, or null for none.
     */
    private LeanplumInboxMessage deliver(String id, String title, JSONObject data) {
        return Leanplum.getInbox().deliver(id, title, "Details of " + title, data, new Date());
    }

    private String drawerInboxLabel() {
        // current fails the test unless MapActivity is on top, so this label is always the map's
        // own drawer entry.
        return ((TextView) app.current(MapActivity.class).findViewById(R.id.tvInbox)).getText().toString();
    }

    @Test
    public void readTheInbox() {
        deliver("m1", "Free rides this weekend", null);
        deliver("m2", "New service area", null);
        // Runs the app for up to two seconds so the map can recount unread messages and redraw the
        // drawer before the label is read.
        app.settle(2000);
        // Two unread messages from a rider who never opened the inbox give the plural label and a
        // visible badge.
        assertEquals("2 unread messages", drawerInboxLabel());
        assertEquals(View.VISIBLE, app.current(MapActivity.class).findViewById(R.id.tvDrawerInboxBadge).getVisibility());

        app.drawer(R.id.drawer_inbox_btn);
        InboxActivity inbox = app.await(InboxActivity.class);
        assertTrue(app.screen(), app.screen().contains("Free rides this weekend"));
        assertTrue(app.screen(), app.screen().contains("New service area"));
        assertEquals("opening the inbox clears the unread count", 0, InboxBadgeManager.countUnreadMessages());

        // Going back and settling lets the map recount; with nothing unread the label falls back
        // to plain Inbox.
        inbox.onBackPressed();
        app.settle(2000);
        assertEquals("Inbox", drawerInboxLabel());
    }

    @Test
    public void onlyMessagesNewerThanTheLastVisitCount() throws Exception {
        deliver("m1", "Old news", null);
        // Opening and leaving the inbox records a visit; m1 is older than it and stops counting.
        app.drawer(R.id.drawer_inbox_btn);
        app.await(InboxActivity.class).onBackPressed();
        app.settle(2000);

        // The short sleep makes the next messages' dates later than the visit just recorded.
        Thread.sleep(5);
        deliver("m2", "Fresh news", null);
        // expiration_ts is in seconds: now/1000 - 60 is a minute ago, so m3 is expired and only m2
        // counts, giving "1 unread message".
        deliver("m3", "Already over", new JSONObject().put("expiration_ts", System.currentTimeMillis() / 1000 - 60));
        app.settle(2000);
        assertEquals("one new, unexpired message", "1 unread message", drawerInboxLabel());
    }

    @Test
    public void removeAMessageAfterConfirmation() {
        deliver("m1", "Keep me", null);
        deliver("m2", "Delete me", null);
        app.drawer(R.id.drawer_inbox_btn);
        app.await(InboxActivity.class);

        // The row's remove icon asks first; only the dialog's first line is compared, since the
        // dialog shows more text under it.
        LoggedIn.press(app.row("Delete me").findViewById(R.id.ivRemoveNotification));
        assertEquals("Are you sure you want to delete this message?", app.awaitDialog().split("\n")[0]);
        // Declining leaves both messages in Leanplum's inbox.
        app.answer(false);
        assertEquals(2, Leanplum.getInbox().count());

        LoggedIn.press(app.row("Delete me").findViewById(R.id.ivRemoveNotification));
        app.awaitDialog();
        // Confirming removes only the tapped message, from the inbox and from the list, while the
        // other row stays.
        app.answer(true);
        assertEquals(1, Leanplum.getInbox().count());
        assertFalse(app.screen(), app.screen().contains("Delete me"));
        assertTrue(app.screen().contains("Keep me"));
    }

    @Test
    public void tappingTheActionMarksTheMessageRead() {
        LeanplumInboxMessage m = deliver("m1", "Rate your ride", null);
        app.drawer(R.id.drawer_inbox_btn);
        app.await(InboxActivity.class);
        // The row's action text is tapped; after a second of running, both the message object and
        // the inbox's unread count show it read.
        LoggedIn.press(app.row("Rate your ride").findViewById(R.id.tvCategoryAction));
        app.settle(1000);
        assertTrue(m.isRead());
        assertEquals(0, Leanplum.getInbox().unreadCount());
    }
}
