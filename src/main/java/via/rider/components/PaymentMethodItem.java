/*
 * Billing list row with a title, a text line and an optional left icon. Values come from XML
 * attributes at construction and from the setters later. Every setter stores its value and reruns
 * updateViews, which pushes all three values to the child views.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import singapore.lta.R;

import via.rider.resources.ComponentStyleables;

public class PaymentMethodItem extends RelativeLayout {

	private String text;
	private String title;
	private int leftDrawableRes;
	private CustomTextView titleView;
	private CustomTextView textView;
	private ImageView leftIcon;

	public PaymentMethodItem(Context context) {
		super(context);
		init(null);
	}

	public PaymentMethodItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public PaymentMethodItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, ComponentStyleables.PaymentMethodItem);
			// Indices follow the ComponentStyleables.PaymentMethodItem array: 0 is the left
			// drawable, 1 the text, 2 the title. Without attributes the fields keep their Java
			// defaults, so the icon starts hidden.
			text = a.getString(1);
			title = a.getString(2);
			leftDrawableRes = a.getResourceId(0, -1);
			a.recycle();
		}
		inflate(getContext(), R.layout.payment_method_item_view, this);
		setBackgroundResource(R.drawable.billing_divider_background);
		setPadding(getResources().getDimensionPixelOffset(R.dimen.billing_items_margin_left),
				getResources().getDimensionPixelOffset(R.dimen.billing_items_margin_top_bottom),
				getResources().getDimensionPixelOffset(R.dimen.billing_items_margin_right),
				getResources().getDimensionPixelOffset(R.dimen.billing_items_margin_top_bottom)
		);

		titleView = (CustomTextView) findViewById(R.id.title);
		textView = (CustomTextView) findViewById(R.id.text);
		leftIcon = (ImageView) findViewById(R.id.leftDrawable);

		updateViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Replaces any height from the parent's layout params once the view is attached, so the
		// row always gets the fixed billing item height.
		getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.billing_items_height);
	}

	private void updateViews() {
		// Null or empty values leave the previous text in place rather than clearing it.
		if (!TextUtils.isEmpty(text)) {
			textView.setText(text);
		}
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		// Any id above 0 shows the icon; 0 or the -1 default hides it.
		if (leftDrawableRes > 0) {
			leftIcon.setImageResource(leftDrawableRes);
			leftIcon.setVisibility(VISIBLE);
		} else {
			leftIcon.setVisibility(GONE);
		}
	}

	public void setText(String text) {
		this.text = text;
		updateViews();
	}

	public void setTitle(String title) {
		this.title = title;
		updateViews();
	}

	public void setTitle(@StringRes int title) {
		this.title = getResources().getString(title);
		updateViews();
	}

	public void setDrawableLeft(int drawableRes) {
		this.leftDrawableRes = drawableRes;
		updateViews();
	}
}
