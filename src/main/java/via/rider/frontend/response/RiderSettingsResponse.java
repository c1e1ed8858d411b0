/*
 * Holds the rider-side settings and feature switches the server sends, such as pickup skipping,
 * the passenger limit, prescheduling, point-of-interest display, and per-payment-method
 * auto-refill and auto-renew flags. Jackson builds it once through the annotated constructor, and
 * every field is final, so an instance never changes after that; the getters carry the same JSON
 * keys for serialization. Several boolean getters are named like verbs rather than isX or getX,
 * and their JsonProperty annotations are what make Jackson treat them as property accessors.
 */
package via.rider.frontend.response;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import via.rider.frontend.payment3.PaymentMethodType;
import via.rider.frontend.dto.PoiOverlayConfig;
import via.rider.frontend.support.model.SupportVisibility;

public class RiderSettingsResponse extends BaseResponse
{
    private final boolean skipSetPickup;
    private final int maxAllowedPassengersCount;
    private final boolean showNotificationsCenter;
    /**
     * Declared as Integer but filled from an int constructor parameter, so it is never null; a
     * response without max_number_of_credit_cards_per_rider gives 0 under Jackson's defaults.
     */
    private final Integer maxNumOfCC;
    /**
     * Keyed by payment method type; looking up a type the server left out of the map returns null,
     * not false, so an absent entry must be handled as null.
     */
    private final Map<PaymentMethodType, Boolean> mPaymentMethodsAutoRefill;
    private final Map<PaymentMethodType, Boolean> mPaymentMethodsAutoRenew;
    private final boolean mAllowPreschedulingRides;
    private final boolean mShowPoiInRide;
    private final SupportVisibility mSupportFeatureToggles;

    private final PoiOverlayConfig mTripFeatureToggle;
    private final boolean mShowDriverInfoInWaitForRide;

    /**
     * Parameters bind by name, so listing payment_methods_auto_renew before auto_refill does not
     * matter; each map goes to the field for its own key. Under Jackson's default settings,
     * missing boolean keys become false and a missing int key becomes 0.
     */
    @JsonCreator
    public RiderSettingsResponse(@JsonProperty("uuid") String uuid,
                                 @JsonProperty("skip_set_pickup") boolean skipSetPickup,
                                 @JsonProperty("max_allowed_passengers_count") int maxAllowedPassengersCount,
                                 @JsonProperty("show_notification_center") boolean showNotificationsCenter,
                                 @JsonProperty("max_number_of_credit_cards_per_rider") int maxNumberOfCreditCardsPerRider,
                                 @JsonProperty("payment_methods_auto_renew") Map<PaymentMethodType, Boolean> paymentMethodsAutoRenew,
                                 @JsonProperty("payment_methods_auto_refill") Map<PaymentMethodType, Boolean> paymentMethodsAutoRefill,
                                 @JsonProperty("allow_prescheduling_rides") boolean allowPreschedulingRides,
                                 @JsonProperty("show_map_points_of_interest_in_ride") boolean showPoiInRide,
                                 @JsonProperty("trip_feature_toggles") PoiOverlayConfig tripFeatureToggle,
                                 @JsonProperty("live_support_fts") SupportVisibility supportFeatureToggles,
                                 @JsonProperty("show_driver_info_in_wait_for_ride") boolean showDriverInfoInWaitForRide)
    {
        super(uuid);
        this.skipSetPickup = skipSetPickup;
        this.maxAllowedPassengersCount = maxAllowedPassengersCount;
        this.showNotificationsCenter = showNotificationsCenter;
        this.maxNumOfCC = maxNumberOfCreditCardsPerRider;
        this.mPaymentMethodsAutoRefill = paymentMethodsAutoRefill;
        this.mPaymentMethodsAutoRenew = paymentMethodsAutoRenew;
        mAllowPreschedulingRides = allowPreschedulingRides;
        mShowPoiInRide = showPoiInRide;
        mSupportFeatureToggles = supportFeatureToggles;
        mTripFeatureToggle = tripFeatureToggle;
        mShowDriverInfoInWaitForRide = showDriverInfoInWaitForRide;
    }

    @JsonProperty("skip_set_pickup")
    public boolean skipSetPikup()
    {
        return skipSetPickup;
    }

    @JsonProperty("max_allowed_passengers_count")
    public int getMaxAllowedPassengersCount()
    {
        return maxAllowedPassengersCount;
    }

    @JsonProperty("show_notification_center")
    public boolean showNotificationsCenter()
    {
        return showNotificationsCenter;
    }

    /**
     * Returns the boxed form of the int received, so unboxing the result cannot throw.
     */
    @JsonProperty("max_number_of_credit_cards_per_rider")
    public Integer getMaxNumOfCC()
    {
        return maxNumOfCC;
    }

    @JsonProperty("payment_methods_auto_refill")
    public Map<PaymentMethodType, Boolean> getPaymentMethodsAutoRefill()
    {
        return mPaymentMethodsAutoRefill;
    }

    @JsonProperty("payment_methods_auto_renew")
    public Map<PaymentMethodType, Boolean> getPaymentMethodsAutoRenew()
    {
        return mPaymentMethodsAutoRenew;
    }

    @JsonProperty("allow_prescheduling_rides")
    public boolean allowPreschedulingRides()
    {
        return mAllowPreschedulingRides;
    }

    @JsonProperty("show_map_points_of_interest_in_ride")
    public boolean isShowPoiInRide()
    {
        return mShowPoiInRide;
    }

    @JsonProperty("live_support_fts")
    public SupportVisibility getSupportFeatureToggles()
    {
        return mSupportFeatureToggles;
    }

    /**
     * Nullable tells callers to check for null: when trip_feature_toggles is absent from the
     * response, the field stays null.
     */
    @Nullable
    @JsonProperty("trip_feature_toggles")
    public PoiOverlayConfig getTripFeatureToggle()
    {
        return mTripFeatureToggle;
    }

    @JsonProperty("show_driver_info_in_wait_for_ride")
    public boolean showDriverInfoInWaitForRide()
    {
        return mShowDriverInfoInWaitForRide;
    }
}
