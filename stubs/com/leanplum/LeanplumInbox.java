// Stand-in for Leanplum's inbox (no Leanplum service here): keeps its messages in memory; deliver() stands for a
// message arriving from Leanplum's server.
package com.leanplum;

import com.leanplum.callbacks.InboxChangedCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LeanplumInbox {
    private final List<LeanplumInboxMessage> messages = new ArrayList<>();
    private final List<InboxChangedCallback> changedHandlers = new ArrayList<>();

    LeanplumInbox() {
    }

    public synchronized int count() {
        return messages.size();
    }

    public synchronized int unreadCount() {
        int unread = 0;
        for (LeanplumInboxMessage message : messages) {
            if (!message.isRead()) {
                unread++;
            }
        }
        return unread;
    }

    /** A new list on each call. */
    public synchronized List<LeanplumInboxMessage> allMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<LeanplumInboxMessage> unreadMessages() {
        List<LeanplumInboxMessage> unread = new ArrayList<>();
        for (LeanplumInboxMessage message : messages) {
            if (!message.isRead()) {
                unread.add(message);
            }
        }
        return unread;
    }

    /** A message arriving from Leanplum's server: it is kept, unread, and the changed handlers hear of it. */
    public LeanplumInboxMessage deliver(String messageId, String title, String subtitle, JSONObject data, Date deliveryTimestamp) {
        LeanplumInboxMessage message = new LeanplumInboxMessage(this, messageId, title, subtitle, data, deliveryTimestamp, null);
        synchronized (this) {
            messages.add(message);
        }
        triggerChanged();
        return message;
    }

    public synchronized void addChangedHandler(InboxChangedCallback handler) {
        changedHandlers.add(handler);
    }

    void markAsRead(LeanplumInboxMessage message) {
        // This only notifies the handlers, where the Leanplum SDK also reports the read to its
        // server.
        triggerChanged();
    }

    void remove(LeanplumInboxMessage message) {
        boolean removed;
        synchronized (this) {
            removed = messages.remove(message);
        }
        if (removed) {
            triggerChanged();
        }
    }

    void triggerChanged() {
        List<InboxChangedCallback> handlers;
        synchronized (this) {
            handlers = new ArrayList<>(changedHandlers);
        }
        for (InboxChangedCallback handler : handlers) {
            handler.inboxChanged();
        }
    }
}
