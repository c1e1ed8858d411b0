/*
 * Adjusts each push notification before it is shown: it sets the sound, small icon and accent
 * color, and replaces the title with the push_title extra when present. It then picks the tap
 * action from the extras. A "rate" type with a ride id opens the rate-ride page; otherwise a
 * non-empty page code opens that page with an optional promo code; with neither, the builder's
 * content intent is left as it was.
 */
package via.rider.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.leanplum.LeanplumPushNotificationCustomizer;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.activities.DeeplinkingActivity;

public class NotificationCustomizer implements LeanplumPushNotificationCustomizer {

    @Override
    public void customize(NotificationCompat.Builder builder, Bundle extras) {
        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        builder.setSmallIcon(R.drawable.ic_via_logo_white);
        builder.setColor(ContextCompat.getColor(ViaRiderApplication.getInstance(), R.color.colorPrimary));

        // set replacement title for leanplum notifications
        String title = extras.getString("push_title");
        // An empty or missing push_title keeps the title already on the builder.
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        String type = extras.getString("type", "");
        String rideId = extras.getString("ride_id", "");
        // The rate branch needs both the "rate" type and a non-empty ride id; a rate push without
        // an id falls through to the page check.
        if ("rate".equals(type) && !TextUtils.isEmpty(rideId)) {
            PendingIntent pendingIntent = buildRateRideIntent(rideId);
            builder.setContentIntent(pendingIntent);
        } else {
            String pageCode = extras.getString("page", "");
            if (!TextUtils.isEmpty(pageCode)) {
                PendingIntent pendingIntent = buildPageIntent(pageCode, extras.getString("promo_code", ""));
                builder.setContentIntent(pendingIntent);
            }
        }
    }

    /**
     * Both builders target DeeplinkingActivity and pass the destination in the "page" extra; the
     * promo code is added only when it is non-empty.
     */
    private PendingIntent buildPageIntent(@NonNull String pageCode, @Nullable String promoCode) {
        Intent intent = new Intent(ViaRiderApplication.getInstance(), DeeplinkingActivity.class);
        intent.putExtra("page", pageCode);
        if (!TextUtils.isEmpty(promoCode)) {
            intent.putExtra("promo_code", promoCode);
        }

        // A per-notification request code and FLAG_ONE_SHOT: the returned intent can be sent only once.
        return PendingIntent.getActivity(ViaRiderApplication.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    private PendingIntent buildRateRideIntent(@NonNull String rideId) {
        Intent intent = new Intent(ViaRiderApplication.getInstance(), DeeplinkingActivity.class);
        intent.putExtra("page", "rate_ride_page");
        intent.putExtra("ride_id", rideId);

        return PendingIntent.getActivity(ViaRiderApplication.getInstance(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
    }
}
