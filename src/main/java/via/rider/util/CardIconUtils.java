/*
 * Builds StateListDrawable selectors that switch between a "dark" and a "light" drawable, either
 * on the view's selected state or on its enabled state. CardType pairs each payment method with
 * its dark and light drawable ids. createIconSelector loads those resources and passes them to
 * createStateSelectedSelector. createPrimarySelector and createSecondarySelector build
 * enabled/disabled selectors from icon ids supplied by RemoteConfigs. The methods that take a
 * Context return null when it is null.
 */
package via.rider.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;

import java.io.Serializable;

import singapore.lta.R;

import via.rider.share.RemoteConfigs;

public class CardIconUtils {

    /**
     * Loads the card type's two drawables as vector drawables and builds a selected-state selector
     * from them. If vector loading throws Resources.NotFoundException, the same two ids are loaded
     * as ordinary drawables instead. A null context returns null.
     */
    public static StateListDrawable createIconSelector(Context context, CardType cardType) {
        StateListDrawable selectorDrawable = null;
        if (context != null) {
            try {
                VectorDrawableCompat darkDrawable = VectorDrawableCompat.create(
                        context.getResources(),
                        cardType.getDarkRes(),
                        context.getTheme());
                VectorDrawableCompat lightDrawable = VectorDrawableCompat.create(
                        context.getResources(),
                        cardType.getLightRes(),
                        context.getTheme());

                selectorDrawable = createStateSelectedSelector(darkDrawable, lightDrawable);
            } catch (Resources.NotFoundException e) {
                Drawable darkDrawable = ResourcesCompat.getDrawable(
                        context.getResources(),
                        cardType.getDarkRes(),
                        context.getTheme());
                Drawable lightDrawable = ResourcesCompat.getDrawable(
                        context.getResources(),
                        cardType.getLightRes(),
                        context.getTheme());

                selectorDrawable = createStateSelectedSelector(darkDrawable, lightDrawable);
            }
        }

        return selectorDrawable;
    }

    /**
     * StateListDrawable uses the first entry whose state spec matches, so order matters. A
     * selected view gets the dark drawable and an unselected view gets the light one. The empty
     * spec matches any state and is added last as the fallback to dark.
     */
    public static StateListDrawable createStateSelectedSelector(Drawable darkDrawable, Drawable lightDrawable) {
        StateListDrawable selectorDrawable = new StateListDrawable();

        selectorDrawable.addState(new int[]{android.R.attr.state_selected}, darkDrawable);
        selectorDrawable.addState(new int[]{-android.R.attr.state_selected}, lightDrawable);
        selectorDrawable.addState(new int[]{}, darkDrawable);

        return selectorDrawable;
    }

    /**
     * Same layout as createStateSelectedSelector but keyed on the enabled state: enabled shows
     * dark, disabled shows light, and any other state falls back to dark.
     */
    public static StateListDrawable createStateEnabledSelector(Drawable darkDrawable, Drawable lightDrawable) {
        StateListDrawable selectorDrawable = new StateListDrawable();

        selectorDrawable.addState(new int[]{android.R.attr.state_enabled}, darkDrawable);
        selectorDrawable.addState(new int[]{-android.R.attr.state_enabled}, lightDrawable);
        selectorDrawable.addState(new int[]{}, darkDrawable);

        return selectorDrawable;
    }

    /**
     * Enabled views show the pickup icon and disabled views show the shared out-of-zone icon, with
     * both ids read from RemoteConfigs at call time. No catch-all entry is added, unlike the
     * static selector builders.
     */
    public static StateListDrawable createPrimarySelector(Context context) {
        StateListDrawable selectorDrawable = null;
        if (context != null) {
            VectorDrawableCompat darkDrawable = VectorDrawableCompat.create(
                    context.getResources(),
                    RemoteConfigs.PickupDropoffIcons.getPickupIconId(),
                    context.getTheme());

            VectorDrawableCompat lightDrawable = VectorDrawableCompat.create(
                    context.getResources(),
                    RemoteConfigs.PickupDropoffIcons.getOozIconId(),
                    context.getTheme());

            selectorDrawable = new StateListDrawable();
            selectorDrawable.addState(new int[]{android.R.attr.state_enabled}, darkDrawable);
            selectorDrawable.addState(new int[]{-android.R.attr.state_enabled}, lightDrawable);
        }
        return selectorDrawable;
    }


    /**
     * Mirrors createPrimarySelector with the dropoff icon for the enabled state; the disabled
     * state uses the same out-of-zone icon.
     */
    public static StateListDrawable createSecondarySelector(Context context) {
        StateListDrawable selectorDrawable = null;
        if (context != null) {
            VectorDrawableCompat darkDrawable = VectorDrawableCompat.create(
                    context.getResources(),
                    RemoteConfigs.PickupDropoffIcons.getDropoffIconId(),
                    context.getTheme());

            VectorDrawableCompat lightDrawable = VectorDrawableCompat.create(
                    context.getResources(),
                    RemoteConfigs.PickupDropoffIcons.getOozIconId(),
                    context.getTheme());

            selectorDrawable = new StateListDrawable();
            selectorDrawable.addState(new int[]{android.R.attr.state_enabled}, darkDrawable);
            selectorDrawable.addState(new int[]{-android.R.attr.state_enabled}, lightDrawable);
        }

        return selectorDrawable;
    }

    /**
     * Each payment method carries a pair of drawable ids. The first id is used for the selected or
     * dark state and the second for the unselected or light state. DEFAULT is the pair for any
     * method without its own icons.
     */
    public enum CardType implements Serializable {

        CORPORATE(R.drawable.ic_card_buisness_payment_method_dark, R.drawable.ic_card_buisness_payment_method_light),
        CB(R.drawable.ic_card_cb_dark, R.drawable.ic_card_cb_light),
        AMEX(R.drawable.ic_card_amex_dark, R.drawable.ic_card_amex_light),
        DISCOVER(R.drawable.ic_card_discover_dark, R.drawable.ic_card_discover_light),
        MASTER_CARD(R.drawable.ic_card_master_dark, R.drawable.ic_card_master_light),
        VISA(R.drawable.ic_card_visa_dark, R.drawable.ic_card_visa_light),
        JCB(R.drawable.ic_card_jcb_dark, R.drawable.ic_card_jcb_light),
        VENMO(R.drawable.ic_card_venmo_dark, R.drawable.ic_card_venmo_light),
        GPAY(R.drawable.ic_card_google_pay_light, R.drawable.ic_card_google_pay_light),
        PAYPAL(R.drawable.ic_card_pay_pal_dark, R.drawable.ic_card_pay_pal_light),
        OPAL_PAY(R.drawable.ic_card_opal_pay_dark, R.drawable.ic_card_opal_pay_light),
        CASH(R.drawable.ic_card_cash_dark, R.drawable.ic_card_cash_light),
        VOUCHER(R.drawable.ic_card_voucher_dark, R.drawable.ic_card_voucher_light),
        DEFAULT(R.drawable.ic_card_default_dark, R.drawable.ic_card_default_light);

        @DrawableRes
        private int darkRes;
        @DrawableRes
        private int lightRes;

        CardType(@DrawableRes int darkRes, @DrawableRes int lightRes) {
            this.darkRes = darkRes;
            this.lightRes = lightRes;
        }

        @DrawableRes
        public int getDarkRes() {
            return darkRes;
        }

        @DrawableRes
        public int getLightRes() {
            return lightRes;
        }
    }
}
