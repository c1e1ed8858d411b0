/*
 * Maps the server's support action icon names to drawables, with Jackson writing a constant as its
 * name and resolving incoming names through forValue. Any name outside the four known ones,
 * including null, resolves to ACCIDENT rather than null.
 */
package via.rider.frontend.support.icon;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import singapore.lta.R;

public enum SupportActionIcon implements Serializable {

    ACCIDENT(R.drawable.ic_support_accident_logo, "sc_action_accident"),
    LOST_ITEM(R.drawable.ic_support_lost_item_logo, "sc_action_lost_item"),
    CANCEL_NO_SHOW_FEE(R.drawable.ic_support_no_show_fee_logo, "sc_action_cancel_no_show"),
    FAQ(R.drawable.ic_support_faq_logo, "sc_action_faq");

    private
    @DrawableRes
    int mIconResId;
    private
    @NonNull
    String mIconName;

    SupportActionIcon(@DrawableRes int iconResId, @NonNull String iconName) {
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

    /**
     * Exact, case-sensitive comparison; a null argument returns false.
     */
    private boolean isSameIcon(String iconName) {
        return mIconName.equals(iconName);
    }

    @JsonCreator
    public static SupportActionIcon forValue(String iconName) {
        // For example "sc_action_faq" returns FAQ, while "SC_ACTION_FAQ" matches nothing and
        // returns ACCIDENT.
        if (ACCIDENT.isSameIcon(iconName))
            return ACCIDENT;
        else if (LOST_ITEM.isSameIcon(iconName))
            return LOST_ITEM;
        else if (CANCEL_NO_SHOW_FEE.isSameIcon(iconName))
            return CANCEL_NO_SHOW_FEE;
        else if (FAQ.isSameIcon(iconName))
            return FAQ;

        // If we didn't recognize the icon, return the default ACCIDENT icon
        return ACCIDENT;
    }
}
