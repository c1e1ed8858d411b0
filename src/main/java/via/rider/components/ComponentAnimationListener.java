package via.rider.components;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} whose callbacks default to the no-op hooks in
 * {@link AnimationHelper}, so an implementation overrides only the callbacks it needs.
 */
public interface ComponentAnimationListener extends Animation.AnimationListener {

    @Override
    default void onAnimationStart(Animation animation) {
        AnimationHelper.onAnimationStart(this, animation);
    }

    @Override
    default void onAnimationEnd(Animation animation) {
        AnimationHelper.onAnimationEnd(this, animation);
    }

    @Override
    default void onAnimationRepeat(Animation animation) {
        AnimationHelper.onAnimationRepeat(this, animation);
    }
}
