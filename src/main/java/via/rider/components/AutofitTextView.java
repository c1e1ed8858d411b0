/*
 * Adds automatic fitting to the font-aware text view: every change to the size, line limit,
 * minimum size or font is also passed to an AutofitTextHelper, so the fit is computed from the
 * same values the view draws with.
 */
package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A text view that shrinks its text (down to a minimum size) until it fits its width and line
 * count. The fitting is done by {@link AutofitTextHelper}, set up from the AutofitTextView
 * attributes; the font comes from the CustomFontView attribute as on {@link CustomTextView}.
 */
public class AutofitTextView extends CustomTextView {

    private AutofitTextHelper helper;

    public AutofitTextView(Context context) {
        this(context, null, 0);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here. The helper is created from the same attributes and style once the
     * view itself is built.
     */
    public AutofitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = AutofitTextHelper.create(this, attrs, defStyleAttr);
    }

    /**
     * The size the text starts from; fitting only shrinks it.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // helper is assigned only after the super constructor returns, so a size set during
        // construction reaches only the view. From then on, the helper's original and maximum
        // sizes are both set to each new size.
        if (helper != null) {
            helper.setOriginalTextSize(unit, size);
            helper.setMaxTextSizeUnit(unit, size);
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        if (helper != null) {
            helper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (helper != null) {
            helper.setMaxLines(maxLines);
        }
    }

    /**
     * The smallest size the text may shrink to, in pixels.
     */
    public void setMinTextSize(int minTextSizePx) {
        helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSizePx);
    }

    /**
     * Shows the text in the font asset (e.g. "Roboto-Medium.ttf") and fits it in that font.
     */
    public void setFont(String fontName) {
        applyFont(fontName);
        helper.setTypeface(fontName);
    }
}
