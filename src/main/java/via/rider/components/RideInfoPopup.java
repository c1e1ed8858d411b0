/*
 * Adds no behaviour to LinearLayout; each constructor only forwards to the matching super
 * constructor, so the children and orientation come from the layout that uses it.
 */
package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A panel over the map that shows information about the current ride.
 */
public class RideInfoPopup extends LinearLayout {

    public RideInfoPopup(Context context) {
        super(context);
    }

    public RideInfoPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RideInfoPopup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
