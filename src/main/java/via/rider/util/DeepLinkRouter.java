/*
 * Turns a deep-link page name into an Intent for the matching screen, and offers small helpers for
 * reading link data. createPageIntent asks resolvePageActivity for the target class. That class is
 * null for unknown pages and for pages whose login or feature condition fails, and in that case no
 * Intent is built. The static helpers pull a query value out of a Uri, pick a referring link from
 * link parameters, and test whether a Uri refers to a keyword.
 */
package via.rider.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

import via.rider.activities.EditCreditCardActivity;
import via.rider.activities.FavoritesActivity;
import via.rider.activities.HistoryActivity;
import via.rider.activities.InboxActivity;
import via.rider.activities.MyNextJourneysActivity;
import via.rider.activities.ProfileActivity;
import via.rider.activities.PromoCodesActivity;
import via.rider.activities.RideCreditActivity;
import via.rider.activities.SpreadTheLoveActivity;
import via.rider.activities.SupportCenterActivity;
import via.rider.activities.ViaPassActivity;

public class DeepLinkRouter {

    public Intent createPageIntent(@NonNull Context context, @NonNull String page, @Nullable String promoCode,
                                   boolean isLoggedIn, boolean isNotificationCenterEnabled, boolean isNextJourneysEnabled) {
        // The login and feature flags come from the caller; this class reads no such state itself.
        Class<?> activityClass = resolvePageActivity(page, isLoggedIn, isNotificationCenterEnabled, isNextJourneysEnabled);
        if (activityClass != null) {
            Intent intent = new Intent(context, activityClass);
            // The promo code is attached only for the promo code page, and only when it is
            // non-empty. Other pages ignore it.
            if (page.equals("promo_code_page") && !TextUtils.isEmpty(promoCode)) {
                intent.putExtra("promo_code", promoCode);
            }
            // Every Intent returned carries the page name in the page extra.
            intent.putExtra("page", page);
            return intent;
        }
        return null;
    }

    /**
     * Protected, so a subclass can override the page table. The viapass, billing and ride credit
     * pages need a logged-in user. The notifications center and next journeys need their feature
     * flags, and the other pages open without conditions. Page names must match exactly, including
     * case.
     */
    protected Class<?> resolvePageActivity(String page, boolean isLoggedIn, boolean isNotificationCenterEnabled, boolean isNextJourneysEnabled) {
        switch (page) {
            case "help_center":
                return SupportCenterActivity.class;
            case "viapass_page":
                return isLoggedIn ? ViaPassActivity.class : null;
            case "billing_page":
                return isLoggedIn ? EditCreditCardActivity.class : null;
            case "ride_credit_page":
                return isLoggedIn ? RideCreditActivity.class : null;
            case "profile_page":
                return ProfileActivity.class;
            case "free_rides_page":
                return SpreadTheLoveActivity.class;
            case "history_page":
                return HistoryActivity.class;
            case "favorites_page":
                return FavoritesActivity.class;
            case "promo_code_page":
                return PromoCodesActivity.class;
            case "notifications_center":
                return isNotificationCenterEnabled ? InboxActivity.class : null;
            case "next_journeys_page":
                return isNextJourneysEnabled ? MyNextJourneysActivity.class : null;
            default:
                return null;
        }
    }

    /**
     * get query param value
     *
     * @param uri   objects
     * @param param param name
     * @return value
     */
    public static String getQueryParam(@NonNull Uri uri, @NonNull String param) {
        // Starts as an empty string, which is what comes back when param is empty.
        // Uri.getQueryParameter itself returns null when the key is absent.
        String value = "";
        if (uri != null && !TextUtils.isEmpty(param)) {
            value = uri.getQueryParameter(param);
        }
        return value;
    }

    /**
     * Extract url
     *
     * @param urlObj Url custom params
     * @return url/link
     */
    public static String getReferringLink(@Nullable JSONObject urlObj) {
        String urlString = "";
        if (urlObj != null) {
            // The ~referring_link key wins over link when both are present. With neither key, or
            // with a null object, the result is an empty string.
            if (urlObj.has("~referring_link"))
                urlString = urlObj.optString("~referring_link", "");
            else if (urlObj.has("link"))
                urlString = urlObj.optString("link", "");
        }
        return urlString;
    }

    /**
     * Check if uri matches
     *
     * @param uri   uri
     * @param match match keyword
     * @return is match
     */
    public static boolean uriMatches(Uri uri, String match) {
        // The keyword may appear anywhere in the path, case-sensitively, but it must equal the
        // whole authority, ignoring case. For history, both a path /user/history_page and an
        // authority HISTORY match.
        return uri != null && ((!TextUtils.isEmpty(uri.getPath()) && uri.getPath().contains(match))
                || (!TextUtils.isEmpty(uri.getAuthority()) && uri.getAuthority().equalsIgnoreCase(match)));
    }
}
