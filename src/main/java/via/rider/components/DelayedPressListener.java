package via.rider.components;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import via.rider.listeners.ValueListener;

/**
 * Triggers as a onLongClick listener with the difference that it is being triggered automatically
 */
public class DelayedPressListener implements View.OnTouchListener {

    private final Handler handler;
    private final long delayMillis;
    private ValueListener<? super View> callback;

    /**
     * The Handler is bound to the looper of the constructing thread, so build this listener on
     * that thread.
     */
    public DelayedPressListener(@NonNull final ValueListener<? super View> trigger, final long delayMillis) {
        this.handler = new Handler();
        this.callback = trigger;
        this.delayMillis = delayMillis;
    }

    @Override
    public boolean onTouch(final View touchedView, final MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The trigger fires delayMillis after the press unless the finger lifts first. The
                // down event is consumed so that the matching up event arrives here.
                handler.postDelayed(() -> {
                    if (callback != null) {
                        callback.onValue(touchedView);
                    }
                }, delayMillis);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removes every pending post on this handler, which cancels the trigger. Only
                // ACTION_UP and ACTION_CANCEL cancel it; other actions return false.
                handler.removeCallbacksAndMessages(null);
                return true;
        }
        return false;
    }

}
