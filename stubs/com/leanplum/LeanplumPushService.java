// Stand-in for Leanplum's LeanplumPushService (no push service here): keeps the customizer and sender id.
package com.leanplum;

public class LeanplumPushService {
    private static LeanplumPushNotificationCustomizer customizer;
    private static String gcmSenderId;

    public static synchronized void setCustomizer(LeanplumPushNotificationCustomizer notificationCustomizer) {
        customizer = notificationCustomizer;
    }

    public static synchronized void setGcmSenderId(String senderId) {
        // The id is only stored, and no push registration follows, unlike the Leanplum SDK.
        gcmSenderId = senderId;
    }
}
