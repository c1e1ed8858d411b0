package via.rider.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view which can be dynamically turned off/on
 */
public class LockableScrollView extends ScrollView {

	private boolean scrollingEnabled = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setScrollingEnabled(boolean scrollingEnabled) {
		this.scrollingEnabled = scrollingEnabled;
	}

	/**
	 * Refusing ACTION_DOWN while locked means this view gets no further events of that gesture.
	 * All other actions always go to the scroll view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// if we can scroll pass the event to the super method
				if (scrollingEnabled) {
					return super.onTouchEvent(event);
				}
				// only continue to handle the touch event if scrolling enabled
				return false;
			default:
				return super.onTouchEvent(event);
		}
	}

	// Prevent touch from being intercepted for scrolling
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With interception off, drags reach the children instead of becoming scrolls.
		if (scrollingEnabled)
			return super.onInterceptTouchEvent(event);

		return false;

	}

}
