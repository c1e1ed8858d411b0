/*
 * Edit text that reports the Back key to a listener before the input method handles it, so a
 * screen can react when the user backs out while the keyboard is shown.
 */
package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class FeedbackEditText extends CustomEditText {

	private BackPressListener backListener;

	public FeedbackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FeedbackEditText(Context context) {
		super(context);
	}

	public FeedbackEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackListener(BackPressListener backListener) {
		this.backListener = backListener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only key-up counts, so one press gives one onBack call; with or without a listener the
		// event is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (backListener != null) {
				backListener.onBack();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public interface BackPressListener {
		void onBack();
	}
}
