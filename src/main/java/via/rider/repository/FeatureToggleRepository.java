/*
 * Caches the server's rider settings as local feature flags and limits, so later queries are
 * answered without another request. save copies each value from a RiderSettingsResponse into the
 * store named by FEATURE_TOGGLE_PREFS. It clamps some numbers and skips optional parts that are
 * null, so a null part keeps whatever an earlier save wrote. The getters read single keys back
 * with fixed defaults for when nothing was saved. The payment auto-renew and auto-refill checks
 * look up a stored map keyed by the payment method type's name. Until the first save, every read
 * returns its default.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.response.RiderSettingsResponse;

public class FeatureToggleRepository extends BaseRepository {
    private static final String FEATURE_TOGGLE_PREFS = "via.rider.repository.FEATURE_TOGGLE_PREFS";
    private static final String FEATURE_TOGGLE_SKIP_SET_PICKUP = "via.rider.repository.FEATURE_TOGGLE_SKIP_SET_PICKUP";
    private static final String FEATURE_MAX_ALLOWED_PASSENGERS_COUNT = "via.rider.repository.FEATURE_MAX_ALLOWED_PASSENGERS_COUNT";
    /**
     * Used both when the server sends a count of zero or less and when nothing has been saved yet.
     */
    private static final int DEFAULT_MAX_PASSENGERS_COUNT = 4;
    private static final String FEATURE_SHOW_NOTIFICATIONS_CENTER = "via.rider.repository.FEATURE_SHOW_NOTIFICATIONS_CENTER";
    private static final String FEATURE_MAX_NUM_OF_CC = "via.rider.repository.FEATURE_MAX_NUM_OF_CC";
    private static final String FEATURE_RECURRING_RIDES_ENABLED = "via.rider.repository.FEATURE_RECURRING_RIDES_ENABLED";
    /**
     * Keys for maps saved whole with saveObject; lookups read them back by a PaymentMethodType's
     * toString() and cast the value to Boolean.
     */
    private static final String FEATURE_PAYMENT_METHODS_AUTORENEW_MAP = "via.rider.repository.FEATURE_PAYMENT_METHODS_AUTORENEW_MAP";
    private static final String FEATURE_PAYMENT_METHODS_AUTOREFILL_MAP = "via.rider.repository.FEATURE_PAYMENT_METHODS_AUTOREFILL_MAP";
    private static final String FEATURE_ALLOW_PRESCHEDULING_RIDES = "via.rider.repository.FEATURE_ALLOW_PRESCHEDULING_RIDES";
    private static final String FEATURE_SHOW_POI_IN_RIDE = "via.rider.repository.FEATURE_SHOW_POI_IN_RIDE";
    private static final String FEATURE_SHOW_POI_OVERLAY = "via.rider.repository.FEATURE_SHOW_POI_OVERLAY";
    private static final String FEATURE_SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE = "via.rider.repository.FEATURE_SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE";
    private static final String FEATURE_SHOW_ADDITIONAL_SUPPORT_OPTIONS = "via.rider.repository.FEATURE_SHOW_ADDITIONAL_SUPPORT_OPTIONS";
    private static final String FEATURE_SHOW_SUPPORT_SHORTCUT_IN_RIDE = "via.rider.repository.FEATURE_SHOW_SUPPORT_SHORTCUT_IN_RIDE";
    private static final String FEATURE_SHOW_SUPPORT_SHORTCUT_IN_WFR = "via.rider.repository.FEATURE_SHOW_SUPPORT_SHORTCUT_IN_WFR";


    public FeatureToggleRepository(Context context) {
        super(context, FEATURE_TOGGLE_PREFS);
    }

    /**
     * Null parts of settings are skipped rather than cleared, so values from an earlier call
     * survive; the plain boolean fields are overwritten on every call.
     */
    public void save(@NonNull RiderSettingsResponse settings) {
        setBoolean(FEATURE_TOGGLE_SKIP_SET_PICKUP, settings.skipSetPikup());
        // A count of zero or less falls back to the default, e.g. 0 is stored as 4 while 6 is
        // stored as 6.
        setInt(FEATURE_MAX_ALLOWED_PASSENGERS_COUNT, settings.getMaxAllowedPassengersCount() > 0 ? settings.getMaxAllowedPassengersCount() : DEFAULT_MAX_PASSENGERS_COUNT);
        setBoolean(FEATURE_SHOW_NOTIFICATIONS_CENTER, settings.showNotificationsCenter());
        // Stored as true on every save, whatever the response holds.
        setBoolean(FEATURE_RECURRING_RIDES_ENABLED, true);

        if (settings.getMaxNumOfCC() != null) {
            // Null leaves the previous limit in place; zero or a negative value is stored as 5,
            // the same number getMaxNumOfCC returns when nothing is stored.
            setInt(FEATURE_MAX_NUM_OF_CC, settings.getMaxNumOfCC() > 0 ? settings.getMaxNumOfCC() : 5);
        }

        if (settings.getPaymentMethodsAutoRenew() != null) {
            saveObject(FEATURE_PAYMENT_METHODS_AUTORENEW_MAP, settings.getPaymentMethodsAutoRenew());
        }

        if (settings.getPaymentMethodsAutoRefill() != null) {
            saveObject(FEATURE_PAYMENT_METHODS_AUTOREFILL_MAP, settings.getPaymentMethodsAutoRefill());
        }

        setBoolean(FEATURE_ALLOW_PRESCHEDULING_RIDES, settings.allowPreschedulingRides());
        setBoolean(FEATURE_SHOW_POI_IN_RIDE, settings.isShowPoiInRide());
        // A missing trip toggle object stores false instead of being skipped.
        setBoolean(FEATURE_SHOW_POI_OVERLAY, settings.getTripFeatureToggle() != null && settings.getTripFeatureToggle().isShowInternalPoiOverlayOnRiderMap());
        setBoolean(FEATURE_SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE, settings.showDriverInfoInWaitForRide());

        // When the support toggles are absent, all three support keys keep their earlier values,
        // or read as false if never saved.
        if (settings.getSupportFeatureToggles() != null) {
            setBoolean(FEATURE_SHOW_ADDITIONAL_SUPPORT_OPTIONS, settings.getSupportFeatureToggles().showAdditionalSupportOptions());
            setBoolean(FEATURE_SHOW_SUPPORT_SHORTCUT_IN_RIDE, settings.getSupportFeatureToggles().showSupportButtonInRide());
            setBoolean(FEATURE_SHOW_SUPPORT_SHORTCUT_IN_WFR, settings.getSupportFeatureToggles().showSupportButtonInWfr());
        }
    }

    @Nullable
    private Map getPaymentMethodsAutoRenewMap() {
        // Returns null when no map has been saved; the raw Map type leaves entry types unchecked.
        return getObject(FEATURE_PAYMENT_METHODS_AUTORENEW_MAP, Map.class);
    }

    @Nullable
    private Map getPaymentMethodsAutoRefillMap() {
        return getObject(FEATURE_PAYMENT_METHODS_AUTOREFILL_MAP, Map.class);
    }

    /**
     * Looks the type up by its toString() name; no stored map or no entry for that name gives
     * false, e.g. a map holding only PayPal's name answers false for GOOGLE_PAY.
     */
    private boolean isAutoRenewWithPaymentMethodEnabled(@NonNull PaymentMethodType paymentMethodType) {
        Map paymentMethodsMap = getPaymentMethodsAutoRenewMap();
        if (paymentMethodsMap != null && paymentMethodsMap.containsKey(paymentMethodType.toString())) {
            return (Boolean) paymentMethodsMap.get(paymentMethodType.toString());
        }

        return false;
    }

    /**
     * Same lookup as the auto-renew check, but against the auto-refill map.
     */
    private boolean isAutoRefillWithPaymentMethodEnabled(@NonNull PaymentMethodType paymentMethodType) {
        Map paymentMethodsMap = getPaymentMethodsAutoRefillMap();
        if (paymentMethodsMap != null && paymentMethodsMap.containsKey(paymentMethodType.toString())) {
            return (Boolean) paymentMethodsMap.get(paymentMethodType.toString());
        }

        return false;
    }

    public Boolean isSkipSetPickupEnabled() {
        return getBoolean(FEATURE_TOGGLE_SKIP_SET_PICKUP, false);
    }

    public int getMaxAllowedPassengersCount() {
        return getInt(FEATURE_MAX_ALLOWED_PASSENGERS_COUNT, DEFAULT_MAX_PASSENGERS_COUNT);
    }

    /**
     * Overwrites any server value with 4, the same value save uses for a non-positive count.
     */
    public void setDefaultMaxPassengersCount() {
        setInt(FEATURE_MAX_ALLOWED_PASSENGERS_COUNT, DEFAULT_MAX_PASSENGERS_COUNT);
    }

    public Boolean showNotificationsCenter() {
        return getBoolean(FEATURE_SHOW_NOTIFICATIONS_CENTER, false);
    }

    public boolean isAutoRenewWithGooglePayEnabled() {
        return isAutoRenewWithPaymentMethodEnabled(PaymentMethodType.GOOGLE_PAY);
    }

    public boolean isAutoRefillWithGooglePayEnabled() {
        return isAutoRefillWithPaymentMethodEnabled(PaymentMethodType.GOOGLE_PAY);
    }

    /**
     * The PayPal variants share the lookup helpers with Google Pay, passing
     * PaymentMethodType.PAYPAL.
     */
    public boolean isAutoRenewWithPalPayEnabled() {
        return isAutoRenewWithPaymentMethodEnabled(PaymentMethodType.PAYPAL);
    }

    public boolean isAutoRefillWithPayPayEnabled() {
        return isAutoRefillWithPaymentMethodEnabled(PaymentMethodType.PAYPAL);
    }

    public int getMaxNumOfCC() {
        return getInt(FEATURE_MAX_NUM_OF_CC, 5);
    }

    public boolean allowPreschedulingRides() {
        return getBoolean(FEATURE_ALLOW_PRESCHEDULING_RIDES, false);
    }

    public boolean isShowPoiDuringRide() {
        return getBoolean(FEATURE_SHOW_POI_IN_RIDE, false);
    }

    public boolean isShowPoiOverlay() {
        return getBoolean(FEATURE_SHOW_POI_OVERLAY, false);
    }

    public boolean showAdditionalSupportOptions() {
        return getBoolean(FEATURE_SHOW_ADDITIONAL_SUPPORT_OPTIONS, false);
    }

    public boolean showSupportShortcutInRide() {
        return getBoolean(FEATURE_SHOW_SUPPORT_SHORTCUT_IN_RIDE, false);
    }

    public boolean showSupportShortcutInWfr() {
        return getBoolean(FEATURE_SHOW_SUPPORT_SHORTCUT_IN_WFR, false);
    }

    public boolean showDriverInfoInWaitForRide() {
        // Defaults to true, unlike the other flags here, so driver info is shown until a save
        // stores false.
        return getBoolean(FEATURE_SHOW_DRIVER_INFO_IN_WAIT_FOR_RIDE, true);
    }
}
