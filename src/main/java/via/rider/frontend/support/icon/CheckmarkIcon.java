/*
 * Ties each checkmark state named by the server to a drawable resource. Jackson writes a constant
 * as its icon name and reads one back through forValue, which falls back to CHECKMARK_SUBMITTED
 * for any unrecognized or null name, so deserialization never yields null.
 */
package via.rider.frontend.support.icon;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

import singapore.lta.R;

public enum CheckmarkIcon implements Serializable {

    CHECKMARK_SUBMITTED(R.drawable.ic_support_action_reviewing, "sc_action_response_checkmark"),
    CHECKMARK_APPROVED(R.drawable.ic_support_action_approved, "sc_action_response_checkmark_approved"),
    CHECKMARK_REJECTED(R.drawable.ic_support_action_rejected, "sc_action_response_checkmark_rejected");

    private
    @DrawableRes
    int mIconResId;
    private
    @NonNull
    String mIconName;

    CheckmarkIcon(@DrawableRes  int iconResId, @NonNull String iconName) {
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
     * A null argument never matches, because equals on the stored name returns false for it.
     */
    private boolean isSameIcon(String iconName) {
        return mIconName.equals(iconName);
    }

    @JsonCreator
    public static CheckmarkIcon forValue(String iconName) {
        // Names are compared exactly, so a name that differs only in case falls through to the
        // default.
        if (CHECKMARK_SUBMITTED.isSameIcon(iconName))
            return CHECKMARK_SUBMITTED;
        else if (CHECKMARK_APPROVED.isSameIcon(iconName))
            return CHECKMARK_APPROVED;
        else if (CHECKMARK_REJECTED.isSameIcon(iconName))
            return CHECKMARK_REJECTED;

        // If we didn't recognize the icon, return the default checkmark icon
        return CHECKMARK_SUBMITTED;
    }
}
