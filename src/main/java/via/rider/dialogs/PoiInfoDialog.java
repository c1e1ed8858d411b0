/*
 * Fills a point-of-interest info dialog from one PoiEntity. The icon, title, description and id
 * shown come from the entity and its type. The view fields and the selection listener are
 * inherited from PoiBaseDialog. The StopPoint mode passed in styles the action button and header
 * for pickup or dropoff.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import singapore.lta.R;

import via.rider.model.StopPoint;
import via.rider.repository.entities.PoiEntity;

public class PoiInfoDialog extends PoiBaseDialog {
    private PoiEntity poi;
    private StopPoint mode;

    public PoiInfoDialog(@NonNull Activity activity, @NonNull PoiEntity poi,
                         @NonNull StopPoint mode, @Nullable PoiSelectionListener listener) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.poi = poi;
        this.mode = mode;
        // Stores into the listener field inherited from the base class. A null listener is
        // accepted here.
        this.listener = listener;
    }

    @Override
    public void bindPoi() {
        imageView.setImageResource(poi.getPoiType().getIconResId());
        titleView.setText(poi.getPoiType().getTitleText());
        descriptionView.setText(poi.getDescription());
        poiIdView.setText(poi.getPoiId());


        // PICKUP uses the primary color and the default button background. DROPOFF uses the accent
        // color and the accent button background. Any other StopPoint leaves the button text,
        // button background and header color untouched.
        switch (mode) {
            case PICKUP:
                actionButton.setText(R.string.set_pickup);
                actionButton.setBackgroundResource(R.drawable.custom_dialog_btn_bg);
                headerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                break;
            case DROPOFF:
                actionButton.setText(R.string.set_dropoff);
                actionButton.setBackgroundResource(R.drawable.custom_dialog_btn_accent_bg);
                headerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                break;
        }
    }
}
