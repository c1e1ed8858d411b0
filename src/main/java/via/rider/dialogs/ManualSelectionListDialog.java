/*
 * Lists the candidate MapPin stops for one service area as tappable rows, for either pickup or
 * dropoff. A row tap arrives through onItemSelected with the row's index, dismisses the dialog,
 * and hands the pin at that index plus the mode to ManualSelectionListener. The close icon, a tap
 * on the container, or the back button all go through cancel(), which reports onDismissed. The
 * header text and icon come from the mode and from whether the area is an airport. The icon
 * choices are protected methods that subclasses can override.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import singapore.lta.R;

import via.rider.components.CustomTextView;
import via.rider.components.ManualSelectionItemView;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.frontend.common.listeners.StopType;
import via.rider.frontend.dto.MapPin;

public class ManualSelectionListDialog extends BaseDialog implements View.OnClickListener, ManualSelectionItemView.OnItemSelectedListener {

    @Override
    public void onItemSelected(int index) {
        dismiss();

        // The index is the one bound to the row in onCreate, so it points back into the same
        // options list.
        listener.onOptionChosen(options.get(index), mode);
    }

    public interface ManualSelectionListener {
        void onOptionChosen(MapPin option, StopType mode);
        void onDismissed();
    }

    /**
     * Takes only the label and airport flag from the service area; the ServiceArea itself is not
     * kept.
     */
    public static ManualSelectionListDialog create(Activity activity, List<MapPin> options, StopType mode, ServiceArea serviceData, ManualSelectionListener listener) {
        String locationName = serviceData.getLabel();
        boolean isAirport = serviceData.isAirport();
        return new ManualSelectionListDialog(activity, options, mode, listener, locationName, isAirport);
    }

    protected ManualSelectionListDialog(Activity activity, List<MapPin> options, StopType mode, ManualSelectionListener listener, String locationName, boolean isAirport){
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.options = options;
        this.mode = mode;
        this.listener = listener;
        this.locationName = locationName;
        this.airport = isAirport;
    }

    protected
    ImageView logoView;
    private ImageView closeIcon;
    protected CustomTextView locationTypeView;
    protected CustomTextView locationNameView;
    protected Activity activity;
    private RelativeLayout container;

    private StopType mode;
    private ManualSelectionListener listener;
    private List<MapPin> options;

    private String locationName;
    private boolean airport;

    /**
     * Chooses the dropoff header icon: the airport icon for airport areas, otherwise the generic
     * details icon.
     */
    protected int dropoffIconRes(boolean airport) {
        int result;
        if (airport) {
            result = R.drawable.ic_do_airport;
        } else { // location
            result = R.drawable.ic_do_details;
        }
        return result;
    }

    protected int pickupIconRes(boolean airport) {
        int result;
        if (airport) {
            result = R.drawable.ic_pu_airport;
        } else { // location
            result = R.drawable.ic_pu_details;
        }
        return result;
    }

    /**
     * Must run after onCreate has looked up locationTypeView and logoView. Any mode other than
     * PICKUP or DROPOFF leaves the header text and icon as the layout set them.
     */
    protected void applyMode(StopType mode) {
        switch (mode) {
            case DROPOFF:
                locationTypeView.setText(R.string.select_dropoff_location);
                logoView.setImageResource(dropoffIconRes(airport));
                break;

            case PICKUP:
                locationTypeView.setText(R.string.select_pickup_location);
                logoView.setImageResource(pickupIconRes(airport));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_selection_list_dialog);
        setCanceledOnTouchOutside(false);
        // Outside taps are ignored, but the back button still cancels, so it reaches onDismissed
        // just like the close icon.
        setCancelable(true);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed();
                }
                ManualSelectionListDialog.this.dismiss();
            }
        });


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        container = (RelativeLayout) findViewById(R.id.rlManualSelectionContainer);
        container.setOnClickListener(this);

        locationNameView = (CustomTextView) findViewById(R.id.txtLocationName);
        locationNameView.setText(locationName);
        locationTypeView = (CustomTextView) findViewById(R.id.tvLocationTypeTitle);
        logoView = (ImageView) findViewById(R.id.ivManualSelectionLogo);
        applyMode(mode);

        closeIcon = (ImageView) findViewById(R.id.ivManualSelectionClose);
        closeIcon.setOnClickListener(this);

        LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.lstScrollContainer);

        // Each row is bound to options.indexOf(option), the first position equal to that pin. If
        // two pins are equal, both rows carry the first index, and tapping either reports the
        // first pin.
        for (MapPin option : options) {
            ManualSelectionItemView item = new ManualSelectionItemView(getContext());
            item.bind(option.getLabel(), options.indexOf(option));
            // The row calls back into onItemSelected on this dialog when tapped.
            item.listener = this;

            itemsContainer.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ivManualSelectionClose:
            // A tap on the container counts the same as the close icon: both cancel, and the
            // listener receives onDismissed.
            case R.id.rlManualSelectionContainer:
                cancel();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // Builds one spoken string: the selection prompt, then each option label, then the close
        // label. A divider is added before each option as well as after the prompt, so two
        // dividers sit between the prompt and the first option. Options A and B give prompt,
        // divider, divider, A, divider, B, divider, close, divider. Returning true replaces the
        // default event text.
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
            String talkbackDivider = activity.getResources().getString(R.string.talkback_divider);
            String retString = "";
            retString += activity.getResources().getString(R.string.talkback_pu_select_exact);
            retString += talkbackDivider;
            for (MapPin option : options) {
                retString += talkbackDivider;
                retString += option.getLabel();
            }
            retString += talkbackDivider;
            retString += activity.getResources().getString(R.string.button_close);
            retString += talkbackDivider;
            event.getText().add(retString);
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
