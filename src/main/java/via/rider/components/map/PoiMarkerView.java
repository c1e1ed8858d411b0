/*
 * Renders a merged-points marker into a new bitmap on each getBitmap call, using the icon resource
 * and count set beforehand through the two setters. The bitmap is larger than the icon by the
 * badge radius to the right and on top. This lets the round badge, centred on the icon's top right
 * corner, fit entirely inside it.
 */
package via.rider.components.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import singapore.lta.R;

/**
 * Draws the map marker of points of interest merged into one: the POI icon with a round badge
 * at its top right that shows how many points it stands for.
 */
public class PoiMarkerView {

    private final Context context;
    /**
     * Zero means no icon: nothing is drawn and a 32 dp square is reserved in its place.
     */
    @DrawableRes
    private int markerIconRes;
    /**
     * Drawn as is; it starts at 0, so an unset count draws "0".
     */
    private int count;

    public PoiMarkerView(Context context) {
        this.context = context;
    }

    public void setMarkerIcon(@DrawableRes int markerIconRes) {
        this.markerIconRes = markerIconRes;
    }

    public void setTvCount(int count) {
        this.count = count;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The icon with its badge as a bitmap, to be used as a marker icon.
     */
    public Bitmap getBitmap() {
        Drawable icon = markerIconRes != 0 ? ContextCompat.getDrawable(context, markerIconRes) : null;
        // A drawable that reports no intrinsic size, such as a plain colour, also falls back to 32
        // dp.
        int iconWidth = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) dp(32);
        int iconHeight = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) dp(32);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String text = String.valueOf(count);
        // The radius is at least 9 dp and grows with the text. For example, at density 2 a 30 px
        // wide "128" gives 15 + 8 = 23 px, above the 18 px minimum.
        float badgeRadius = Math.max(dp(9), textPaint.measureText(text) / 2f + dp(4));

        int width = (int) Math.ceil(iconWidth + badgeRadius);
        int height = (int) Math.ceil(iconHeight + badgeRadius);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (icon != null) {
            // The icon is shifted down by the radius, leaving the top strip for the badge's upper
            // half.
            icon.setBounds(0, (int) badgeRadius, iconWidth, (int) badgeRadius + iconHeight);
            icon.draw(canvas);
        }

        float cx = width - badgeRadius;
        float cy = badgeRadius;
        Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        canvas.drawCircle(cx, cy, badgeRadius, badgePaint);
        // Offsetting the baseline by half of descent plus ascent centres the digits vertically on
        // cy.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        return bitmap;
    }
}
