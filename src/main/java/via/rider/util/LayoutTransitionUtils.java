/*
 * Installs a fresh LayoutTransition on a container, replacing any transition it had. It can report
 * once when the animations this triggers are done. Only layout changes made after the call are
 * animated, so callers install it first and then add, remove or resize children.
 */
package via.rider.util;

import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates the layout changes made to a container right after the call.
 */
public class LayoutTransitionUtils {

    /**
     * Sets a layout transition on the container that also animates size and position changes of
     * its children. The listener, when given, hears onAnimationEnd once, when the first round of
     * transitions has finished, or after the next layout pass when that pass runs none (nothing
     * moved, or the window is not shown).
     */
    public static void animateLayout(@NonNull ViewGroup container, @Nullable final AnimatorListenerAdapter listener) {
        final LayoutTransition layoutTransition = new LayoutTransition();
        // CHANGING is off by default in LayoutTransition. Enabling it also animates children whose
        // bounds change, not only children that appear or disappear.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        if (listener != null) {
            final LayoutTransition.TransitionListener end = new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup parent, View view, int transitionType) {
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup parent, View view, int transitionType) {
                    // endTransition fires once per animated child, and the round is over only when
                    // none is still running. Removing the listener there stops later rounds from
                    // calling back.
                    if (!transition.isRunning()) {
                        transition.removeTransitionListener(this);
                        listener.onAnimationEnd(transition.getAnimator(transitionType));
                    }
                }
            };
            layoutTransition.addTransitionListener(end);
            // Posted so it runs after the next layout pass. If no transition started, the listener
            // is still attached, so it is removed here and told about the end with a null
            // animator. The contains check keeps the callback from firing twice.
            container.post(() -> {
                if (!layoutTransition.isRunning() && layoutTransition.getTransitionListeners().contains(end)) {
                    layoutTransition.removeTransitionListener(end);
                    listener.onAnimationEnd(null);
                }
            });
        }
        container.setLayoutTransition(layoutTransition);
    }
}
