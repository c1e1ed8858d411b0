/*
 * Text view that applies a typeface by file name through TypefaceCache and caps the size of its
 * compound drawables to limits read from attributes, keeping each drawable's aspect ratio. The
 * limits are read during construction, and every later call to
 * setCompoundDrawablesWithIntrinsicBounds rescales against them. Size changes are forwarded to an
 * optional BoundsListener, and a plain integer view state is stored for callers.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import via.rider.listeners.BoundsListener;
import via.rider.resources.ComponentStyleables;
import via.rider.util.TypefaceCache;

public class CustomTextView extends AppCompatTextView {
    private BoundsListener sizeChangeListener;

    private int maxDrawableWidth;
    private int maxDrawableHeight;
    private int viewState = 0;

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawableSize(context, attrs, defStyleAttr, 0);
        String fontName = null;
        if (attrs != null) {
            // Index 0 of the CustomFontView attributes is the font file name; when it is absent or
            // empty, Roboto-Thin.ttf is used.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, ComponentStyleables.CustomFontView);
            fontName = (String) ta.getText(0);
            ta.recycle();
        }
        if (TextUtils.isEmpty(fontName)) {
            fontName = "Roboto-Thin.ttf";
        }

        applyFont(fontName);
    }

    public void setSizeChangeListener(BoundsListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public CustomTextView(Context context) {
        this(context, null, 0);
        // Chains to the three-argument constructor, which already calls initDrawableSize, so the
        // size attributes are read and the drawables scaled again here.
        initDrawableSize(context, null, 0, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initDrawableSize(context, attrs, 0, 0);
    }

    public void applyFont(String fontName) {
        // Skipped for a null name and in the layout editor's edit mode.
        if (fontName != null && !isInEditMode()) {
            TypefaceCache.setTypeface(getContext(), fontName, this);
        }
    }

    protected void initDrawableSize(Context context,
                                    AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, ComponentStyleables.TextViewDrawableSize,
                defStyleAttr, defStyleRes);
        try {
            // Index 0 is the maximum height and 1 the maximum width. -1 marks an unset limit, and
            // any value not above 0 disables that limit.
            maxDrawableHeight = ta.getDimensionPixelSize(0, -1);
            maxDrawableWidth = ta.getDimensionPixelSize(1, -1);
        } finally {
            ta.recycle();
        }

        // Until these fields are read they are 0, so any scaleCompoundDrawables call made before
        // then leaves every drawable's bounds unchanged.
        if (maxDrawableWidth > 0 || maxDrawableHeight > 0) {
            scaleCompoundDrawables();
        }
    }


    private void scaleCompoundDrawables() {
        Drawable[] drawables = getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                Rect bounds = drawable.getBounds();
                // Width is capped first and height follows the ratio, then height is capped and
                // width follows. Example: a 100 by 50 drawable with max width 40 and max height 15
                // becomes 40 by 20, then 30 by 15.
                float aspectRatio = (float) bounds.height() / bounds.width();
                float newWidth = bounds.width();
                float newHeight = bounds.height();
                if (maxDrawableWidth > 0 && newWidth > maxDrawableWidth) {
                    newWidth = maxDrawableWidth;
                    newHeight = newWidth * aspectRatio;
                }
                if (maxDrawableHeight > 0 && newHeight > maxDrawableHeight) {
                    newHeight = maxDrawableHeight;
                    newWidth = newHeight / aspectRatio;
                }

                bounds.right = bounds.left + Math.round(newWidth);
                bounds.bottom = bounds.top + Math.round(newHeight);
                drawable.setBounds(bounds);
            }
        }

        // Reapplies the four drawables (left, top, right, bottom) so their new bounds take effect.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        scaleCompoundDrawables();
    }

    public void setContentDescription(@StringRes int textResId) {
        setContentDescription(getContext().getString(textResId));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeChangeListener != null) {
            sizeChangeListener.onBoundsChanged(w, h, oldw, oldh);
        }
    }

    public int getViewState() {
        return viewState;
    }

    public void setViewState(int viewState) {
        this.viewState = viewState;
    }
}
