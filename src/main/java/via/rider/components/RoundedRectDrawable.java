/*
 * Paints a solid rounded rectangle in one colour over the whole canvas, with the radius read from
 * a dimension resource on each draw.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import singapore.lta.R;

public class RoundedRectDrawable extends Drawable {

    private final Context context;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedRectDrawable(Context context, int color) {
        this.context = context;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(final Canvas canvas) {

        int defaultRadius = context.getResources().getDimensionPixelSize(R.dimen.view_default_radius);

        // The canvas size is used rather than getBounds(), so the shape spans whatever canvas it
        // draws into.
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(rect, defaultRadius, defaultRadius, paint);

    }

    @Override
    public void setAlpha(final int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable final ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // setAlpha and setColorFilter above leave the paint unchanged; 0 here is the value of
        // PixelFormat.UNKNOWN.
        return 0;
    }
}
