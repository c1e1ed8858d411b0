/*
 * Drops clicks that arrive less than 500 ms after the last accepted one and passes the rest to
 * onSingleClick.
 */
package via.rider.components;

import android.view.View;

import via.rider.util.ViaLogger;

/**
 * This onClick listener is flooding-proof
 */
public abstract class SingleClickListener implements View.OnClickListener {

    private static final ViaLogger logger = ViaLogger.forClass(SingleClickListener.class);

    private static final long MIN_CLICK_INTERVAL = 500; //500 ms min between click
    /**
     * Static, so every instance shares it: a click on one button blocks all others for 500 ms.
     * Ignored clicks don't move it; for example, accepted at 1000, ignored at 1300, accepted again
     * at 1500.
     */
    private static long lastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View view) {
        long lastClick = lastClickTime;
        final long currentClick = System.currentTimeMillis();
        long elapsedTime = currentClick - lastClick;

        if (elapsedTime < MIN_CLICK_INTERVAL){
            logger.info("SingleClickListener: onClick Clicked too quickly, ignored");
        } else {
            lastClickTime = currentClick;
            logger.info("SingleClickListener: onSingleClick");
            onSingleClick(view);
        }
    }
}
