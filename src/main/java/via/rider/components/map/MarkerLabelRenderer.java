/*
 * Renders a map label into a new bitmap. The label is a filled rounded rectangle holding an
 * ellipsized title and an optional subtitle, with a downward triangle whose tip lands on the
 * bitmap's bottom centre. The constructor normalises its inputs, and getBitmap resolves colours
 * from the chosen enum constant and sizes the bubble from the measured text. It then draws
 * background, pointer and text in that order, so the text lands on top. Nothing is cached: each
 * call allocates its paints and bitmap.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import singapore.lta.R;

import via.rider.util.TypefaceCache;

/**
 * Draws the label marker shown over a pickup, origin or destination point on the map: a rounded
 * bubble with a title line, an optional smaller subtitle line, and a pointer at the bottom centre
 * that touches the point. The colours come from the {@link LabelCallback} style.
 */
public class MarkerLabelRenderer {

    /**
     * The look of a label, by what the labelled point is.
     */
    public enum LabelCallback {
        /**
         * Each constant is a pair of background colour and text colour. The ORIGIN constants use a
         * white background with coloured text, the reverse of PICKUP.
         */
        PICKUP(R.color.colorPrimary, R.color.white),
        PICKUP_ST(R.color.shared_taxi_yellow, R.color.shared_taxi_dark_color),
        PICKUP_PUBLIC_TRANSPORT(R.color.colorPrimary, R.color.white),
        ORIGIN(R.color.white, R.color.colorPrimary),
        ORIGIN_ST(R.color.white, R.color.shared_taxi_dark_color),
        DESTINATION(R.color.colorAccent, R.color.white);

        @ColorRes
        private final int backgroundColorRes;
        @ColorRes
        private final int textColorRes;

        LabelCallback(@ColorRes int backgroundColorRes, @ColorRes int textColorRes) {
            this.backgroundColorRes = backgroundColorRes;
            this.textColorRes = textColorRes;
        }

        @ColorRes
        public int getBackgroundColorRes() {
            return backgroundColorRes;
        }

        @ColorRes
        public int getTextColorRes() {
            return textColorRes;
        }
    }

    /**
     * Cap on each text line's width, in dp, before ellipsizing.
     */
    private static final int MAX_TEXT_WIDTH_DP = 200;

    private final Context context;
    private final String title;
    private final String subtitle;
    private final LabelCallback style;

    public MarkerLabelRenderer(Context context, @Nullable String title, @Nullable String subtitle, LabelCallback style) {
        this.context = context;
        // A null title becomes empty, so ellipsize and measureText always get a string, and a null
        // style falls back to PICKUP. The subtitle stays nullable and is checked when drawing.
        this.title = title != null ? title : "";
        this.subtitle = subtitle;
        this.style = style != null ? style : LabelCallback.PICKUP;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The label as a bitmap, to be used as a marker icon anchored at its bottom centre.
     */
    public Bitmap getBitmap() {
        int textColor = ContextCompat.getColor(context, style.getTextColorRes());
        int backgroundColor = ContextCompat.getColor(context, style.getBackgroundColorRes());

        TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(sp(14));
        titlePaint.setColor(textColor);
        Typeface medium = TypefaceCache.getTypeface(context, "Roboto-Medium.ttf");
        // Falls back to the platform bold face when the cache returns no typeface.
        titlePaint.setTypeface(medium != null ? medium : Typeface.DEFAULT_BOLD);

        TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subtitlePaint.setTextSize(sp(12));
        subtitlePaint.setColor(textColor);
        Typeface regular = TypefaceCache.getTypeface(context, "Roboto-Regular.ttf");
        subtitlePaint.setTypeface(regular != null ? regular : Typeface.DEFAULT);

        float maxTextWidth = dp(MAX_TEXT_WIDTH_DP);
        // Longer text is cut at the end with an ellipsis to fit maxTextWidth; both lines share the
        // same cap.
        String titleLine = TextUtils.ellipsize(title, titlePaint, maxTextWidth, TextUtils.TruncateAt.END).toString();
        // A null or empty subtitle gives no second line, which also drops the line gap and the
        // subtitle height further down.
        String subtitleLine = TextUtils.isEmpty(subtitle) ? null
                : TextUtils.ellipsize(subtitle, subtitlePaint, maxTextWidth, TextUtils.TruncateAt.END).toString();

        float paddingH = dp(12);
        float paddingV = dp(6);
        float lineGap = dp(2);
        float pointerHeight = dp(8);
        float corner = dp(6);

        Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full height of one line.
        float titleHeight = titleMetrics.descent - titleMetrics.ascent;
        Paint.FontMetrics subtitleMetrics = subtitlePaint.getFontMetrics();
        float subtitleHeight = subtitleLine != null ? subtitleMetrics.descent - subtitleMetrics.ascent : 0;

        float textWidth = titlePaint.measureText(titleLine);
        if (subtitleLine != null) {
            textWidth = Math.max(textWidth, subtitlePaint.measureText(subtitleLine));
        }
        // For example, at density 2 a 150 px title gives 150 + 2 * 24 = 198 px across. With a 38
        // px title line and no subtitle, the bubble is 38 + 24 = 62 px tall and the bitmap 62 + 16
        // = 78.
        float bubbleWidth = textWidth + 2 * paddingH;
        float bubbleHeight = titleHeight + (subtitleLine != null ? lineGap + subtitleHeight : 0) + 2 * paddingV;

        int width = (int) Math.ceil(bubbleWidth);
        int height = (int) Math.ceil(bubbleHeight + pointerHeight);
        // Each side is clamped to at least one pixel, since createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawRoundRect(new RectF(0, 0, bubbleWidth, bubbleHeight), corner, corner, backgroundPaint);
        Path pointer = new Path();
        // The triangle is twice pointerHeight wide along the bubble's bottom edge. Its tip lies
        // pointerHeight lower, at the bottom centre of the bitmap, which is why the marker is
        // anchored there.
        pointer.moveTo(bubbleWidth / 2f - pointerHeight, bubbleHeight);
        pointer.lineTo(bubbleWidth / 2f + pointerHeight, bubbleHeight);
        pointer.lineTo(bubbleWidth / 2f, bubbleHeight + pointerHeight);
        pointer.close();
        canvas.drawPath(pointer, backgroundPaint);

        // This baseline puts the top of the title's ascent paddingV below the top edge. The
        // subtitle baseline then moves past the title's descent, the gap and the subtitle's
        // ascent.
        float y = paddingV - titleMetrics.ascent;
        canvas.drawText(titleLine, paddingH, y, titlePaint);
        if (subtitleLine != null) {
            y += titleMetrics.descent + lineGap - subtitleMetrics.ascent;
            canvas.drawText(subtitleLine, paddingH, y, subtitlePaint);
        }
        return bitmap;
    }
}
