/*
 * Fills a text view with as many dots as fit across its current width. When the window gains
 * focus, scaleCompoundDrawables measures one dot with a fresh Paint using the Roboto-Regular
 * typeface and the small text size. It divides the view's width by that and replaces the text with
 * that many dots. It only runs once a layout exists, so focus gained before the first layout
 * leaves the text unchanged.
 */
package via.rider.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

public class DotsTextView extends CustomTextView {

    private static final ViaLogger logger = ViaLogger.forClass(DotsTextView.class);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scaleCompoundDrawables();
        }
    }

    public void scaleCompoundDrawables() {

        logger.debug("DOTS, updateDots");

        Layout l = getLayout();
        if (l == null) return;

        logger.debug("DOTS, updateDots OK");

        int requiredDots = getRequiredDotsNumber();
        String dots = "";
        for (int i = 0; i < requiredDots; i++) {
            dots+= ".";
        }

        setText(dots);
    }

    private int getRequiredDotsNumber() {

        int measuredWidth = 0;
        int widthOfOneDot = getWidthOfOneDot();
        // Integer division rounds down, so only whole dots count: a 250 px wide view with 6 px
        // dots gives 41.
        return (measuredWidth + getWidth()) / widthOfOneDot;
    }

    private int getWidthOfOneDot() {
        return measureTextWidth(".");
    }

    private int measureTextWidth(String text) {
        final Typeface font = TypefaceCache.getTypeface(ViaRiderApplication.getInstance(), "Roboto-Regular.ttf");
        Paint textPaint = new Paint();
        textPaint.setTypeface(font);
        textPaint.setTextSize(ViaRiderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.small_text_size));
        return  (int) textPaint.measureText(text, 0, text.length());
    }

    protected DotsTextView() {
        super(ViaRiderApplication.getInstance());
    }
}
