/*
 * Image button that remembers which car location it targets. Each constructor defaults the type to
 * CURRENT_CAR_LOCATION without touching the image, so the image from layout stays until
 * setButtonType picks a drawable for the type.
 */
package via.rider.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.model.CarLocationType;
import via.rider.util.ViaLogger;

public class InRideLocationButton extends ImageView {

	private static final ViaLogger logger = ViaLogger.forClass(InRideLocationButton.class);

	private CarLocationType buttonType;

	public InRideLocationButton(Context context) {
		super(context);
		buttonType = CarLocationType.CURRENT_CAR_LOCATION;
		init();
	}

	public InRideLocationButton(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		buttonType = CarLocationType.CURRENT_CAR_LOCATION;
		init();
	}

	public InRideLocationButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		buttonType = CarLocationType.CURRENT_CAR_LOCATION;
		init();
	}

	public InRideLocationButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		buttonType = CarLocationType.CURRENT_CAR_LOCATION;
		init();
	}

	private void init() {
	}

	public void setButtonType(@NonNull CarLocationType newButtonType) {
		buttonType = newButtonType;
		// A type matching neither case is still stored and returned by getButtonType, but the
		// image is left as it was.
		switch (buttonType) {
			case CURRENT_CAR_LOCATION:
				setImageResource(R.drawable.bg_focus_map_btn);
				break;
			case CAR_DROPOFF:
				setImageResource(R.drawable.ic_focus_map_walking_path);
				break;
		}
	}

	public CarLocationType getButtonType() {
		return buttonType;
	}
}
