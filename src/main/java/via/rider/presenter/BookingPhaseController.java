/*
 * Shows or hides two layouts depending on the current booking status and on scroll callbacks. The
 * status arrives either from the event bus on the main thread or through setBookingPhase, which
 * routes into the same handler. Only while the status is PU_DO can onPosition hide the layouts,
 * and onRefresh brings them back.
 */
package via.rider.presenter;

import android.support.annotation.NonNull;
import android.widget.RelativeLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import via.rider.eventbus.event.BookingStatus;
import via.rider.listeners.ScrollListener;
import via.rider.util.ViaLogger;
import via.rider.util.ViewFadeUtils;

public class BookingPhaseController extends EventBusSubscriber implements ScrollListener {

    private static final ViaLogger log = ViaLogger.forClass(BookingPhaseController.class);

    /**
     * Starts at NONE, so onPosition hides nothing until a PU_DO status has been received.
     */
    private BookingStatus bookingPhase = BookingStatus.NONE;
    private RelativeLayout firstLayout, secondLayout;

    public BookingPhaseController(@NonNull RelativeLayout firstLayout, @NonNull RelativeLayout secondLayout) {
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookingPhaseChange(BookingStatus newBookingPhase) {
        log.debug("RideViews: Booking phase: " + newBookingPhase);
        // Moving to any status other than PU_DO shows both layouts again, undoing an earlier hide;
        // moving to PU_DO leaves them as they are.
        if (!newBookingPhase.equals(BookingStatus.PU_DO)) {
            ViewFadeUtils.show(firstLayout);
            ViewFadeUtils.show(secondLayout);
        }
        bookingPhase = newBookingPhase;
    }

    public void setBookingPhase(BookingStatus bookingPhase) {
        log.debug("RideViews: Set new booking phase: " + bookingPhase);
        onBookingPhaseChange(bookingPhase);
    }

    @Override
    public void onPosition(int reason) {
        log.debug("RideViews: onCameraMoveStarted(). Reason = " + reason + " BookingPhase = " + bookingPhase);
        // Both conditions must hold: with status PU_DO and reason 2, for example, nothing is
        // hidden.
        if (bookingPhase.equals(BookingStatus.PU_DO) && reason == 1) {
            ViewFadeUtils.hide(firstLayout);
            ViewFadeUtils.hide(secondLayout);
        }
    }

    @Override
    public void onRefresh() {
        log.debug("RideViews: onCameraMoveFinished()");
        // Shows the layouts whatever the current status is.
        ViewFadeUtils.show(firstLayout);
        ViewFadeUtils.show(secondLayout);
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    public BookingStatus getBookingPhase() {
        return bookingPhase;
    }
}
