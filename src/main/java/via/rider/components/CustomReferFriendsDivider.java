/*
 * Draws a thin horizontal line across the view with a small V-shaped notch pointing down at its
 * center. The height is derived from the measured width, and onDraw uses that height for the depth
 * of the notch, so a measure pass must happen before drawing.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import singapore.lta.R;

/**
 * Draws a triangle notch divider
 */
public class CustomReferFriendsDivider extends View {
    /**
     * Paint for the two flat segments; its stroke width comes from the divider_stroke_width_dp
     * dimension.
     */
    private Paint primaryPaint;
    private final Paint secondaryPaint;
    /**
     * Stroke width of the notch, 0.6 times the flat line's width. It also lifts the notch tip so
     * that its stroke fits inside the view height.
     */
    private final float secondaryStrokeWidth;
    private int dividerHeight;

    public CustomReferFriendsDivider(Context context, AttributeSet attrs) {
        super(context, attrs);

        int color = ContextCompat.getColor(context, R.color.refer_friends_divider_color);
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAntiAlias(true);
        primaryPaint.setColor(color);
        primaryPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.divider_stroke_width_dp));
        primaryPaint.setDither(true);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setPathEffect(new CornerPathEffect(10));

        secondaryStrokeWidth = getResources().getDimensionPixelSize(R.dimen.divider_stroke_width_dp) * .6f;
        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setColor(color);
        secondaryPaint.setStrokeWidth(secondaryStrokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();

        // Width follows the parent's spec, and the height is then the width divided by 52.37. A
        // width of 1080 pixels gives a divider height of 20 (20.62 truncated).
        int w = resolveSizeAndState(minWidth, widthMeasureSpec,1);
        dividerHeight = (int) (w / 52.37f);
        int h = resolveSizeAndState(dividerHeight, heightMeasureSpec,0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (primaryPaint == null) {
            super.onDraw(canvas);
            return;
        }

        // Pattern is as follows for our measurements in which the three x positions of the triangle
        // are in two separate lines.

        // ------     -------
        //        \  /
        //         \/
        // -0(x+2)-0-(x+2)-
        float normX = getMeasuredWidth() / 22f;

        // normX is one twenty-second of the width and sets the notch's top opening. For a width of
        // 1080 it is about 49.1, so the gap runs from about 515.5 to 564.5.
        float[] primaryPts = new float[8];
        float[] secondaryPts = new float[8];

        primaryPts[0] = 0;
        primaryPts[1] = 0;
        primaryPts[2] = (getMeasuredWidth() / 2f) - normX / 2;
        primaryPts[3] = 0;
        primaryPts[4] = (getMeasuredWidth() / 2f) + normX / 2;
        primaryPts[5] = 0;
        primaryPts[6] = getMeasuredWidth();
        primaryPts[7] = 0;

        secondaryPts[0] = (getMeasuredWidth() / 2f) - normX / 2;
        secondaryPts[1] = 0;
        secondaryPts[2] = (getMeasuredWidth() / 2f);
        // The tip sits at dividerHeight minus the notch stroke width; with a height of 20 and a
        // 3-pixel stroke it lies at y = 17.
        secondaryPts[3] = dividerHeight - secondaryStrokeWidth;
        secondaryPts[4] = (getMeasuredWidth() / 2f);
        secondaryPts[5] = dividerHeight - secondaryStrokeWidth;
        secondaryPts[6] = (getMeasuredWidth() / 2f) + normX / 2;
        secondaryPts[7] = 0;

        // drawLines reads each group of four values as one segment. The flat pass draws from the
        // left edge to the gap and from the gap to the right edge. The notch pass draws from the
        // gap's left edge down to the tip and back up to its right edge.
        canvas.drawLines(primaryPts, primaryPaint);
        canvas.drawLines(secondaryPts, secondaryPaint);
    }
}
