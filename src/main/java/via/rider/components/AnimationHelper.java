/*
 * Static start, end and repeat hooks that each take a component listener and an animation; every
 * body is empty, so calling any of them has no effect.
 */
package via.rider.components;

import android.view.animation.Animation;

/**
 * Animation callback hooks; both are currently no-ops.
 */
public abstract class AnimationHelper {

    public static void onAnimationStart(ComponentAnimationListener listener, Animation animation) {
    }

    public static void onAnimationEnd(ComponentAnimationListener listener, Animation animation) {
    }

    public static void onAnimationRepeat(ComponentAnimationListener listener, Animation animation) {
    }
}
