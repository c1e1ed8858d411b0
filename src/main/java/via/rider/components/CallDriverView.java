/*
 * Builds a call-driver button from the call_driver_view layout and plays two feedback animations
 * when it is pressed. The touch listener reacts only to ACTION_DOWN: it starts the circle pulse
 * and the phone shake, then fires callOnClick, so click listeners run on touch down. Each
 * animation is guarded by a flag that is set when it starts and cleared in its end listener, so
 * repeated taps don't stack animations.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import singapore.lta.R;

import static android.animation.PropertyValuesHolder.ofFloat;

public class CallDriverView extends FrameLayout {

	private View circleView;
	private ImageView phoneIcon;
	private boolean circleAnimating;
	private boolean phoneAnimating;

	public CallDriverView(@NonNull Context context) {
		super(context);

		initViews();
	}

	public CallDriverView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	public CallDriverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.call_driver_view, this);
		circleView = findViewById(R.id.call_driver_circle);
		phoneIcon = (ImageView) findViewById(R.id.call_driver_phone_icon);
		// Binds the private two-argument onTouchEvent as the listener; it is an overload, not the
		// View.onTouchEvent override.
		setOnTouchListener(this::onTouchEvent);
	}

	private boolean onTouchEvent(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			animateCircle();
			shakePhone();
			callOnClick();
			return true;
		}

		return false;
	}

	private void animateCircle() {
		if (!circleAnimating) {
			final ObjectAnimator circleObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(circleView,
					ofFloat("scaleX", 1.1f),
					ofFloat("scaleY", 1.1f));
			// The circle scales out to 1.1 over 400 ms and, with one reversed repeat, returns over
			// another 400 ms, 800 ms in all.
			circleObjectAnimator.setDuration(400);
			circleObjectAnimator.setRepeatMode(ValueAnimator.REVERSE);
			circleObjectAnimator.setRepeatCount(1);
			circleObjectAnimator.start();
			circleObjectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					circleAnimating = false;
				}
			});
			circleAnimating = true;
		}
	}

	private void shakePhone() {
		if (!phoneAnimating) {
			final ObjectAnimator centerPhoneAnimator = ObjectAnimator.ofPropertyValuesHolder(
					phoneIcon,
					ofFloat("translationX", (float) 4));
			centerPhoneAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					final ObjectAnimator phoneObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(
							phoneIcon,
							ofFloat("translationX", -4));
					phoneObjectAnimator.setDuration(100);
					phoneObjectAnimator.setRepeatCount(8);
					phoneObjectAnimator.setRepeatMode(ValueAnimator.REVERSE);
					phoneObjectAnimator.start();

					phoneObjectAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							phoneAnimating = false;
						}
					});
				}
			});
			// The 1 ms first step snaps the icon to +4 px, and its end starts the shake from
			// there. Each pass swings between +4 and -4 in 100 ms; eight reversed repeats make
			// nine passes, about 900 ms, ending at -4 px.
			centerPhoneAnimator.setDuration(1);
			centerPhoneAnimator.start();
			phoneAnimating = true;
		}
	}
}
