package via.rider.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pulses a group of views by scaling them between full size and 0.8 in a repeating, reversing
 * animation. startPulsing builds a single AnimatorSet on its first call from the views list as it
 * is then. Later calls reuse that set and start it only if it is not running. stopPulsing cancels
 * the set and restores scale 1 on every view.
 */
public class PulseAnimator {

    private static final ViaLogger log = ViaLogger.forClass(PulseAnimator.class);

    private List<View> views;
    private float pulseScale = 0.8f;
    private AnimatorSet animatorSet;

    public PulseAnimator(List<View> views) {
        this.views = views;
    }

    public void startPulsing() {
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();

            List<Animator> animators = new ArrayList<>();
            // Each view is reset to scale 1 so the pulse runs from full size to pulseScale, one
            // second each way.
            for (View view : views) {
                view.setScaleX(1f);
                view.setScaleY(1f);

                ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(view,
                                                            PropertyValuesHolder.ofFloat("scaleX", pulseScale),
                                                            PropertyValuesHolder.ofFloat("scaleY", pulseScale));
                scaleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
                scaleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
                animators.add(scaleAnimation);
            }

            animatorSet.playTogether(animators);
            animatorSet.setDuration(1000);
        }

        if (animatorSet != null && !animatorSet.isRunning()) {
            log.debug("Start pulsing");
            animatorSet.start();
        }
    }

    /**
     * Stopping keeps the built AnimatorSet, so a later startPulsing restarts the same animation.
     * The listener's onAnimationEnd is called once per view with a null animator, so listeners
     * must accept null.
     */
    public void stopPulsing(Animator.AnimatorListener listener) {
        if (animatorSet != null) {
            if (animatorSet.isRunning()) {
                animatorSet.cancel();
            }
        }

        for (View view : views) {
            view.setScaleX(1f);
            view.setScaleY(1f);

            if (listener != null) {
                listener.onAnimationEnd(null);
            }
        }
    }
}
