/*
 * A LinearLayoutManager whose smoothScrollToPosition uses its own LinearSmoothScroller with a
 * fixed per-pixel speed; the constructors only pass their arguments to the superclass, and a new
 * scroller is built on each call.
 */
package via.rider.util;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * Use this instead of the default {@link LinearLayoutManager} to change the scrolling
 * speed of the {@link RecyclerView} while calling the {@code smoothScrollToPosition} method.
 */
public class CustomSpeedLinearLayoutManager extends LinearLayoutManager {

    public CustomSpeedLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomSpeedLinearLayoutManager(Context context, int orientation,
                                          boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CustomSpeedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        final LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Takes the direction from this layout manager, which derives it from the
                        // target's position relative to the first child and from the layout's
                        // orientation and reversal.
                        return CustomSpeedLinearLayoutManager.this.computeScrollVectorForPosition(
                                targetPosition);
                    }

                    // Returns milliseconds per pixel as 100 divided by the density, so at 480 dpi
                    // one pixel takes about 0.21 ms and 1000 pixels about 208 ms; lower densities
                    // spend longer on each pixel.
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        /*Higher the density the higher should be the rate*/
                        return 100f / displayMetrics.densityDpi;
                    }
                };
        // The target must be set before startSmoothScroll so the scroller knows where to stop.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
