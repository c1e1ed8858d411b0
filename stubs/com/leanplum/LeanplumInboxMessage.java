// Stand-in for Leanplum's LeanplumInboxMessage (no Leanplum service here): one message of the in-memory inbox.
package com.leanplum;

import org.json.JSONObject;

import java.util.Date;

public class LeanplumInboxMessage {
    private final LeanplumInbox inbox;
    private final String messageId;
    private final String title;
    private final String subtitle;
    private final JSONObject data;
    private final Date deliveryTimestamp;
    private final String imageFilePath;
    private boolean read;

    LeanplumInboxMessage(LeanplumInbox inbox, String messageId, String title, String subtitle, JSONObject data,
                         Date deliveryTimestamp, String imageFilePath) {
        this.inbox = inbox;
        this.messageId = messageId;
        this.title = title;
        this.subtitle = subtitle;
        this.data = data;
        this.deliveryTimestamp = deliveryTimestamp;
        this.imageFilePath = imageFilePath;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public JSONObject getData() {
        return data;
    }

    public Date getDeliveryTimestamp() {
        return deliveryTimestamp;
    }

    public String getImageFilePath() {
        // Always null for messages made by deliver, which passes no image path.
        return imageFilePath;
    }

    public synchronized boolean isRead() {
        return read;
    }

    public void read() {
        synchronized (this) {
            if (read) {
                return;
            }
            read = true;
        }
        inbox.markAsRead(this);
    }

    public void remove() {
        inbox.remove(this);
    }
}
