/*
 * Maps each button state to a color resource id, pairing normal states with pressed ones. The
 * stored value is a resource id, which callers must resolve through Resources.
 */
package via.rider.config;

import android.support.annotation.ColorRes;

import singapore.lta.R;

public enum ButtonColor {
    PRIMARY_PICKUP(R.color.primaryPickupColor),
    PRIMARY_PICKUP_PRESSED(R.color.primary_btn_pressed_color),
    PRIMARY_DROPOFF(R.color.primaryDropoffColor),
    PRIMARY_DROPOFF_PRESSED(R.color.dropoff_button_pressed),
    PRIMARY_DISABLED(R.color.map_button_disabled),
    /**
     * BOOK_RIDE_BUTTON and BOOK_RIDE_PRESSED reuse the pickup color resources. Changing
     * primaryPickupColor or primary_btn_pressed_color therefore also recolors the book-ride
     * button.
     */
    BOOK_RIDE_BUTTON(R.color.primaryPickupColor),
    BOOK_RIDE_PRESSED(R.color.primary_btn_pressed_color);

    private int mResColor;
    ButtonColor(@ColorRes int resColor){
        mResColor = resColor;
    }

    public int getDefaultResColor(){
        return mResColor;
    }
}
