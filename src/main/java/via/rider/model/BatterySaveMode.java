/*
 * Maps each battery-save condition to a dialog message string resource; getMessage formats that
 * resource with the app name, read from resources, as its only argument.
 */
package via.rider.model;

import android.content.Context;

import singapore.lta.R;

public enum BatterySaveMode {
    NONE(0),
    LOW_BATTERY(R.string.battery_efficient_mode_dialog_message_low_battery),
    POWER_SAVE_ON(R.string.battery_efficient_mode_dialog_message_power_save_mode);

    private int messageResId;


    BatterySaveMode(int messageId) {
        messageResId = messageId;
    }

    public String getMessage(Context context) {
        String app_name = context.getString(R.string.app_name);
        return context.getString(messageResId, app_name);
    }
}
