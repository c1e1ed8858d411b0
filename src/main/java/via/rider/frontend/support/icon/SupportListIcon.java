/*
 * Maps the icon names used in the support list to drawables, written by Jackson as the name and
 * parsed through forValue. Unknown or null names resolve to DEFAULT, so an icon name this enum
 * does not list is shown with the generic drawable.
 */
package via.rider.frontend.support.icon;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import singapore.lta.R;

public enum SupportListIcon implements Serializable {

    LOST_ITEM(R.drawable.ic_support_list_lost_item, "sc_spyglass"),
    CANCEL_NO_SHOW_FEE(R.drawable.ic_support_list_cancel_no_show_fee, "sc_cancel"),
    ACCIDENT(R.drawable.ic_support_list_accident, "sc_explosion"),
    FAQ(R.drawable.ic_support_list_faq, "sc_question_mark"),
    EMAIL(R.drawable.ic_support_list_email, "sc_email"),
    SHARE(R.drawable.ic_support_list_share, "sc_share_experience"),
    FAILED_PICKUP(R.drawable.ic_support_list_missed_pickup, "sc_failed_pickup"),
    /**
     * DEFAULT is the fallback; its "sc_generic" name is not tested in forValue but still reaches
     * DEFAULT through the final return.
     */
    DEFAULT(R.drawable.ic_support_list_default, "sc_generic");

    private
    @DrawableRes
    int mIconResId;
    private @NonNull
    String mIconName;

    SupportListIcon(@DrawableRes int iconResId, @NonNull String iconName) {
        mIconResId = iconResId;
        mIconName = iconName;
    }

    public int getIconResId() {
        return mIconResId;
    }

    @JsonValue
    public String getIconName() {
        return mIconName;
    }

    private boolean isSameIcon(String iconName) {
        return mIconName.equals(iconName);
    }

    @JsonCreator
    public static SupportListIcon forValue(String iconName) {
        // The names are distinct, so the order of checks does not change the result; a constant
        // added to the enum must also be tested here or it will parse as DEFAULT.
        if (LOST_ITEM.isSameIcon(iconName))
            return LOST_ITEM;
        else if (CANCEL_NO_SHOW_FEE.isSameIcon(iconName))
            return CANCEL_NO_SHOW_FEE;
        else if (ACCIDENT.isSameIcon(iconName))
            return ACCIDENT;
        else if (EMAIL.isSameIcon(iconName))
            return EMAIL;
        else if (FAQ.isSameIcon(iconName))
            return FAQ;
        else if (SHARE.isSameIcon(iconName))
            return SHARE;
        else if (FAILED_PICKUP.isSameIcon(iconName))
            return FAILED_PICKUP;

        // If we didn't recognize the icon, return the default list icon
        return DEFAULT;
    }
}
