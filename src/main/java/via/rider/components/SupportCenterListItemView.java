/*
 * Builds one row of a support list by inflating support_center_list_item into itself, looking up
 * the container, placeholder, divider, text and icon views, and then applying any XML attributes
 * through the public setters. Every constructor chains to the four-argument one, which calls init
 * once after super. The setters can be called at any time after construction, because init assigns
 * every view field. A click listener is attached to the inner container, not to the row itself.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import singapore.lta.R;

import via.rider.resources.ComponentStyleables;
import via.rider.util.ViaLogger;

public class SupportCenterListItemView extends LinearLayout {
    private final static ViaLogger log = ViaLogger.forClass(SupportCenterListItemView.class);

    private View container;
    private View topPlaceholder;
    private View topDivider;
    private CustomTextView text;
    private ImageView icon;

    public SupportCenterListItemView(Context context) {
        this(context, null);
    }

    public SupportCenterListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SupportCenterListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SupportCenterListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflating with this view as the root adds the layout's children here, so the
        // findViewById calls below must come after this line.
        inflate(context, R.layout.support_center_list_item, this);

        container = findViewById(R.id.llSupportItemContainer);
        topPlaceholder = findViewById(R.id.supportItemTopPlaceholder);
        topDivider = findViewById(R.id.supportItemTopDivider);
        text = (CustomTextView) findViewById(R.id.tvSupportItemText);
        icon = (ImageView) findViewById(R.id.ivSupportItemIcon);

        // Without attributes, as when built from code, text, icon and both visibilities keep their
        // layout defaults.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ComponentStyleables.SupportCenterListItem);
            try {
                // Each index is a position in ComponentStyleables.SupportCenterListItem: index 3
                // is read as text, 0 as an icon resource, and 1 and 2 as booleans.
                String textMessage = typedArray.getString(3);
                int iconResId = typedArray.getResourceId(0, 0);

                // Empty or missing text leaves the layout's own text in place rather than clearing
                // it, and an icon id of 0 means no icon was given.
                if (!TextUtils.isEmpty(textMessage)) {
                    setSupportItemText(textMessage);
                }

                if (iconResId != 0) {
                    setSupportItemIcon(iconResId);
                }

                // Both flags default to false, so an attribute set that omits them hides the
                // divider and the placeholder.
                setTopDividerVisible(typedArray.getBoolean(1, false));
                setTopPlaceHolderVisible(typedArray.getBoolean(2, false));
            } finally {
                // Recycling in finally releases the TypedArray even if one of the setters throws.
                typedArray.recycle();
            }
        }
    }

    /**
     * The listener goes on the inner container, and this LinearLayout's own click listener stays
     * unset.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        container.setOnClickListener(l);
    }

    public void setSupportItemText(@NonNull String item) {
        text.setText(item);
    }

    public void setSupportItemIcon(@DrawableRes int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden divider takes no space in the row.
     */
    public void setTopDividerVisible(boolean visible) {
        topDivider.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTopPlaceHolderVisible(boolean visible) {
        topPlaceholder.setVisibility(visible ? VISIBLE : GONE);
    }
}
