/*
 * Edit text with a custom font, chosen the same way as in CustomButton. It speaks larger text
 * changes to users with touch exploration on, and can scroll its parent ScrollView when the soft
 * keyboard covers it. Every text change reaches announceTextChange through the watcher added in
 * the constructor, and lastText carries the previous value between calls.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.ScrollView;

import via.rider.ViaRiderApplication;
import via.rider.resources.ComponentStyleables;
import via.rider.util.TypefaceCache;
import via.rider.util.ViaLogger;

@SuppressWarnings("unused")
public class CustomEditText extends AppCompatEditText {

	private static final ViaLogger logger = ViaLogger.forClass(CustomEditText.class);

	private Handler handler = new Handler();

	private String lastText;
	private Runnable pendingAnnounce;
	private AccessibilityManager accessibilityManager;

	public CustomEditText(Context context) {
		this(context, null);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		String fontName;

		if (attrs != null) {
			TypedArray values = getContext().obtainStyledAttributes(attrs, ComponentStyleables.CustomFontView);
			fontName = (String) values.getText(0);
			values.recycle();
		} else {
			fontName = null;
		}

		if (TextUtils.isEmpty(fontName)) {
			fontName = "Roboto-Thin.ttf";
		}

		applyFont(fontName);

		// The textWatcher field initializer has already run here, because instance initializers
		// run right after the super constructor returns.
		addTextChangedListener(textWatcher);

		accessibilityManager = (AccessibilityManager) ViaRiderApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	public void scrollOnKeyboardOpen(final Window window, final ScrollView scrollView) {

		final View activityRootView = window.getDecorView().getRootView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			Rect r = new Rect();
			activityRootView.getWindowVisibleDisplayFrame(r);
			int rootViewHeight = activityRootView.getHeight();
			int visibleWindowHeight = r.bottom - r.top;
			int heightDiff = rootViewHeight - visibleWindowHeight;

			final int editTextHeight = getHeight();

			int[] location = new int[2];
			getLocationInWindow(location);

			// The keyboard counts as open when the visible frame is more than a third shorter than
			// the root view. Example: root 1920 and visible 1100 give a difference of 820 > 640,
			// so it is open. An edit text at y 1050 that is 100 tall ends at 1150, below the
			// visible 1100, so the scroll view moves by 100 after 20 ms.
			boolean keyboardOpened = heightDiff > (rootViewHeight / 3);

			if (keyboardOpened && (rootViewHeight - heightDiff) <= location[1] + editTextHeight) {

				new Handler().postDelayed(() -> scrollView.smoothScrollBy(0, editTextHeight), 20);
			}
		});
	}

	public void applyFont(String fontName) {
		if (fontName != null && !isInEditMode()) {
			TypefaceCache.setTypeface(getContext(), fontName, this);
		}
	}

	public void announceTextChange(Editable s) {
		final String text = s.toString();

		if (accessibilityManager.isTouchExplorationEnabled()) {
			boolean result = false;

			// Announces only for a length change of at least 3 characters, or for 3 or more
			// characters typed into empty text. Example: going from "ab" to "abcde" qualifies; a
			// replacement of the same length never does.
			if (TextUtils.isEmpty(lastText)) {
				if (s.length() >= 3) {
					result = true;
				}
			} else {
				if (Math.abs(lastText.length() - s.length()) >= 3) {
					result = true;
				}
			}

			if (result) {
				// Each qualifying change cancels the pending announcement, so only the latest text
				// is spoken, 2 s after the last qualifying change.
				if (pendingAnnounce != null) {
					handler.removeCallbacks(pendingAnnounce);
				}

				pendingAnnounce = new Runnable() {
					@Override
					public void run() {
						announceForAccessibility(text);
					}
				};

				handler.postDelayed(pendingAnnounce, 2000);
			}
		}

		// Updated on every change, even with touch exploration off, so the next comparison uses
		// the real previous text.
		lastText = text;
	}

	private ObservableTextWatcher textWatcher = new ObservableTextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			TextWatcherDispatch.onTextChanged(this, s, start, before, count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			TextWatcherDispatch.beforeTextChanged(this, s, start, count, after);
		}

		@Override
		public void afterTextChanged(Editable s) {
			announceTextChange(s);
		}
	};
}
