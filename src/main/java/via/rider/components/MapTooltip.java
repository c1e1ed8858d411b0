/*
 * Adds nothing to CustomTextView: each constructor forwards to the matching super constructor, so
 * the styling and font come from there and from the layout attributes.
 */
package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A short text label shown over the map next to a pin (pickup, dropoff or the ride).
 */
public class MapTooltip extends CustomTextView {

    public MapTooltip(Context context) {
        super(context);
    }

    public MapTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapTooltip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
