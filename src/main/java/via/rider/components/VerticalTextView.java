/*
 * Draws a text view's laid-out text turned a quarter turn. By the code, it reads top to bottom by
 * default and bottom to top when the gravity asked for BOTTOM. The constructor fixes the direction
 * once, onMeasure lays the text out as if the view were lying on its side, and onDraw rotates the
 * canvas and draws the layout itself.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A text view whose text runs vertically: read from bottom to top, or from top to bottom when its
 * gravity is BOTTOM. Width and height are swapped when measuring.
 */
public class VerticalTextView extends CustomTextView {

    /**
     * True draws with a clockwise turn, reading downward; false draws counter-clockwise, reading
     * upward. It is set only in the constructor.
     */
    private boolean topDown;

    public VerticalTextView(Context context) {
        this(context, null);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final int gravity = getGravity();
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            // Vertical BOTTOM is replaced by TOP and the horizontal bits are kept; the requested
            // direction survives only in topDown.
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            topDown = false;
        } else {
            topDown = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the text is laid out against the height. For example, a
        // 100x300 slot lets a line run 300 wide, and a 300x40 result is then stored as 40x300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        // super.onDraw is never called, so the text colour and drawable state are copied onto the
        // paint here.
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        if (topDown) {
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        } else {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
