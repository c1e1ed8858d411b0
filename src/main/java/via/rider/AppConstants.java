/*
 * Shared constants read across the app: two 2000 ms timing values, a distance in meters for
 * treating addresses as the same place, fraction bounds, a default battery threshold, the names of
 * ten A/B test variables, a fixed card record and a set of numbered event codes.
 */
package via.rider;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

public class AppConstants {

    /**
     * Both timing values are 2000 ms, kept as Long objects so they can be passed where a boxed
     * value is expected.
     */
    public static final Long defaultTimeoutMillis = 2000L;
    public static final Long pollIntervalMillis = 2000L;
    /**
     * Meters: an address history entry or favorite closer than this to an address is the same place.
     */
    public static final Integer nearbyAddressMeters = 120;

    /**
     * The three fractions mark the ends and middle of a 0 to 1 range.
     */
    public static final Float maxFraction = 1f;
    public static final Float minFraction = 0f;
    public static final Float midFraction = 0.5f;
    /**
     * Used by ViaRiderApplication as the default of the Leanplum variable
     * battery_efficient_mode_threshold until a served value replaces it.
     */
    public static final Integer defaultBatteryThreshold = 15;

    /**
     * These ten names match the keys defined with Var.define in
     * ViaRiderApplication.registerLeanplumVariables; final fixes only the reference, so the list
     * contents can still be changed by callers.
     */
    public static final List<String> abTestVariableNames = new ArrayList<String>() {{
        add("rider_ab01");
        add("rider_ab02");
        add("rider_ab03");
        add("rider_ab04");
        add("rider_ab05");
        add("rider_ab06");
        add("rider_ab07");
        add("rider_ab08");
        add("rider_ab09");
        add("rider_ab10");
    }};

    public static final CreditCard testCreditCard = new CreditCard(
            "2223 0000 4840 0011",
            11,
            2022,
            "476",
            "000",
            "");

    /**
     * Each constant's name ends in its own value; the numbering skips 9, 12 and 18 to 20.
     */
    public static class ActionCodes {
        public static final Long eventCode1 = 1L;
        public static final Long eventCode2 = 2L;
        public static final Long eventCode3 = 3L;
        public static final Long eventCode4 = 4L;
        public static final Long eventCode5 = 5L;
        public static final Long eventCode6 = 6L;
        public static final Long eventCode7 = 7L;
        public static final Long eventCode8 = 8L;
        public static final Long eventCode10 = 10L;
        public static final Long eventCode11 = 11L;
        public static final Long eventCode13 = 13L;
        public static final Long eventCode14 = 14L;
        public static final Long eventCode15 = 15L;
        public static final Long eventCode16 = 16L;
        public static final Long eventCode17 = 17L;
        public static final Long eventCode21 = 21L;
    }
}
