/*
 * Spring easing: one minus e to the power of minus time over damping, times the cosine of
 * frequency times time. It starts at 0 and oscillates until it settles near 1.
 */
package via.rider.util;

import android.view.animation.Interpolator;

/**
 * Spring interpolator used to add spring animations
 */
public class SpringInterpolator implements Interpolator {
    double damping = 0.2;
    double frequency = 7;

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time/ damping) * Math.cos(frequency * time) + 1);
    }
}
