/*
 * Hosts TextView children and attaches an AutofitTextHelper to each one as it is added, configured
 * from styled attributes read once in the constructors. The helpers are kept in a WeakHashMap
 * keyed by child, so setHeightToFitValue can push a new height to all of them. An entry goes away
 * when its child is garbage collected, not on removeView.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

import via.rider.resources.ComponentStyleables;

/**
 * A FrameLayout that autofits the text of each child TextView.
 *
 * <p>Every child added to this layout must be a TextView.</p>
 */
public class AutofitLayout extends FrameLayout {

	private boolean autofitEnabled;
	private float minTextSize;
	private float maxTextSize;
	private String fallbackText;

	private int heightToFit = 0;

	private WeakHashMap<View, AutofitTextHelper> textViews = new WeakHashMap<>();

	public AutofitLayout(@NonNull Context context) {
		super(context);

		readAttributes(context, null, 0);
	}

	public AutofitLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs, 0);
	}

	public AutofitLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		readAttributes(context, attrs, defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {

		// Defaults used when no AttributeSet is given: autofit on, both sizes -1 meaning unset, no
		// height limit and no fallback text.
		boolean autofitEnabled = true;
		float minTextSize = -1;
		float maxTextSize = -1;
		int heightToFit = 0;
		String fallbackText = null;

		if (attributeSet != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attributeSet, ComponentStyleables.AutofitTextView, defStyle, 0);
			autofitEnabled = typedArray.getBoolean(4, true);
			minTextSize = typedArray.getDimensionPixelSize(2, -1);
			maxTextSize = typedArray.getFloat(3, -1);
			heightToFit = typedArray.getDimensionPixelSize(1, 0);
			fallbackText = typedArray.getString(0);
			typedArray.recycle();
		}

		this.autofitEnabled = autofitEnabled;
		this.minTextSize = minTextSize;
		this.maxTextSize = maxTextSize;
		this.heightToFit = heightToFit;
		this.fallbackText = fallbackText;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The other addView overloads route through this one, so children inflated from XML are
		// configured here too. The child is attached before the TextView cast, so a non-TextView
		// child is already added when the ClassCastException is thrown.
		super.addView(child, index, params);

		AutofitTextHelper helper = AutofitTextHelper.create((TextView) child);

		helper.setEnabled(autofitEnabled);
		helper.setMaxHeight(heightToFit);

		helper.setTypeface(fallbackText);

		// The -1 default fails these checks and leaves the helper's own values; the minimum is
		// passed in pixels because it was read as a pixel dimension.
		if (maxTextSize > 0) {
			helper.setPrecision(maxTextSize);
		}

		if (minTextSize > 0) {
			helper.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
		}

		textViews.put((TextView) child, helper);
	}

	/**
	 * Updates the field used for children added later and the helpers of existing children.
	 */
	public void setHeightToFitValue(int heightToFit) {
		this.heightToFit = heightToFit;

		for (AutofitTextHelper helper : textViews.values()) {
			helper.setMaxHeight(heightToFit);
		}

		invalidate();
	}
}
