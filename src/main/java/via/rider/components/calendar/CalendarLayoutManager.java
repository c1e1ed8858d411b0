/*
 * Makes calendar pages scroll smoothly at a fixed pace. smoothScrollToPosition builds a
 * LinearSmoothScroller whose time per pixel comes from scrollSpeedDp and the screen density, then
 * hands it to the layout manager to run.
 */
package via.rider.components.calendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class CalendarLayoutManager extends LinearLayoutManager {

    /**
     * Despite the name, this acts as milliseconds per inch: dividing by densityDpi (pixels per
     * inch) turns it into milliseconds per pixel.
     */
    private final float scrollSpeedDp = 50F;
    
    public CalendarLayoutManager(Context context) {
        super(context);
    }

    public CalendarLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CalendarLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller smoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {

                    //This returns the milliseconds it takes to
                    //scroll one pixel.
                    @Override
                    protected float calculateSpeedPerPixel
                    (DisplayMetrics displayMetrics) {
                        // At 480 dpi this gives 50 / 480 ≈ 0.104 ms per pixel, so a 1000 px page
                        // takes about 104 ms; the time per inch is the same on every density.
                        return scrollSpeedDp / (float) displayMetrics.densityDpi;
                    }
                };

        // The target must be set before the scroller is started, because the scroller uses it to
        // find where to stop.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }



}
