/*
 * Counts unread Leanplum inbox messages and mirrors the count on the launcher icon through
 * ShortcutBadger. countUnreadMessages counts only messages delivered after a timestamp stored in
 * AppInboxRepository. saveLastDeliveryTimestamp moves that stored timestamp up to the newest
 * delivery, so after it runs, messages already delivered stop counting. updateAppBadge clears the
 * badge unless a session exists and shouldShowBadge allows it. Each return path of
 * countUnreadMessages passes its result to updateAppBadge.
 */
package via.rider.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;

import via.rider.ViaRiderApplication;
import via.rider.frontend.account.AccountSession;
import via.rider.repository.AppInboxRepository;
import via.rider.repository.CredentialsRepository;
import via.rider.repository.FeatureToggleRepository;

public class InboxBadgeManager {
    private static final ViaLogger log = ViaLogger.forClass(InboxBadgeManager.class);

    public static int countUnreadMessages() {
        int counter = 0;
        long lastDeliveryTimestamp = new AppInboxRepository(ViaRiderApplication.getInstance()).getLastDeliveryTimestamp();
        FeatureToggleRepository featureToggleRepository = new FeatureToggleRepository(ViaRiderApplication.getInstance());
        Optional<AccountSession> session = new CredentialsRepository(ViaRiderApplication.getInstance()).getCredentials();
        // Without the notifications center feature, or without a signed-in session, the count is
        // forced to 0 and the badge is cleared.
        if (!featureToggleRepository.showNotificationsCenter() || !session.isPresent()) {
            updateAppBadge(0);
            return 0;
        }

        List<LeanplumInboxMessage> messages = Leanplum.getInbox().allMessages();
        // When the full list is unavailable, the SDK's own unread count is used instead, without
        // the timestamp and expiry rules.
        if (messages == null) {
            counter = Leanplum.getInbox().unreadCount();
            updateAppBadge(counter);
            return counter;
        }

        ArrayList<LeanplumInboxMessage> inboxMessages = (ArrayList<LeanplumInboxMessage>) messages;
        log.debug("INBOX_CHECK, MESSAGES = " + inboxMessages.size());
        long currentTimeMillis = System.currentTimeMillis();
        for (LeanplumInboxMessage inboxMessage : inboxMessages) {
            if (inboxMessage == null) {
                continue;
            }

            log.debug("INBOX_CHECK, msg = " + inboxMessage.getMessageId() + ", " + inboxMessage.getTitle());
            // optLong gives 0 for a missing expiration_ts. Messages with no data, or with a
            // non-positive expiry, therefore never expire, and they count when unread and
            // delivered after the stored timestamp.
            if (inboxMessage.getData() == null || (inboxMessage.getData().optLong("expiration_ts")) <= 0) {
                if (!inboxMessage.isRead() && inboxMessage.getDeliveryTimestamp() != null && inboxMessage.getDeliveryTimestamp().getTime() > lastDeliveryTimestamp) {
                    counter++;
                }
                continue;
            }

            // expiration_ts is in seconds
            try {
                // An expiry stays valid while its seconds times 1000 are at least the current
                // time; expiration_ts 1000, for example, counts until 1000000 ms. The message must
                // also be unread and delivered after the stored timestamp.
                if (inboxMessage.getData().getLong("expiration_ts") * 1000 >= currentTimeMillis && !inboxMessage.isRead() && inboxMessage.getDeliveryTimestamp() != null) {
                    if (inboxMessage.getDeliveryTimestamp().getTime() > lastDeliveryTimestamp) {
                        counter++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updateAppBadge(counter);
        return counter;
    }

    public static void updateAppBadge(int unreadCount) {
        Optional<AccountSession> session = new CredentialsRepository(ViaRiderApplication.getInstance()).getCredentials();
        if (!session.isPresent() || !shouldShowBadge()) {
            log.debug("INBOX_CHECK, setAppBadge unread remove: " + session.isPresent());
            // A count of 0 removes the badge from the launcher icon.
            ShortcutBadger.applyCount(ViaRiderApplication.getInstance(), 0);
            return;
        }
        log.debug("INBOX_CHECK, setAppBadge unread = " + unreadCount);
        ShortcutBadger.applyCount(ViaRiderApplication.getInstance(), unreadCount);
    }

    /**
     * Moves the stored timestamp forward to the latest delivery time seen, never back. Messages
     * without a timestamp are skipped, and when the list is null the stored value is written back
     * unchanged.
     */
    public static void saveLastDeliveryTimestamp() {
        AppInboxRepository appInboxRepository = new AppInboxRepository(ViaRiderApplication.getInstance());
        long timestamp = appInboxRepository.getLastDeliveryTimestamp();
        log.debug("INBOX_CHECK_BADGE, last_timestamp = " + timestamp);

        List<LeanplumInboxMessage> messages = Leanplum.getInbox().allMessages();
        if (messages != null) {
            ArrayList<LeanplumInboxMessage> inboxMessages = (ArrayList<LeanplumInboxMessage>) messages;
            log.debug("INBOX_CHECK_BADGE, saveLastDeliveryTimestamp, MESSAGES = " + inboxMessages.size());
            for (LeanplumInboxMessage inboxMessage : inboxMessages) {
                if (inboxMessage != null && inboxMessage.getDeliveryTimestamp() != null) {
                    if (inboxMessage.getDeliveryTimestamp().after(new Date(timestamp))) {
                        timestamp = inboxMessage.getDeliveryTimestamp().getTime();
                    }
                    log.debug("INBOX_CHECK_BADGE, saveLastDeliveryTimestamp, msg = " + inboxMessage.getMessageId() + ", msg_timestamp = " + inboxMessage.getDeliveryTimestamp().getTime());
                }
            }
        }

        appInboxRepository.saveLastDeliveryTimestamp(timestamp);
    }

    /**
     * The badge is allowed only when the notifications center feature is on and no more than one
     * launcher activity named via.rider.activities.HomeActivity is found.
     */
    public static boolean shouldShowBadge() {
        boolean showAppBadge = new FeatureToggleRepository(ViaRiderApplication.getInstance()).showNotificationsCenter();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries every launcher entry on the device, not only this app's, so copies in other
        // packages count too.
        List pkgAppsList = ViaRiderApplication.getInstance().getPackageManager().queryIntentActivities(mainIntent, 0);
        int packages = 0;
        for (Object object : pkgAppsList) {
            ResolveInfo info = (ResolveInfo) object;
            if (info != null && info.activityInfo != null && !TextUtils.isEmpty(info.activityInfo.name)
                    && info.activityInfo.name.equals("via.rider.activities.HomeActivity")) {
                log.debug("INBOX_CHECK_BADGE, info = " + info.activityInfo.name + ", pckg = " + info.activityInfo.packageName);
                packages += 1;
            }
        }

        // more than one installed launcher entry of the app: badge would be ambiguous
        log.debug("INBOX_CHECK_BADGE, apps count = " + packages);
        if (packages > 1) {
            showAppBadge = false;
        }

        log.debug("INBOX_CHECK_BADGE: showAppBadge = " + showAppBadge);
        return showAppBadge;
    }
}
