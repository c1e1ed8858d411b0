/*
 * Reports battery level, charging state and power-save mode from the platform services of the
 * application instance.
 */
package via.rider.util;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import via.rider.ViaRiderApplication;

public class DeviceBatteryState {

    public static Integer getBatteryLevel() {
        BatteryManager bm = (BatteryManager) ViaRiderApplication.getInstance().getSystemService(Context.BATTERY_SERVICE);
        // Gives the remaining capacity as a percentage, or null when the battery service is
        // unavailable.
        return bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : null;
    }

    public static boolean isPowerSaveOn() {
        PowerManager powerManager = (PowerManager) ViaRiderApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    public static boolean isCharging() {
        boolean charging = false;
        BatteryManager bm = (BatteryManager) ViaRiderApplication.getInstance().getSystemService(Context.BATTERY_SERVICE);
        // BatteryManager.isCharging exists only from API 23, so older devices always report false.
        if (Build.VERSION.SDK_INT >= 23) {
            charging = bm.isCharging();
        }
        return charging;
    }
}
