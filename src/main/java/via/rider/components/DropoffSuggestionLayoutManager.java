/*
 * Linear layout manager for a recycler view that reuses one smooth scroller with a fixed speed and
 * can turn off horizontal scrolling at runtime. Smooth-scroll requests go through that single
 * scroller, which asks this manager for the scroll direction toward the target position.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * Simple alternative to {@link android.support.v7.widget.LinearLayoutManager} to control the smooth scroll speed and allow disabling horizontal scrolling.
 */
public class DropoffSuggestionLayoutManager extends LinearLayoutManager {

    private LinearSmoothScroller smoothScroller;
    private boolean horizontalScrollEnabled = true;

    public DropoffSuggestionLayoutManager(Context context) {
        super(context);

        smoothScroller = new LinearSmoothScroller(context) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return DropoffSuggestionLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            //This controls the speed of the smooth scroll
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: at 480 dpi this is 0.25, so a 1000-pixel scroll takes
                // 250 ms.
                return (120f / displayMetrics.densityDpi);
            }
        };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        if (smoothScroller != null) {
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    public void setHorizontalScrollEnabled(boolean enabled) {
        horizontalScrollEnabled = enabled;
    }

    /**
     * Disable horizontal scrolling if horizontalScrollEnabled is set to false.
     */
    @Override
    public boolean canScrollHorizontally() {
        // Both conditions must hold, so a vertical manager stays non-scrollable horizontally
        // whatever the flag.
        return super.canScrollHorizontally() && horizontalScrollEnabled;
    }
}
