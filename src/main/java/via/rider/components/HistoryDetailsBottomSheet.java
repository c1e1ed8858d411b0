/*
 * Bottom sheet holding a column of option rows that can be hidden with an animation. Construction
 * inflates the layout and fills the rows through populateOptions, which also stores the list's
 * natural height. hide fades the whole sheet out while shrinking the list from that height. The
 * animating flag keeps isShowing false until the fade finishes.
 */
package via.rider.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.AppConstants;
import via.rider.activities.HistoryDetailsActivity;
import via.rider.util.ViaLogger;

public class HistoryDetailsBottomSheet extends RelativeLayout {

	private static final ViaLogger logger = ViaLogger.forClass(HistoryDetailsActivity.class);

	private static final Long SHOW_DURATION = 300L;
	private static final Long HIDE_DURATION = 200L;

	private LinearLayout optionsList;
	private int sheetHeight;
	/**
	 * True from the start of hide until the fade-out ends.
	 */
	private boolean animating;

	public HistoryDetailsBottomSheet(Context context) {
		this(context, null);
	}

	public HistoryDetailsBottomSheet(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HistoryDetailsBottomSheet(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public HistoryDetailsBottomSheet(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context, attrs);
	}

	private void initViews(Context context, @Nullable AttributeSet attrs) {

		inflate(context, R.layout.history_details_bottom_sheet, this);
		optionsList = (LinearLayout) findViewById(R.id.llHistoryDetailsBottomSheetOptionsList);
		populateOptions();
	}

	public void clearOptions() {
		optionsList.removeAllViews();
	}

	/**
	 * Clears first, so repeated calls replace the rows instead of appending; the three rows are
	 * titled with their index, "0" to "2", and every row but the last shows a bottom divider.
	 */
	public void populateOptions() {

		clearOptions();
		int optionsCount = 3;
		for (int i = 0; i < optionsCount; i++) {
			BottomSheetElementView bottomSheetElementView = new BottomSheetElementView(getContext());
			bottomSheetElementView.setTitle(String.valueOf(i));
			bottomSheetElementView.setOnClickListener(new SingleClickListener() {
				@Override
				public void onSingleClick(View v) {
				}
			});
			bottomSheetElementView.setBottomDividerVisible(i < optionsCount - 1);
			optionsList.addView(bottomSheetElementView);
		}
		// Saving the measured height for animation
		optionsList.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED specs let the list report its full height whatever the sheet's size; hide
		// uses this value as its starting height.
		sheetHeight = optionsList.getMeasuredHeight();
	}

	public void hide() {

		animating = true;

		ObjectAnimator opacityAnimator =
				ObjectAnimator
						.ofFloat(this, View.ALPHA, AppConstants.maxFraction.floatValue(), AppConstants.minFraction.floatValue())
						.setDuration(HIDE_DURATION);

		opacityAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				HistoryDetailsBottomSheet.this.setVisibility(View.GONE);
				animating = false;
			}
		});

		Animation heightAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation) {
				if (interpolatedTime == 1) {
					optionsList.setVisibility(View.GONE);
				} else {
					// Height falls linearly from sheetHeight: with 300 px at interpolated time 0.4
					// it becomes 300 - 120 = 180 px; at exactly 1 the list is set to GONE instead.
					optionsList.getLayoutParams().height = sheetHeight - (int) (sheetHeight * (interpolatedTime));
					optionsList.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Both animations use HIDE_DURATION, so the sheet turns GONE at about the moment the list
		// reaches zero height.
		heightAnimation.setDuration(HIDE_DURATION);
		opacityAnimator.start();
		optionsList.startAnimation(heightAnimation);
	}

	public boolean isShowing() {
		// A sheet that is still fading out counts as not showing, even though it is VISIBLE.
		return getVisibility() == View.VISIBLE && !animating;
	}
}
