/*
 * Frame layout around a Google map that screens touches before the map sees them. attachMap must
 * be called first: it stores the map and the vertical info-window offset, reads whether touch
 * exploration is on, and creates the pinch detector. dispatchTouchEvent reports taps on the shown
 * info window to a listener, turns a quick second tap into a zoom-in, and sends two-finger
 * gestures to its own scale detector instead of the map. Info-window geometry comes from the
 * marker's screen position and the measured window size, and updateContentDescription uses it to
 * place an accessibility overlay over the window.
 */
package via.rider.components;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.util.UiHelper;
import via.rider.util.ViaLogger;

public class MapWrapperLayout extends FrameLayout {

	private static final ViaLogger logger = ViaLogger.forClass(MapWrapperLayout.class);

	/**
	 * Milliseconds: the length of the double-tap zoom animation, and the longest gap between two
	 * taps that still counts as a double tap.
	 */
	private final int zoomDuration = 400;
	private final int doubleClickTimeout = 300;

	/**
	 * Milliseconds between pinch zoom updates; each update's camera animation also lasts this
	 * long.
	 */
	private static final int scaleInterval = 50;

	private GoogleMap googleMap;
	/**
	 * Pixels the info window sits above the marker's screen point.
	 */
	private int yOffset;

	private Marker marker;
	/**
	 * Touch bookkeeping updated on each dispatched event: fingers down, plus tap times and tap
	 * count for double-tap detection.
	 */
	int pointerCount = 0;
	long firstClickTime = 0;
	long secondClickTime = 0;
	int clickCount = 0;

	/**
	 * Read once in attachMap, so a later change to the accessibility setting is not seen until
	 * attachMap runs again.
	 */
	private boolean touchExplorationEnabled;

	private View infoWindow;
	private View talkBackView;
	private ScaleGestureDetector scaleDetector;
	private long lastScaleTime = 0L;
	/**
	 * -1 means no span has been recorded yet for the current pinch.
	 */
	private float previousSpan = -1;
	/**
	 * 0 means not yet measured; showInfoWindow resets both so a new window is measured on next
	 * use.
	 */
	private int infoWindowWidth = 0;
	private int infoWindowHeight = 0;
	private final int markerWidth = getResources().getDimensionPixelOffset(R.dimen.marker_width);
	private final int markerHeight = getResources().getDimensionPixelOffset(R.dimen.marker_height);
	/**
	 * Whether the overlay has been sized and described for the currently measured window.
	 */
	private boolean infoWindowPositioned = false;
	private InfoWindowTouchListener infoWindowTouchListener;
	/**
	 * When true, every touch goes straight to the normal dispatch after the info-window check,
	 * skipping double-tap and pinch handling.
	 */
	private boolean infoWindowClickable;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Must be called before we can route the touch events
	 */
	public void attachMap(GoogleMap map, int yOffset) {
		this.googleMap = map;
		this.yOffset = yOffset;
		AccessibilityManager am = (AccessibilityManager) ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
		touchExplorationEnabled = am.isTouchExplorationEnabled();
		talkBackView = findViewById(R.id.infoWindowTalkBack);
		setupScaleDetector();
	}

	private void setupScaleDetector() {
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The first callback of a pinch only records the span. Later callbacks zoom at
				// most once per scaleInterval, by the change since the last applied span, so many
				// small events merge into one camera step.
				if (previousSpan == -1) {
					previousSpan = detector.getCurrentSpan();
				} else {
					if ((detector.getEventTime() - lastScaleTime) >= scaleInterval) {
						lastScaleTime = detector.getEventTime();
						googleMap.animateCamera(CameraUpdateFactory.zoomBy(computeZoomDelta(detector.getCurrentSpan(), previousSpan)), scaleInterval, null);
						previousSpan = detector.getCurrentSpan();
					}
				}
				return false;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				previousSpan = -1;
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				previousSpan = -1;
			}
		});
	}

	private float computeZoomDelta(float currentSpan, float last) {
		// Zoom levels are the base-1.55 log of the span ratio: spreading the fingers from 200 to
		// 400 px gives ln 2 / ln 1.55 ≈ 1.58 levels in, and pinching back gives the same amount
		// out.
		return (float) (Math.log(currentSpan / last) / Math.log(1.55));
	}

	/**
	 * We need the access to the marker
	 */
	public void showInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
		// Zeroing the cached size makes the next getInfoWindowRect measure the new window.
		infoWindowWidth = 0;
		infoWindowHeight = 0;
		updateContentDescription();
	}

	/**
	 * This is where we intercept the touch so it doesn't get propagated to the
	 * map
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean infoWindowShown = false;

		// Only a press landing inside the shown info window is marked handled; the listener learns
		// whether the press fell left of the window's center.
		if (marker != null && marker.isInfoWindowShown() && googleMap != null && infoWindow != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) ev.getX();
				int y = (int) ev.getY();

				Rect infoWindowRect = getInfoWindowRect();
				// Check if we are clicking in the marker popup
				if (infoWindowRect.contains(x, y)) {

					infoWindowShown = true;
					if (infoWindowTouchListener != null) {
						int midX = infoWindowRect.left + (infoWindowRect.right - infoWindowRect.left) / 2;
						boolean leftHalfTapped = x < midX;
						infoWindowTouchListener.onTouch(leftHalfTapped);
					}
				}
			}
		}

		if (infoWindowClickable) {
			return super.dispatchTouchEvent(ev);
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				// Trace: presses at 1000 ms and 1200 ms give clickCount 2 with a 200 ms gap, so
				// the map zooms in. A press at 1350 ms is over 300 ms after the first, so the
				// count restarts at 1. A third press inside the window only raises the count.
				if (firstClickTime != 0 && System.currentTimeMillis() - firstClickTime > doubleClickTimeout) {
					logger.debug(" clickCount=0 ");
					clickCount = 0;
				}

				clickCount++;
				if (clickCount == 1) {
					logger.debug(" clickCount=1 ");
					firstClickTime = System.currentTimeMillis();
				} else if (clickCount == 2) {
					logger.debug(" clickCount=2 ");
					secondClickTime = System.currentTimeMillis();
					if (secondClickTime - firstClickTime < doubleClickTimeout) {
						if (googleMap != null) {
							CameraUpdate cu = CameraUpdateFactory.zoomIn();
							googleMap.animateCamera(cu, zoomDuration, null);
							logger.debug("on double click event ");
						}
					}
				}

				// one finger
				pointerCount = 1;
				break;

			case MotionEvent.ACTION_UP:
				pointerCount = 0;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// two fingers
				pointerCount++;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				pointerCount--;
				// When one finger of a multi-finger gesture lifts, scrolling is turned off so the
				// remaining finger does not pan the map; 200 ms later all gestures are disabled
				// and only scrolling is turned back on.
				if (pointerCount > 0 && googleMap != null) {
					googleMap.getUiSettings().setScrollGesturesEnabled(false);
					UiHelper.runOnMainThreadDelayed(() -> {
						if (googleMap != null) {
							googleMap.getUiSettings().setAllGesturesEnabled(false);
							googleMap.getUiSettings().setScrollGesturesEnabled(true);
						}
					}, 200);
				}
				break;
		}

		// With two or more fingers the event goes only to the scale detector and its result is
		// returned, so the map never sees pinch events; the detector is built here if attachMap
		// has not run.
		if (pointerCount > 1) {
			logger.debug("2fingersaction ");

			if (scaleDetector == null) {
				setupScaleDetector();
			}
			return scaleDetector.onTouchEvent(ev);
		} else if (pointerCount < 1) {
			logger.debug("onefinger ");
		}

		// A press inside the info window is consumed here and, through the short-circuit, never
		// reaches the map; all other events go to the normal dispatch.
		return infoWindowShown || super.dispatchTouchEvent(ev);
	}

	public void updateContentDescription() {
		// Runs only with touch exploration on. Size and text are set once per measured window,
		// because getInfoWindowRect clears infoWindowPositioned whenever it measures; the position
		// is refreshed on every call so the overlay follows the marker.
		if (touchExplorationEnabled && marker != null && marker.isInfoWindowShown() && googleMap != null
				&& infoWindow != null) {
			Rect infoWindowRect = getInfoWindowRect();

			TextView tvText = (TextView) infoWindow.findViewById(R.id.tvText);
			if (talkBackView != null && tvText != null && !TextUtils.isEmpty(tvText.getText())) {
				if (!infoWindowPositioned) {
					infoWindowPositioned = true;
					talkBackView.setVisibility(View.VISIBLE);
					talkBackView.setFocusableInTouchMode(true);
					talkBackView.getLayoutParams().width = infoWindowRect.width();
					talkBackView.getLayoutParams().height = infoWindowRect.height();
					talkBackView.setContentDescription(tvText.getText().toString());
					talkBackView.requestLayout();
				}
				talkBackView.setX(infoWindowRect.left);
				talkBackView.setY(infoWindowRect.top);
			}
		}
	}

	public void hideTalkBack() {
		if (talkBackView != null) {
			talkBackView.setVisibility(View.GONE);
		}
	}

	@Nullable
	public Rect getInfoWindowRect() {
		// Null without a marker, an empty rectangle without a map. The window size is measured
		// once per shown window and cached; measuring clears infoWindowPositioned so the overlay gets resized.
		if (marker == null) {
			return null;
		}
		Rect infoWindowRect = new Rect();
		if (googleMap != null) {
			Point markerPos = googleMap.getProjection().toScreenLocation(marker.getPosition());
			if (infoWindowWidth == 0 || infoWindowHeight == 0) {
				infoWindowPositioned = false;
				infoWindow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				infoWindowWidth = infoWindow.getMeasuredWidth();
				infoWindowHeight = infoWindow.getMeasuredHeight();
			}
			// Centered above the marker: for a marker at (500, 800), a 300 x 120 window and
			// yOffset 40, the rect is left 350, top 640, right 650, bottom 760.
			infoWindowRect.set(markerPos.x - infoWindowWidth / 2,
					markerPos.y - infoWindowHeight - yOffset,
					markerPos.x + infoWindowWidth / 2,
					markerPos.y - yOffset);
		}
		return infoWindowRect;
	}

	public void setInfoWindowClickable(boolean clickable) {
		infoWindowClickable = clickable;
	}

	public void setInfoWindowTouchistener(InfoWindowTouchListener listener) {
		infoWindowTouchListener = listener;
	}

	@Nullable
	public Rect getMarkerRect(Marker marker) {
		if (marker == null) {
			return null;
		}
		Rect markerRect = new Rect();
		if (googleMap != null) {
			Point markerPos = googleMap.getProjection().toScreenLocation(marker.getPosition());
			markerRect.set(markerPos.x - markerWidth / 2,
					markerPos.y - markerHeight / 2,
					markerPos.x + markerWidth / 2,
					markerPos.y + markerHeight / 2);
		}
		return markerRect;
	}

	public interface InfoWindowTouchListener {

		void onTouch(boolean leftHalfTouched);
	}
}
