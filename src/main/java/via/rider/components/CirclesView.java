/*
 * Draws a row or column of evenly spaced filled dots, as many as fit the view's width or height,
 * centred on the other axis. Colour, spacing, radius and orientation come from CirclesView
 * attributes, defaulting to black, 5 px, 5 px and horizontal.
 */
package via.rider.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import via.rider.resources.ComponentStyleables;

public class CirclesView extends View {

	public static int ORIENTATION_HORIZONTAL = 0;
	public static int ORIENTATION_VERTICAL = 1;
	private Paint paint;
	private int orientation;
	private float spacing;
	private float radius;
	private int dotsColor;

	public CirclesView(Context context) {
		this(context, null);
	}

	public CirclesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs,
				ComponentStyleables.CirclesView,
				0, 0);

		try {
			spacing = typedArray.getDimensionPixelSize(1, 5);
			radius = typedArray.getDimensionPixelOffset(3, 5);
			dotsColor = typedArray.getColor(0, Color.BLACK);
			orientation = typedArray.getInt(2, ORIENTATION_HORIZONTAL);
		} finally {
			typedArray.recycle();
		}

		paint = new Paint();
		paint.setColor(dotsColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float diameter = radius * 2.0F;

		// orientation is horizontal
		if (orientation == ORIENTATION_HORIZONTAL) {
			// n dots take n*diameter + (n-1)*spacing, so n = (length + spacing) / (spacing +
			// diameter), rounded down. Example: width 110, radius 5 and spacing 5 give 115 / 15 =
			// 7 dots using 100 px, leaving 10 px, so the first dot starts 5 px in. A length
			// shorter than one diameter gives zero dots.
			int circleCount = (int) ((getWidth() + spacing) / (spacing + diameter));
			float freeSpace = getWidth() - circleCount * diameter - (circleCount - 1) * spacing;
			float initialOffset = freeSpace * 0.5F;

			for (int i = 0; i < circleCount; i++) {
				canvas.drawCircle(i * (spacing + diameter) + initialOffset + radius, getHeight() * 0.5F, radius, paint);
			}
		}
		// orientation is vertical
		else {
			// Same fit and centring as above, measured along the height.
			int circleCount = (int) ((getHeight() + spacing) / (spacing + diameter));
			float freeSpace = getHeight() - circleCount * diameter - (circleCount - 1) * spacing;
			float initialOffset = freeSpace * 0.5F;

			for (int i = 0; i < circleCount; i++) {
				canvas.drawCircle(getWidth() * 0.5F, i * (spacing + diameter) + initialOffset + radius, radius, paint);
			}
		}
	}

	public void setDotsColorResource(int colorRes) {
		dotsColor = ContextCompat.getColor(getContext(), colorRes);
		paint.setColor(dotsColor);
		invalidate();
	}
}
