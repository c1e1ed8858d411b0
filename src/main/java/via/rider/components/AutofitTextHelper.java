package via.rider.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import via.rider.resources.ComponentStyleables;
import via.rider.util.TypefaceCache;

/**
 * Shrinks a TextView's text until it fits its max lines, staying within the min and max sizes.
 * While enabled, it reruns on every text or layout change. All sizes are in pixels.
 */
public class AutofitTextHelper {
    private static final String TAG = "c";
    private String typefaceName;
    /**
     * True only while refresh runs resizeText. setOriginalTextSize ignores calls in that window,
     * so sizes the helper applies are never recorded as the original.
     */
    private boolean updating;

    public interface OnTextSizeChangeListener {
        void onTextSizeChange(float textSize, float oldTextSize);
    }

    public static AutofitTextHelper create(TextView view) {
        return create(view, null, 0);
    }

    public static AutofitTextHelper create(TextView view, AttributeSet attrs, int defStyle) {
        final AutofitTextHelper helper = new AutofitTextHelper(view);

        // Read attributes
        boolean sizeToFit = true; // Always auto resize by default
        if (attrs != null) {
            final Context context = view.getContext();
            // Defaults come from the new helper: 8 sp in pixels and a precision of 0.5.
            final int minTextSize = (int) helper.getMinTextSize();
            final float precision = helper.getPrecision();

            final TypedArray array = context.obtainStyledAttributes(attrs, ComponentStyleables.AutofitTextView, defStyle, 0);
            // Indexes are positions in the AutofitTextView styleable: 0 typeface, 1 max height, 2
            // min size, 3 precision, 4 size-to-fit.
            sizeToFit = array.getBoolean(4, true);

            final int minSize = array.getDimensionPixelSize(
                    2,
                    minTextSize
                    );
            final float pr = array.getFloat(3, precision);
            final int maxHeight = array.getDimensionPixelSize(1, 0);
            final String typefaceName = array.getString(0);

            array.recycle();
            helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minSize)
                    .setPrecision(pr);
            helper.setMaxHeight(maxHeight);
            helper.setTypeface(typefaceName);

        }
        // enabled starts false, so true attaches the listeners and runs the first fit. false
        // changes nothing and leaves the current size in place.
        helper.setEnabled(sizeToFit);

        return helper;
    }

    private TextView textView;

    private float originalTextSize;

    private TextPaint textPaint;
    private int maxLines;
    private float precision;
    private float minTextSize;
    private float maxTextSize;
    private int maxHeight = 0;

    private boolean enabled;

    private ArrayList<OnTextSizeChangeListener> listeners;

    private TextWatcher textWatcher = new TextChangeWatcher();
    private class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int after) {
            refresh();
        }

        @Override
        public void afterTextChanged(Editable s) { }
    }

    private View.OnLayoutChangeListener layoutListener = new LayoutChangeListener();
    private class LayoutChangeListener implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            refresh();
        }
    }

    /**
     * maxTextSize is only a ceiling, so text is never enlarged past it. Early returns leave the
     * current size untouched.
     */
    private void resizeText(TextView textView, TextPaint textPaint,
                            float minTextSize, float maxTextSize,
                            int maxLines, float precision) {

        // Do not resize if the line limit is unset or unbounded
        if  (maxLines <= 0 || maxLines == Integer.MAX_VALUE)
            return;

        final int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

        // Do not resize if the view does not have dimensions
        if (targetWidth <= 0)
            return;

        final CharSequence text = textView.getText();
        final TransformationMethod method = textView.getTransformationMethod();

        // Measures the displayed form of the text (after the transformation method), which can
        // differ from the raw text.
        CharSequence transformed = text;
        if (method != null)
            transformed = method.getTransformation(text, textView);

        // Get the context from the textView
        final Context context = textView.getContext();

        // Get the display metrics of the device
        final Resources resources = context != null ? context.getResources() : Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Make a copy of the original TextPaint object for measuring
        TextPaint paint = textPaint;
        // Overwrites the helper's own paint with the view's settings. The view's paint itself is
        // not modified.
        paint.set(textView.getPaint());
        paint.setTextSize(maxTextSize);

        if (!TextUtils.isEmpty(typefaceName)) {
            paint.setTypeface(TypefaceCache.getTypeface(context, typefaceName));
        }

        // Measure using a static layout
        int lc = countLines(transformed, paint, maxTextSize, targetWidth, displayMetrics);

        // Searches between 0 and maxTextSize only when the text is wider than one line allows or
        // wraps past maxLines; otherwise maxTextSize is kept.
        if (   (maxLines == 1 && paint.measureText(transformed, 0, transformed.length()) > targetWidth)
                || lc > maxLines)
            maxTextSize = findOptimalSize(transformed, paint, targetWidth, maxLines, 0.0f, maxTextSize, precision, displayMetrics);

        // The minimum wins over fitting, so text can still overflow at the minimum size.
        if (maxTextSize < minTextSize)
            maxTextSize = minTextSize;

        // Shrink further while the lines exceed the maximum height
        Paint.FontMetrics m = paint.getFontMetrics();
        // The paint still holds the last size tried during measuring, which is not necessarily
        // maxTextSize.
        float height = Math.abs(m.top) + Math.abs(m.bottom);
        // Runs only with a max height set and more than one line. Example: 40 px × 3 lines = 120 ≥
        // a max height of 100. Each pass drops one dp (density pixels) until the lines fit, then
        // one more dp. No floor is applied, so the result can fall below minTextSize.
        if (maxHeight != 0 && lc > 1 && (maxTextSize * maxLines >= maxHeight)) {
            while (height * maxLines >= maxHeight) {
                maxTextSize -= context.getResources().getDisplayMetrics().density;  // recompute the height
                paint.setTextSize(maxTextSize);
                m = paint.getFontMetrics();
                height = Math.abs(m.top) + Math.abs(m.bottom);
            }
            maxTextSize -= context.getResources().getDisplayMetrics().density;
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    /**
     * Recursive binary search on text size. Each call halves [low, high], so a range of 40 px at
     * precision 0.5 ends within about 7 levels.
     */
    private float findOptimalSize(CharSequence text,
                                  TextPaint tp, float targetWidth,
                                  int maxLines, float low, float high, float precision, DisplayMetrics displayMetrics) {

        // Size boundaries
        final float mid = (low + high) / 2.0f;
        // For a single line no layout is built; lineCount stays 1 and only the measured width
        // decides.
        int lineCount = 1;
        StaticLayout layout = null;

        // Configure paint
        tp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, displayMetrics));

        // Configure layout
        if (maxLines != 1) {
            layout = new StaticLayout(text, tp, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            lineCount = layout.getLineCount();
        }

        // Too many lines means the search moves to the lower half. Once the range is narrower than
        // precision, it returns low, the size known to be on the smaller side.
        if (lineCount > maxLines) {
            // Too high
            if ((high - low) < precision)
                return low;

            return findOptimalSize(text, tp, targetWidth, maxLines, low, mid, precision, displayMetrics);

        } else if (lineCount < maxLines) {
            return findOptimalSize(text, tp, targetWidth, maxLines, mid, high, precision, displayMetrics);

        } else {
            // Determine the width of the longest line
            float maxLineWidth = 0;

            if (maxLines == 1) {
                maxLineWidth = tp.measureText(text, 0, text.length());

            } else {
                for (int i = 0; i < lineCount; i++)
                    if (layout.getLineWidth(i) > maxLineWidth)
                        maxLineWidth = layout.getLineWidth(i);
            }

            // Within precision, low is returned rather than mid.
            if ((high - low) < precision)
                return low;

            if (maxLineWidth > targetWidth)
                return findOptimalSize(text, tp, targetWidth, maxLines, low, mid, precision, displayMetrics);

            // Increase the size again if the text still fits with room to spare
            else if (maxLineWidth < targetWidth)
                return findOptimalSize(text, tp, targetWidth, maxLines, mid, high, precision, displayMetrics);
        }

        // There is no optimization, return the calculated optimal size
        return mid;
    }

    /**
     * COMPLEX_UNIT_PX returns the size unchanged, so textSize is used directly as pixels.
     */
    private int countLines(CharSequence charSequence,
                           TextPaint textPaint,
                           float textSize, float targetWidth, DisplayMetrics displayMetrics) {

        // Create the temporary static layout for measuring the line count
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, displayMetrics));

        StaticLayout layout = new StaticLayout(
                charSequence,
                textPaint,
                (int) targetWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, true);

        return layout.getLineCount();
    }

    /**
     * A single-line transformation means 1 line. Before API 16 it returns -1, which makes
     * resizeText skip resizing.
     */
    private int getMaxLinesOf(TextView view) {
        final TransformationMethod method = view.getTransformationMethod();

        if (method != null && method instanceof SingleLineTransformationMethod)
            return 1;

        else if (Build.VERSION.SDK_INT >= 16)
            return view.getMaxLines();

        return -1; // Max lines are not available before API 16
    }

    private AutofitTextHelper(TextView view) {
        final Context context = view.getContext();

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.textView = view;
        this.textPaint = new TextPaint();

        rememberOriginalTextSize(view.getTextSize());

        this.maxLines = getMaxLinesOf(view);
        // The default minimum is 8 sp converted with scaledDensity (for example, 2.0 gives 16 px).
        // The maximum starts at the view's current size, so fitting only ever shrinks.
        this.minTextSize = metrics.scaledDensity * 8;
        this.maxTextSize = this.originalTextSize;

        this.precision = 0.5f;
    }

    /**
     * The list is created on first use. Duplicates are not filtered, so a listener added twice is
     * notified twice.
     */
    public AutofitTextHelper addListener(OnTextSizeChangeListener listener) {
        if (listeners == null)
            listeners = new ArrayList<>();

        listeners.add(listener);
        return this;
    }

    /**
     * Returns the precision value used when calculating text size.
     *
     * @return Returns the precision value used when calculating text size.
     * @see #setPrecision(float)
     */
    public float getPrecision() {
        return precision;
    }

    /**
     * Refreshes only when the value changes. A smaller precision means more search steps.
     */
    public AutofitTextHelper setPrecision(float precision) {
        if (this.precision != precision) {
            this.precision = precision;
            refresh();
        }

        return this;
    }

    /**
     * Returns the minimum size (in pixels) of the text.
     *
     * @return Returns the minimum size (in pixels) of the text.
     * @see #setMinTextSize(int, float)
     */
    public float getMinTextSize() {
        return minTextSize;
    }

    /**
     * Set the minimum text size to the given value.
     *
     * @param unit The desired dimension unit.
     * @param size The desired size in the given units.
     * @return Returns this instance.
     * @see #getMinTextSize()
     */
    public AutofitTextHelper setMinTextSize(int unit, float size) {
        final Context context = this.textView.getContext();

        final Resources resources = context != null ? context.getResources() : Resources.getSystem();

        storeMinTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
        return this;
    }

    private void storeMinTextSize(float minTextSize) {
        // Check if we can set this value
        if (minTextSize != this.minTextSize) {
            this.minTextSize = minTextSize;
            refresh();
        }
    }

    /**
     * Returns the maximum size (in pixels) of the text.
     *
     * @return Returns the maximum size (in pixels) of the text.
     * @see #setMaxTextSize(float)
     */
    public float getMaxTextSize() {
        return maxTextSize;
    }

    /**
     * Set the maximum text size to the given value.
     *
     * @param size The desired max size in scaled pixels.
     * @return Returns this instance.
     * @see #getMaxTextSize()
     */
    public AutofitTextHelper setMaxTextSize(float size) {
        // The size is read as sp. Example: 20 with a scaledDensity of 2 gives 40 px.
        return setMaxTextSizeUnit(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Set the maximum text size to the given value.
     *
     * @param unit The desired dimension unit.
     * @param size The desired max size in the given units.
     * @return Returns this instance.
     * @see #getMaxTextSize()
     */
    public AutofitTextHelper setMaxTextSizeUnit(int unit, float size) {
        final Context context = this.textView.getContext();

        final Resources resources = context != null ? context.getResources() : Resources.getSystem();

        storeMaxTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
        return this;
    }

    private void storeMaxTextSize(float maxTextSize) {
        // Check if we can set this value
        if (maxTextSize != this.maxTextSize) {
            this.maxTextSize = maxTextSize;
            refresh();
        }
    }

    /**
     * Set the number of lines to display in the TextView
     *
     * @param maxLines The desired number of lines.
     * @return Returns this instance.
     */
    public AutofitTextHelper setMaxLines(int maxLines) {
        if (this.maxLines != maxLines) {
            this.maxLines = maxLines;
            refresh();
        }

        return this;
    }

    /**
     * Enabled or disables the helper of the TextView
     *
     * @param enabled If true, the helper is enabled.
     * @return Returns this instance.
     */
    public AutofitTextHelper setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (enabled) {
                this.textView.addTextChangedListener(textWatcher);
                this.textView.addOnLayoutChangeListener(layoutListener);
                refresh();

            } else {
                // Disabling stops listening and restores the recorded original size.
                this.textView.removeTextChangedListener(textWatcher);
                this.textView.removeOnLayoutChangeListener(layoutListener);
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            }
        }

        return this;
    }

    /**
     * These two setters do not refresh; the values apply on the next text or layout change. A max
     * height of 0 turns the height pass off.
     */
    public AutofitTextHelper setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public AutofitTextHelper setTypeface(final String name) {
        this.typefaceName = name;
        return this;
    }

    /**
     * Records the original text size, unless a resize is in progress.
     *
     * @param unit The desired dimension unit.
     * @param size The desired size in the given units.
     */
    public void setOriginalTextSize(int unit, float size) {
        if (updating) return;

        final Context context = textView.getContext();
        final Resources resources = context != null ? context.getResources() : Resources.getSystem();

        rememberOriginalTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
    }

    private void rememberOriginalTextSize(float textSize) {
        if (this.originalTextSize != textSize) {
            this.originalTextSize = textSize;
        }
    }

    private void refresh() {
        // Try resizing the view using the new value
        final float currentSize = textView.getTextSize();

        // Resize the text
        updating = true;
        // updating stays true for the whole resize, so setOriginalTextSize ignores any size
        // changes the resize makes.
        resizeText(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
        updating = false;

        final float textSize = textView.getTextSize();
        // Listeners hear only real changes, and receive the new size first and the old size
        // second.
        if (textSize != currentSize) {
            onTextSizeChange(textSize, currentSize);
        }
    }

    private void onTextSizeChange(final float textSize, final float oldTextSize) {
        if (listeners == null)
            return;

        for (OnTextSizeChangeListener listener : listeners) {
            listener.onTextSizeChange(textSize, oldTextSize);
        }
    }
}
