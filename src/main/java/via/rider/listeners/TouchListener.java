/*
 * Forwards a raw Android MotionEvent to a touch handler.
 */
package via.rider.listeners;

import android.view.MotionEvent;

public interface TouchListener
{
    void onTouch(MotionEvent event);
}
