/*
 * Image view that holds a checked flag and exposes it as the state_checked drawable state, so
 * state-list drawables can switch on it; the starting value comes from attribute index 0 of
 * CheckableImageView.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

import via.rider.resources.ComponentStyleables;

public class CheckableImageView extends AppCompatImageView implements Checkable {

	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	private boolean checked;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, ComponentStyleables.CheckableImageView);

		for (int i = 0; i < typedArray.getIndexCount(); i++) {
			int index = typedArray.getIndex(i);

			switch (index) {
				case 0:
					setChecked(typedArray.getBoolean(index, false));
					break;
			}
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for state_checked, which is merged in only while checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}

		return drawableState;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// An unchanged value returns early and skips the refresh; otherwise refreshDrawableState
		// rebuilds the state through onCreateDrawableState, and drawableStateChanged redraws.
		if (this.checked == checked) {
			return;
		}

		this.checked = checked;
		refreshDrawableState();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		invalidate();
	}
}
