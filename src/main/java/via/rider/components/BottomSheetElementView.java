/*
 * Builds one row of a bottom sheet by inflating a layout into this LinearLayout and keeping two of
 * its views: a text view that setTitle fills and a divider that setBottomDividerVisible toggles.
 * Every constructor funnels into the four-argument one, so both views are looked up before any
 * setter can run.
 */
package via.rider.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.util.ViaLogger;

/**
 * A single titled row of the history details bottom sheet, with a divider below it.
 */
public class BottomSheetElementView extends LinearLayout {

    private static final ViaLogger logger = ViaLogger.forClass(BottomSheetElementView.class);

    private CustomTextView titleView;
    private View divider;

    public BottomSheetElementView(Context context) {
        this(context, null);
    }

    public BottomSheetElementView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetElementView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BottomSheetElementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Passing this as the parent attaches the inflated views to this layout, which is why the
        // findViewById calls below can find them.
        inflate(context, R.layout.history_details_bottom_sheet_element, this);

        titleView = findViewById(R.id.tvBottomSheetElement);
        divider = findViewById(R.id.bottomSheetElementDivider);
    }

    public void setTitle(@NonNull String title) {
        titleView.setText(title);
    }

    /**
     * Shows or hides the line below this view.
     */
    public void setBottomDividerVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden divider takes no space in the row.
        divider.setVisibility(visible ? VISIBLE : GONE);
    }
}
