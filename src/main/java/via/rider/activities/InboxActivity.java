/*
 * Shows the rider's Leanplum inbox as a list, with an empty-state view when there are no messages.
 * Opening the screen counts as seeing the messages: it clears the launcher badge and posts an
 * InboxCountEvent, then asks Leanplum for fresh content. refreshInbox rebuilds the list from
 * Leanplum after every read, delete or count-change event. The activity is registered on the app
 * event bus from onCreate until onDestroy, which is what delivers onInboxCountChange.
 */
package via.rider.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;
import com.mparticle.MParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.adapters.InboxAdapter;
import via.rider.eventbus.event.InboxCountEvent;
import via.rider.share.RemoteConfigs;
import via.rider.util.AlertDialogs;
import via.rider.util.AnalyticsEvents;
import via.rider.util.InboxBadgeManager;
import via.rider.util.ViaLogger;

public class InboxActivity extends BaseToolbarActivity implements InboxAdapter.OnInboxActionListener {

    private static final ViaLogger LOGGER = ViaLogger.forClass(InboxActivity.class);

    private InboxAdapter inboxAdapter;
    private RelativeLayout emptyInboxLayout;
    private RecyclerView inboxRecycler;
    /**
     * The list given to the adapter at construction; refreshInbox clears it and then points this
     * field at Leanplum's message list.
     */
    private ArrayList<LeanplumInboxMessage> messages = new ArrayList<>();
    private ImageView emptyImage;

    @Override
    public int getAppsFlyerId() {
        return R.layout.inbox_activity;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_keyboard_arrow_left_white_24dp;
    }

    @Override
    public int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration comes before the post below, so this activity also receives its own
        // InboxCountEvent.
        ViaRiderApplication.getInstance().getEventBus().register(this);

        // clear out the badges
        LOGGER.debug("INBOX_CHECK_BADGE, Hide for starters, InboxActivity");
        // Stores the latest delivery timestamp, zeroes the launcher badge and tells the other
        // subscribers to update their counts.
        InboxBadgeManager.saveLastDeliveryTimestamp();
        ShortcutBadger.applyCount(ViaRiderApplication.getInstance(), 0);
        ViaRiderApplication.getInstance().getEventBus().post(new InboxCountEvent());

        LOGGER.debug("INBOX_CHECK, start InboxActivity");

        // bring the latest messages from the server
        Leanplum.forceContentUpdate();

        emptyInboxLayout = findViewById(R.id.rlEmptyInbox);
        emptyImage = findViewById(R.id.ivEmpty);
        emptyImage.setImageResource(RemoteConfigs.NotificationCenterConfig.getBgIconId());
        inboxRecycler = findViewById(R.id.inboxRecyclerView);
        inboxRecycler.setLayoutManager(new LinearLayoutManager(this));
        inboxAdapter = new InboxAdapter(this, messages, this);
        inboxRecycler.setAdapter(inboxAdapter);
        // The first refresh shows the inbox as it is now; newer content from the forced update
        // arrives through later refreshes.
        refreshInbox();
        int unreadCount = InboxBadgeManager.countUnreadMessages();
        // Records the unread count taken after the badge reset, along with the inbox's total
        // count.
        AnalyticsEvents.logEvent(
                "notification_center_impression",
                MParticle.EventType.Navigation,
                new HashMap<String, String>() {{
                    put("unread_notifications_ctr", String.valueOf(unreadCount));
                    put("total_notifications_ctr", String.valueOf(Leanplum.getInbox().count()));
                }});
        LOGGER.debug("INBOX_CHECK, MPARTICLE_EVENT_NOTIFICATIONS_CENTER_IMPRESSION = " + unreadCount);
    }

    /**
     * Rebuilds the shown list from Leanplum's current inbox. When Leanplum returns null, the
     * adapter is not updated. Visibility then swaps between the list and the empty view based on
     * the adapter's item count.
     */
    private void refreshInbox() {
        messages.clear();
        List<LeanplumInboxMessage> allMessages = Leanplum.getInbox().allMessages();
        if (allMessages != null) {
            messages = (ArrayList<LeanplumInboxMessage>) allMessages;
            inboxAdapter.setMessages(messages);
        }

        boolean isEmpty = inboxAdapter.getItemCount() == 0;
        if (isEmpty) {
            emptyInboxLayout.setVisibility(View.VISIBLE);
            inboxRecycler.setVisibility(View.GONE);
        } else {
            emptyInboxLayout.setVisibility(View.GONE);
            inboxRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(LeanplumInboxMessage message) {
        // not used
    }

    @Override
    public void onCtaClick(final LeanplumInboxMessage message) {
        // Marks the message read before refreshing, so the list and the unread count reflect the
        // tap before the analytics event records the title.
        message.read();
        refreshInbox();
        int unreadCount = InboxBadgeManager.countUnreadMessages();
        LOGGER.debug("INBOX_CHECK, onItemRead = " + unreadCount);
        AnalyticsEvents.logEvent(
                "notification_center_msg_tap",
                MParticle.EventType.Other,
                new HashMap<String, String>() {{ put("message_title", message.getTitle()); }});
    }

    @Override
    public void onRemoveClick(final LeanplumInboxMessage message) {
        // Removal needs confirmation. Yes deletes the message and refreshes the list; No only
        // logs.
        AlertDialogs.showTitledDialog(this, getString(R.string.app_inbox_sure_want_to_delete),
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOGGER.debug("INBOX_CHECK, onItemRemove = YES");
                        message.remove();
                        refreshInbox();
                    }
                },
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOGGER.debug("INBOX_CHECK, onItemRemove = NO");
                    }
                }, false);
    }

    /**
     * Runs on the main thread because refreshInbox changes views. It refreshes only while the
     * inherited started flag is set, so events arriving while the activity is not started are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInboxCountChange(InboxCountEvent event) {
        LOGGER.debug("INBOX_CHECK, onInboxCountChange Inbox = " + InboxBadgeManager.countUnreadMessages());
        if (started) {
            refreshInbox();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown, matching the registration in onCreate, so the bus
        // stops delivering events to a destroyed activity.
        ViaRiderApplication.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }
}
