/*
 * Card that shows an email-verification warning and switches between two states: a collapsed,
 * invisible state of fixed width, and an expanded, visible state almost as wide as the screen with
 * text and a refresh button. initView inflates the layout, builds the transitions, pins the
 * content height and hides the text and button. state stays null until the first expand or
 * collapse, so that first call always animates. expand and collapse only record the new state;
 * applyState does the work by starting a delayed transition and then changing width and
 * visibility, and a finished expand makes the attention icon wiggle.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.transition.AutoTransition;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import singapore.lta.R;

/**
 * Holds a refresh button and text that indicates user needs to verify his email
 */
public class EmailVerificationWarningView extends CardView {

	private ImageView refreshButton;
	private ImageView attentionIcon;
	private TextView verificationText;

	private ConstraintLayout contentLayout;
	private int expandedWidth;
	private int collapsedWidth;
	private TransitionSet expandTransition;
	private Fade fadeTransition;
	private ExpansionState state;

	private enum ExpansionState {
		COLLAPSED, EXPANDED
	}

	public EmailVerificationWarningView(Context context) {
		super(context);
		initView();
	}

	public EmailVerificationWarningView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public EmailVerificationWarningView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {

		LayoutInflater.from(getContext()).inflate(R.layout.email_not_verified_component, this, true);
		setElevation(getResources().getDimension(R.dimen.view_default_elevation));
		setRadius(getResources().getDimensionPixelSize(R.dimen.view_default_radius));

		setupTransitions();

		contentLayout = (ConstraintLayout) findViewById(R.id.rlContent);
		verificationText = (TextView) findViewById(R.id.tvEmailVerification);
		refreshButton = (ImageView) findViewById(R.id.ivRefresh);
		attentionIcon = (ImageView) findViewById(R.id.ivAttention);

		// Screen width minus the side margin on both sides: a 1080 px display with a 48 px margin
		// gives 1080 - 96 = 984 px.
		expandedWidth = getResources().getDisplayMetrics().widthPixels -
						getResources().getDimensionPixelOffset(R.dimen.margin_left_ab_style) * 2;
		// Measured with the screen size as upper bounds while text and button are still visible,
		// so the height includes the text; pinning the content to it keeps the card height steady
		// when they are hidden below and shown again.
		measure(
				MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, MeasureSpec.AT_MOST)
		);

		// Fix the content height to the measured height of the card
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
		layoutParams.height = getMeasuredHeight();
		contentLayout.setLayoutParams(layoutParams);

		refreshButton.setVisibility(View.GONE);
		verificationText.setVisibility(View.GONE);

		collapsedWidth = getResources().getDimensionPixelOffset(R.dimen.email_verification_warning_collapsed_width);
	}

	public void expand(TransitionListenerAdapter callback) {
		// Asking for the current state runs no animation but still calls onTransitionEnd on the
		// callback with a null transition, so callers can chain work either way and must accept
		// null.
		if (!ExpansionState.EXPANDED.equals(state)) {
			state = ExpansionState.EXPANDED;
			applyState(callback);
		} else {
			if (callback != null) {
				callback.onTransitionEnd(null);
			}
		}
	}

	public void collapse(TransitionListenerAdapter callback) {
		if (!ExpansionState.COLLAPSED.equals(state)) {
			state = ExpansionState.COLLAPSED;
			applyState(callback);
		} else {
			if (callback != null) {
				callback.onTransitionEnd(null);
			}
		}
	}

	public void expand() {
		expand(null);
	}

	public void collapse() {
		collapse(null);
	}

	private void applyState(final TransitionListenerAdapter callback) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
		// beginDelayedTransition must run before the width and visibility changes, because the
		// transition records start values at that call and animates to whatever is set afterwards.
		switch (state) {
			case EXPANDED:
				if (callback != null) {
					// expandTransition lives as long as the view, so the caller's listener is
					// added for this run only, and a helper listener removes both on end or
					// cancel; without that, every expand would stack another callback.
					expandTransition.addListener(callback);
					expandTransition.addListener(new TransitionListenerAdapter() {
						@Override
						public void onTransitionEnd(@NonNull Transition transition) {
							expandTransition.removeListener(callback);
							expandTransition.removeListener(this);
						}

						@Override
						public void onTransitionCancel(@NonNull Transition transition) {
							expandTransition.removeListener(callback);
							expandTransition.removeListener(this);
						}
					});
				}
				TransitionManager.beginDelayedTransition(this, expandTransition);
				layoutParams.width = expandedWidth;
				contentLayout.setLayoutParams(layoutParams);
				setVisibility(View.VISIBLE);
				verificationText.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.VISIBLE);
				break;
			case COLLAPSED:
				// A fresh 150 ms transition for each collapse, so the callback listener goes away
				// with it and needs no removal.
				AutoTransition autoTransition = new AutoTransition();
				autoTransition.setDuration(150);

				if (callback != null) {
					autoTransition.addListener(callback);
				}

				TransitionManager.beginDelayedTransition(this, autoTransition);
				layoutParams.width = collapsedWidth;
				contentLayout.setLayoutParams(layoutParams);
				// INVISIBLE rather than GONE keeps the card's space in the parent layout.
				setVisibility(View.INVISIBLE);
				verificationText.setVisibility(View.GONE);
				refreshButton.setVisibility(View.GONE);
				break;
		}
	}

	private void setupTransitions() {
		// Inner set: a fade delayed 100 ms and lasting 300 ms plays together with a 500 ms bounds
		// change; its own listener wiggles the attention icon when this part ends or is cancelled.
		TransitionSet transitionSet = new TransitionSet();

		Fade fade = new Fade();
		fade.setDuration(300);
		fade.setStartDelay(100);

		ChangeBounds boundsTransform = new ChangeBounds();
		boundsTransform.setDuration(500);

		transitionSet.addTransition(fade);
		transitionSet.addTransition(boundsTransform);
		transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
		transitionSet.addListener(new TransitionListenerAdapter() {
			@Override
			public void onTransitionEnd(@NonNull Transition transition) {
				super.onTransitionEnd(transition);
				playAttentionAnimation();
			}

			@Override
			public void onTransitionCancel(@NonNull Transition transition) {
				super.onTransitionCancel(transition);
				playAttentionAnimation();
			}
		});

		expandTransition = new TransitionSet();
		fadeTransition = new Fade();
		fadeTransition.setDuration(300);
		fadeTransition.removeTarget(refreshButton);

		expandTransition.addTransition(fadeTransition);
		expandTransition.addTransition(transitionSet);
		// Sequential: the 300 ms fade runs first and then the inner set, about 800 ms in all; a
		// callback added in applyState fires only after the whole sequence.
		expandTransition.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
	}

	private void playAttentionAnimation() {
		// Swings the icon between -30 and 30 degrees in 100 ms steps; five reversing repeats give
		// six swings, about 600 ms. The last swing stops at an end point, so the end listener
		// resets the rotation to 0.
		final ObjectAnimator animator = ObjectAnimator.ofFloat(attentionIcon, "rotation", -30f, 30f).setDuration(100);
		animator.setRepeatCount(5);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				attentionIcon.setRotation(0);
			}
		});

		animator.start();
	}

	public void setEmailVerificationWarningText(String text) {
		verificationText.setText(text);
	}

	public void setRefreshEmailClickListener(OnClickListener listener) {
		refreshButton.setOnClickListener(listener);
	}

	public void setRefreshEmailVerificationButtonEnabled(boolean isEnabled) {
		refreshButton.setEnabled(isEnabled);
	}
}
