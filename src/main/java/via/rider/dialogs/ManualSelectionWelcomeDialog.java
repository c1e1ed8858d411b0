/*
 * Shows an introduction to manual stop selection for one service area. It displays the area's
 * label and an icon chosen by whether the area is an airport. The got-it button and the close icon
 * both just dismiss, and a tap outside the dialog cancels it. Nothing is reported back to the
 * caller.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.frontend.common.listeners.ServiceArea;
import via.rider.util.ViaLogger;

public class ManualSelectionWelcomeDialog extends BaseDialog implements View.OnClickListener   {

    private final static ViaLogger logger = ViaLogger.forClass(ManualSelectionWelcomeDialog.class);

    /**
     * Copies only the label and airport flag from the service area, the same inputs the manual
     * selection list dialog uses.
     */
    public static ManualSelectionWelcomeDialog create(Activity activity, ServiceArea serviceArea) {
        String locationName = serviceArea.getLabel();
        boolean isAirport = serviceArea.isAirport();
        return new ManualSelectionWelcomeDialog(activity, locationName, isAirport);
    }

    private
    Activity activity;
    private CustomButton gotItButton;
    private ImageView closeIcon;

    private String locationName;
    private boolean airport;

    protected ManualSelectionWelcomeDialog(Activity activity, String locationName, boolean isAirport) {
        super(activity, R.style.CustomDialogThemeFloating);

        logger.verbose("BOOK_FLOW, create welcome dialog for " + locationName);

        this.activity = activity;
        this.locationName = locationName;
        this.airport = isAirport;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside closes the dialog, unlike the list dialog, which keeps outside taps
        // disabled.
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.manual_selection_welcome_dialog);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        CustomTextView locationName = (CustomTextView) findViewById(R.id.txtLocationName);
        locationName.setText(this.locationName);

        gotItButton = (CustomButton) findViewById(R.id.btnWelcomeGotIt);
        closeIcon = (ImageView) findViewById(R.id.ivWelcomeClose);

        ImageView icon = (ImageView) findViewById(R.id.ivManualSelectionPlaneLogo);
        icon.setImageResource(this.planeIconRes(airport));
        gotItButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.btnWelcomeGotIt:
            case R.id.ivWelcomeClose:
                dismiss();
                break;
        }
    }
    /**
     * Chooses the header icon: the pickup airport icon for airport areas, otherwise the pickup
     * details icon.
     */
    protected int planeIconRes(boolean airport) {
        int result;
        if (airport) {
            result = R.drawable.ic_pu_airport;
        } else { // location
            result = R.drawable.ic_pu_details;
        }
        return result;
    }

}
