/*
 * Creates touch-feedback drawables: a ripple built from color resources, and the theme's
 * selectableItemBackground resource id.
 */
package via.rider.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import singapore.lta.R;

public class ThemeDrawables {

    public static Drawable createRippleDrawable(Context context, @ColorRes int rippleColorId,
                                                @ColorRes int maskColorId) {
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, rippleColorId);
        ColorDrawable drawableMask = new ColorDrawable(ContextCompat.getColor(context, maskColorId));
        // The ripple color comes from a color state list, and the solid mask color bounds where
        // the ripple draws; content is null, so nothing is drawn beneath it. RippleDrawable needs
        // API 21 or later.
        return new RippleDrawable(colorStateList, drawableMask, null);
    }

    @DrawableRes
    public static int getSelectableItemBackground(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        // The boolean from resolveAttribute is ignored; passing resolveRefs as true makes
        // resourceId the final drawable resource rather than an intermediate reference.
        return typedValue.resourceId;
    }
}
