/*
 * Map button that shows either a focus-on-location image or a vehicle-location image, can pulse
 * its scale to draw attention, and is hidden according to the ride status. The stored ride status
 * feeds the setVisibility override. While that status is BOARDED, every visibility request from
 * any caller becomes GONE.
 */
package via.rider.components;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import singapore.lta.R;

import via.rider.frontend.dto.RideStatus;
import via.rider.model.MarkerType;
import via.rider.util.ViaLogger;

import static android.animation.PropertyValuesHolder.ofFloat;

public class CurrentLocationButton extends AppCompatImageView {
    private static final ViaLogger logger = ViaLogger.forClass(CurrentLocationButton.class);

    private ObjectAnimator pulseAnimator;
    private ObjectAnimator resetAnimator;
    private MarkerType buttonType = MarkerType.LOCATION;
    // the button stays hidden while the ride status is BOARDED
    private RideStatus currentRideStatus;

    public CurrentLocationButton(Context context) {
                super(context);
                init();
            }

    public CurrentLocationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurrentLocationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    public void setButtonType(@NonNull MarkerType markerType) {
        buttonType = markerType;
        // Marker types other than LOCATION and CAR store the type but leave the image unchanged.
        switch (buttonType) {
            case LOCATION:
                setImageResource(R.drawable.bg_focus_map_btn);
                break;
            case CAR:
                setImageResource(R.drawable.bg_van_location);
                break;
            default:
                break;

        }
    }

    public MarkerType getButtonType() {
        return buttonType;
    }

    public void startPulsing() {
        // A GONE button does not start pulsing. The animator is created once and reused, scaling
        // to 0.8 and back with one second each way, without end.
        if (getVisibility() == GONE) {
            return;
        }

        if (pulseAnimator == null) {
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    ofFloat("scaleX", 0.8f),
                    ofFloat("scaleY", 0.8f)
            );

            pulseAnimator.setDuration(1000);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }

        if (pulseAnimator != null && !pulseAnimator.isRunning()) {
            logger.debug("Start pulsing");
            pulseAnimator.start();
        }
    }

    public void stopPulsing() {
        boolean animationCancelled = false;

        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
            animationCancelled = true;
        }

        if (resetAnimator == null) {
            resetAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                    ofFloat("scaleY", 1.0f));

            resetAnimator.setDuration(300);
        }

        // The 300 ms animated return to full scale runs only when a running pulse was cancelled
        // and the button is visible; otherwise the scale snaps to 1 at once.
        if (animationCancelled && getVisibility() == VISIBLE
                && resetAnimator != null && !resetAnimator.isRunning()) {
            logger.debug("Stop pulsing");
            resetAnimator.start();
        } else {
            setScaleX(1.0f);
            setScaleY(1.0f);
        }
    }

    public void setCurrentRideStatus(RideStatus status) {
        // Hides the button when the new status is non-null or the previous one was BOARDED, unless
        // the new status is ACCEPTED. Examples: null after BOARDED hides it, null after any other
        // status does nothing, and ACCEPTED never hides it here. Nothing in this method makes the
        // button visible again.
        if ((status != null || (currentRideStatus != null && currentRideStatus.equals(RideStatus.BOARDED))) && status != RideStatus.ACCEPTED) {
            setVisibility(GONE);
        }
        this.currentRideStatus = status;
    }

    @Override
    public void setVisibility(int visibility) {
        int updatedVisibility = currentRideStatus != null
                && currentRideStatus.equals(RideStatus.BOARDED) ? GONE : visibility;
        super.setVisibility(updatedVisibility);
    }
}
