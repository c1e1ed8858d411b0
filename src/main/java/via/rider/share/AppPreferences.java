package via.rider.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import via.rider.model.DebugPreferenceKey;
import via.rider.util.ViaLogger;

/**
 * Singleton over the default SharedPreferences. The constructor is protected so subclasses can be
 * made.
 */
public class AppPreferences {
    private static final ViaLogger logger = ViaLogger.forClass(AppPreferences.class);

    private static AppPreferences instance;
    protected final SharedPreferences preferences;

    /**
     * The first caller's context is kept, and later contexts are ignored.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }

        return instance;
    }

    protected AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * This and the next three mode flags return false without reading preferences.
     */
    public boolean isDemoModeEnabled() {
        return false;
    }

    public boolean isDebugModeEnabled() {
        return false;
    }

    public boolean isOfflineModeEnabled() {
        return false;
    }

    public boolean isTestModeEnabled() {
        return false;
    }

    public String getServerBaseUrl() {
        // Returns an empty string when unset. The value is logged on every call.
        String baseUrl = preferences.getString(DebugPreferenceKey.pref_server_base_url.toString(), "");
        logger.info("serverBaseUrl: " + baseUrl);
        return baseUrl;
    }

    /**
     * Where the Google web-service calls go instead of maps/roads.googleapis.com (scheme, host and
     * port of this URL); empty when unset, and then they go to Google.
     */
    public String getGoogleBaseUrl() {
        return preferences.getString("pref_google_base_url", "");
    }

    /**
     * The debug setting that accepts a fixed verification code instead of one sent by SMS. Off
     * unless the setting is turned on.
     */
    public boolean isFakeVerificationEnabled() {
        return preferences.getBoolean(DebugPreferenceKey.pref_sms_verification_qa_mode.toString(), false);
    }

    public boolean isDistancePricingEnabled() {
        return preferences.getBoolean(DebugPreferenceKey.pref_enable_distance_pricing.toString(), false);
    }

    public int getMockedBatteryLevel() {
        // Stored as a string with "50" as the default. A non-numeric value throws
        // NumberFormatException.
        return Integer.valueOf(preferences.getString(DebugPreferenceKey.pref_mocked_battery_level.toString(), "50"));
    }
}
