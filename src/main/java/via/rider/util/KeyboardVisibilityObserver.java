package via.rider.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Observes soft keyboard visibility changes of an {@link android.app.Activity}.
 */
public class KeyboardVisibilityObserver {

    /**
     * A callback interface that informs whether the keyboard is visible and the visible height.
     */
    public interface KeyboardListener {

        /**
         * This method will be called after the keyboard has been shown or hidden.
         *
         * @param isVisible     {@code true} if the keyboard is visible, {@code false} otherwise.
         * @param visibleHeight The height of the window's visible display frame.
         */
        void onKeyboardVisibilityChanged(boolean isVisible, int visibleHeight);
    }

    /**
     * Registers a listener that is notified whenever the keyboard of the given activity opens or closes.
     */
    public static void addKeyboardListener(Activity activity, KeyboardListener keyboardListener) {
        if (activity == null) throw new NullPointerException("Parameter:activity must not be null");
        if (keyboardListener == null) throw new NullPointerException("Parameter:listener must not be null");

        // This is the first child of android.R.id.content. Nothing here removes the listener
        // afterwards.
        final View contentView = getRootContentView(activity);

        //noinspection all
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            /** Holds the window's visible display frame. */
            private final Rect visibleDisplayFrame = new Rect();

            /**
             * Height difference, in pixels, above which the keyboard is considered open.
             */
            private final int thresholdPx = Math.round(dpToPx(activity, 100));

            // The state starts as closed, so a first layout with the keyboard hidden does not
            // notify.
            private boolean keyboardOpen = false;

            @Override
            public void onGlobalLayout() {
                // get the window visible bounds.
                contentView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
                // The keyboard counts as open when the visible frame is more than 100 dp shorter
                // than the root view. At 480 dpi that threshold is 300 px.
                final boolean isKeyboardOpen = contentView.getRootView().getHeight() - visibleDisplayFrame.height() > thresholdPx;

                // Only state changes notify the listener; repeated layouts in the same state are
                // ignored.
                if (isKeyboardOpen == keyboardOpen) {
                    return;
                }

                keyboardOpen = isKeyboardOpen;

                keyboardListener.onKeyboardVisibilityChanged(isKeyboardOpen, visibleDisplayFrame.height());
            }
        });
    }

    /**
     * Returns the specified activity's content view root.
     */
    private static View getRootContentView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Converts dp to pixel.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline, so at 320 dpi 1 dp is 2 px.
        return valueInDp * (displayMetrics.densityDpi / 160f);
    }
}
