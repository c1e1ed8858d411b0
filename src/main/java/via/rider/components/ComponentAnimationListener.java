package via.rider.components;

import android.view.animation.Animation;

/**
 * Empty extension of {@link Animation.AnimationListener}
 */
public interface ComponentAnimationListener extends Animation.AnimationListener { }
