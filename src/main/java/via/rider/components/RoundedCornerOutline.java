/*
 * Gives a view a rounded outline that keeps rounding on only one edge by stretching the rectangle
 * past the other edge. The radius is read once from a dimension resource when the provider is
 * created.
 */
package via.rider.components;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import singapore.lta.R;

import via.rider.ViaRiderApplication;

public class RoundedCornerOutline extends ViewOutlineProvider {

    public enum CornerPosition {
        TOP, BOTTOM, DEFAULT
    }

    private int defaultRadius;
    private CornerPosition position;

    public RoundedCornerOutline(final CornerPosition position) {
        this.defaultRadius = ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.view_default_radius);
        this.position = position;
    }

    @Override
    public void getOutline(final View view, final Outline outline) {

        int topRadius = 0;
        int bottomRadius = 0;

        switch (position) {
            case BOTTOM:
                topRadius = defaultRadius;
                break;
            case TOP:
                bottomRadius = defaultRadius;
                break;
            case DEFAULT:
                break;
        }

        // For example, with radius 8 and height 40, BOTTOM gives a rectangle from y = -8 to 40,
        // pushing the top corners outside the view; TOP gives 0 to 48.
        outline.setRoundRect(0,  0 - topRadius, view.getWidth(), view.getHeight() + bottomRadius, defaultRadius);
    }
}
