package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

/**
 * Swipe layout that tracks whether it is opened and, while opened,
 * calls a(false) on every global layout pass.
 */
public class FixedSwipeLayout extends com.a.a.b_2 {


	private boolean isOpened;

	public FixedSwipeLayout(Context context) {
		super(context);
		registerLayoutListener();
	}

	public FixedSwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		registerLayoutListener();
	}

	public FixedSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		registerLayoutListener();
	}

	/**
	 * While isOpened is set, every global layout pass calls a(false) again, so it repeats after
	 * any relayout.
	 */
	private void registerLayoutListener() {

		ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
			if (isOpened) {
				a(false);
			}
		};

		getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}


	/**
	 * isOpened is the only state the layout listener reads. It is set after the superclass call
	 * returns and cleared by b.
	 */
	@Override
	public void a(boolean animate, boolean fromUser) {
		super.a(animate, fromUser);
		isOpened = true;
	}

	@Override
	public void b(boolean animate, boolean fromUser) {
		super.b(animate, fromUser);
		isOpened = false;
	}
}
