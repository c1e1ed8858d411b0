/*
 * Fades views in and out with a short alpha animation while switching their visibility between
 * VISIBLE and GONE.
 */
package via.rider.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

import via.rider.AppConstants;

public class ViewFadeUtils {

    public static void hide(View view) {
        // Does nothing for a null view or one already GONE. A running animation is cancelled first
        // so that fades do not stack. Visibility changes at once while the 100 ms fade plays.
        if (view != null && view.getVisibility() != View.GONE) {
            if (view.getAnimation() != null) {
                view.getAnimation().cancel();
            }
            AlphaAnimation animation = new AlphaAnimation(AppConstants.maxFraction, AppConstants.minFraction);
            animation.setDuration(100L);
            view.startAnimation(animation);
            view.setVisibility(View.GONE);
        }
    }

    public static void show(View view) {
        showWithDuration(view, 100L);
    }

    public static void showWithDuration(View view, long duration) {
        // Mirrors hide: it skips null or already VISIBLE views and fades from minFraction to
        // maxFraction over the given duration.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            if (view.getAnimation() != null) {
                view.getAnimation().cancel();
            }
            AlphaAnimation animation = new AlphaAnimation(AppConstants.minFraction, AppConstants.maxFraction);
            animation.setDuration(duration);
            view.startAnimation(animation);
            view.setVisibility(View.VISIBLE);
        }
    }
}
