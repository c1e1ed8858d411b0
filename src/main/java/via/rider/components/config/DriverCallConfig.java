/*
 * Chooses the icons, texts and colors for the call-driver confirmation by ride supplier. Each
 * DriverCallType constant bundles Android resource ids that are fixed when the constant is
 * declared. fromRideType picks a constant for a supplier, and the getters hand its ids to whatever
 * builds the UI.
 */
package via.rider.components.config;

import singapore.lta.R;

import via.rider.frontend.dto.RideSupplier;

/**
 * Configuration for driver call UI based on ride type.
 */
public class DriverCallConfig {
    
    public enum DriverCallType {
        /**
         * VIA and FLEX carry identical resources, so these two suppliers look the same in this UI;
         * only the shared-taxi entry differs.
         */
        CALL_VIA_DRIVER(
            RideSupplier.VIA,
            R.drawable.ic_history_driver,
            R.string.call_driver_confirmation,
            R.drawable.ic_call_driver_phone,
            R.color.main_screen_bg,
            R.string.call_driver_positive,
            R.color.white
        ),
        CALL_FLEX_DRIVER(
            RideSupplier.FLEX,
            R.drawable.ic_history_driver,
            R.string.call_driver_confirmation,
            R.drawable.ic_call_driver_phone,
            R.color.main_screen_bg,
            R.string.call_driver_positive,
            R.color.white
        ),
        /**
         * Shared taxi uses its own driver and phone icons, confirmation and button text, and its
         * own background and text colors.
         */
        CALL_SHARED_TAXI_DRIVER(
            RideSupplier.SHARED_TAXI,
            R.drawable.ic_driver_st,
            R.string.call_driver_confirmation_shared_taxi,
            R.drawable.ic_call_driver_phone_st,
            R.color.shared_taxi_yellow,
            R.string.call_driver_shared_taxi_positive,
            R.color.shared_taxi_dark_color
        );

        /**
         * Resource ids set once by the constructor from the constant's arguments; the supplier is
         * stored alongside them.
         */
        private RideSupplier rideType;
        private int iconRes;
        private int confirmationTextRes;
        private int phoneIconRes;
        private int backgroundColorRes;
        private int positiveTextRes;
        private int textColorRes;

        DriverCallType(RideSupplier rideType, int iconRes, int confirmationTextRes,
                      int phoneIconRes, int backgroundColorRes, int positiveTextRes, int textColorRes) {
            this.rideType = rideType;
            this.iconRes = iconRes;
            this.confirmationTextRes = confirmationTextRes;
            this.phoneIconRes = phoneIconRes;
            this.backgroundColorRes = backgroundColorRes;
            this.positiveTextRes = positiveTextRes;
            this.textColorRes = textColorRes;
        }

        /**
         * Get the DriverCallType for a given RideSupplier.
         * Defaults to CALL_VIA_DRIVER for null or unknown types.
         */
        public static DriverCallType fromRideType(RideSupplier rideType) {
            // Using == on enum constants cannot throw, which is why a null supplier is accepted
            // here.
            if (rideType == RideSupplier.SHARED_TAXI) {
                return CALL_SHARED_TAXI_DRIVER;
            } else if (rideType == RideSupplier.FLEX) {
                return CALL_FLEX_DRIVER;
            }
            return CALL_VIA_DRIVER;
        }

        /**
         * Each getter returns its id unchanged; callers resolve it through the app's resources.
         */
        public int getIconResId() {
            return iconRes;
        }

        public int getConfirmationTextResId() {
            return confirmationTextRes;
        }

        public int getPhoneIconResId() {
            return phoneIconRes;
        }

        public int getBackgroundColorResId() {
            return backgroundColorRes;
        }

        public int getPositiveTextResId() {
            return positiveTextRes;
        }

        public int getTextColorResId() {
            return textColorRes;
        }
    }
}
