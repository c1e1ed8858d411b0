/*
 * Draws the image as a circle. The current drawable is turned into a bitmap, used as a clamped
 * shader on an anti-aliased paint, and a circle is filled with that paint in onDraw. Every image
 * setter rebuilds the bitmap and shader, and onDraw recomputes the centre-crop matrix from the
 * current size and padding on each pass. Without a usable bitmap, the view draws as a plain image
 * view.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * An image view that shows its image cropped to a circle (centre crop), with an optional ring of
 * {@link #setBorderColor(int) border colour} around it. The ring is drawn only once a border
 * colour has been set.
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Fixed at 2 dp and converted to pixels once; at density 3 it is 6 px.
     */
    private final float borderWidth;
    /**
     * Set by setBorderColor and never cleared. While it is false, no ring is drawn and the image
     * fills the whole radius.
     */
    private boolean borderVisible;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.TRANSPARENT);
        // Picks up an image that the super constructor set from attributes, at a time when
        // updateBitmap could not yet run.
        updateBitmap();
    }

    /**
     * Shows a ring of the colour around the image.
     */
    public void setBorderColor(@ColorInt int color) {
        borderPaint.setColor(color);
        borderVisible = true;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBitmap();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBitmap();
    }

    private void updateBitmap() {
        if (bitmapPaint == null) {
            // Called from the super constructor, before the fields are set up.
            return;
        }
        bitmap = toBitmap(getDrawable());
        if (bitmap != null) {
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            bitmapPaint.setShader(null);
        }
        invalidate();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // The drawable's own bitmap is used as it is.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A ColorDrawable has no intrinsic size, so it is drawn into a 2×2 bitmap that the shader
        // matrix later scales up. Other drawables without a positive intrinsic size give null and
        // fall back to plain image view drawing.
        int width = drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicWidth();
        int height = drawable instanceof ColorDrawable ? 2 : drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            super.onDraw(canvas);
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + contentWidth / 2f;
        float cy = getPaddingTop() + contentHeight / 2f;
        float outerRadius = Math.min(contentWidth, contentHeight) / 2f;
        // Example with a 100×80 view, no padding and a 6 px border: the centre is (50, 40), the
        // outer radius 40 and the image radius 34.
        float imageRadius = borderVisible ? outerRadius - borderWidth : outerRadius;
        // The view is too small to hold the image inside the border, so nothing is drawn.
        if (imageRadius <= 0) {
            return;
        }

        // Centre crop the bitmap into the circle's square.
        float side = imageRadius * 2f;
        // The larger scale is used so that the bitmap covers the whole square. A 200×100 bitmap in
        // the 68 px square scales by 0.68 to 136×68 and is shifted to (-18, 6), so its sides are
        // cropped.
        float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);

        canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
        if (borderVisible) {
            // A stroke is centred on its path, so this radius puts the ring exactly between the
            // image edge and the outer radius: at 37 with a 6 px stroke, it covers 34 to 40.
            canvas.drawCircle(cx, cy, outerRadius - borderWidth / 2f, borderPaint);
        }
    }
}
