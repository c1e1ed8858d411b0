/*
 * Button that applies a custom font by file name through TypefaceCache, taken from attribute index
 * 0 of CustomFontView, or Roboto-Thin.ttf when that is missing or empty.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import via.rider.resources.ComponentStyleables;
import via.rider.util.TypefaceCache;

@SuppressWarnings("unused")
public class CustomButton extends AppCompatButton {

	public CustomButton(Context context) {
		// Defaults to the platform button style so the shorter constructors still get button
		// styling.
		this(context, null, android.R.attr.buttonStyle);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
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
	}

	public void applyFont(String fontName) {
		// Skipped in the layout editor preview and for a null name; the constructor never passes
		// null because of the fallback.
		if (fontName != null && !isInEditMode()) {
			TypefaceCache.setTypeface(getContext(), fontName, this);
		}
	}
}
