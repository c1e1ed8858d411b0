/*
 * Keeps a single child view group centered while it fits, and lets it scroll from its left edge
 * once it is wider than this view, by clearing the horizontal centering bit from the child's
 * gravity during measurement. A flag set from outside makes scrollTo shift every requested x by
 * 100 pixels instead of passing it through unchanged.
 */
package via.rider.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private boolean scrollEnabled = true;

    public CustomHorizontalScrollView(@NonNull Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after the normal measure pass so that both this view's width and the child's measured
     * width are known before they are compared.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup mainChild = (ViewGroup) getChildAt(0);

            // Only when the main child is wider than the measured width do we
            // drop the horizontal centering so the scroll view works properly
            if (mainChild.getMeasuredWidth() <= getMeasuredWidth()) {
                return;
            }

            // The cast requires the child to carry this frame-based view's LayoutParams; width and
            // height are copied into a new instance that holds the reduced gravity.
            LayoutParams oldLayout = (LayoutParams) mainChild.getLayoutParams();

            int oldGravity = oldLayout.gravity;

            // Only the horizontal-centering bit is cleared, so CENTER becomes CENTER_VERTICAL and
            // any vertical bits are kept.
            int newGravity = oldGravity & ~Gravity.CENTER_HORIZONTAL;

            LayoutParams newLayout = new LayoutParams(oldLayout.width, oldLayout.height, newGravity);

            mainChild.setLayoutParams(newLayout);
        }
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * With scrolling disabled, scrollTo(40, 0) becomes super.scrollTo(140, 0); y is never altered.
     */
    @Override
    public void scrollTo(int x, int y) {
        // If scroll is disabled then force the new X position to +100px
        super.scrollTo(scrollEnabled ? x : x + 100, y);
    }
}
