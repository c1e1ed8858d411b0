package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

/**
 * Swipe layout that tracks whether it is opened and, while opened,
 * calls open(false) on every global layout pass.
 */
public class FixedSwipeLayout extends com.daimajia.swipe.SwipeLayout {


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
	 * While isOpened is set, every global layout pass calls open(false) again, so it repeats after
	 * any relayout.
	 */
	private void registerLayoutListener() {

		ViewTreeObserver.OnGlobalLayoutListener listener = () -> {
			if (isOpened) {
				open(false);
			}
		};

		getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}


	/**
	 * isOpened is the only state the layout listener reads. It is set after the superclass call
	 * returns and cleared by close.
	 */
	@Override
	public void open(boolean animate, boolean fromUser) {
		super.open(animate, fromUser);
		isOpened = true;
	}

	@Override
	public void close(boolean animate, boolean fromUser) {
		super.close(animate, fromUser);
		isOpened = false;
	}
}
