package via.rider.components;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View outline provider to give custom clipping radius to the views.
 */
public class CornerOutlineProvider extends ViewOutlineProvider {

    private int cornerRadius;

    private float widthFactor;

    private float heightFactor;

    private Rect bounds = new Rect();

    private int verticalOffset;

    /**
     * Creates a new outline provider which allows to clip views.
     *
     * @param cornerRadius roundness of clipping.
     * @param widthFactor  width scale factor
     * @param heightFactor height scale factor, used to create a clip region larger than the view
     *                     itself, for example in case of shadows.
     * @param verticalOffset Vertical offset in pixels to apply from the area bounds
     */
    public CornerOutlineProvider(int cornerRadius, int widthFactor, int heightFactor, int verticalOffset) {
        // Width and height factors are percentages of the background bounds; 100 keeps the size
        // unchanged.
        this.cornerRadius = cornerRadius;
        this.verticalOffset = verticalOffset;

        this.widthFactor = toScale(widthFactor);
        this.heightFactor = toScale(heightFactor);
    }

    @Override
    public void getOutline(View view, Outline outline) {

        // Requires the view to have a background; the outline starts from the drawable's bounds,
        // not the view's.
        view.getBackground().copyBounds(bounds);
        insetBounds();

        // The offset is applied after scaling, so it moves the already resized rectangle.
        bounds.offset(0, verticalOffset);
        outline.setRoundRect(bounds, cornerRadius);
    }

    /**
     * Resizes about the center. Example: width 200 at factor 1.2 gives 240, offX is -20, so left
     * moves out by 20 and right by 20. Factors below 1 shrink the rectangle. The casts truncate.
     */
    private void insetBounds() {
        float finalWidth = bounds.width() * widthFactor;
        float finalHeight = bounds.height() * heightFactor;
        float offX = (bounds.width() - finalWidth) / 2;
        float offY = (bounds.height() - finalHeight) / 2;

        bounds.set((int) (bounds.left + offX), (int) (bounds.top + offY),
                (int) (bounds.right - offX), (int) (bounds.bottom - offY));
    }

    /**
     * Converts a relative value to scale.
     *
     * @param percentage relative scale.
     * @return absolute scale value.
     */
    private float toScale(int percentage) {
        // Equals percentage / 100: 100 gives 1.0, 120 gives 1.2, 80 gives 0.8.
        return (percentage - 100f) / 100f + 1f;
    }
}
