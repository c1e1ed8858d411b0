/*
 * Shows a delay notice with caller-supplied body text and a got-it button whose background depends
 * on an optional RideSupplier. Both the close icon and the got-it button end in dismissSafely.
 * Back presses and outside taps are disabled. The two constructors differ only in whether a
 * supplier is set; without one, the button keeps its layout background.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.frontend.dto.RideSupplier;
import via.rider.util.ViaLogger;

public class EtaDelayDialog extends BaseDialog implements View.OnClickListener{

    private final static ViaLogger logger = ViaLogger.forClass(EtaDelayDialog.class);

    private Activity activity;
    private ImageView closeIcon;
    private CustomTextView bodyView;
    private CustomButton gotItButton;

    private String body;
    private RideSupplier rideSupplier;

    public EtaDelayDialog(@NonNull Activity activity, @NonNull String body) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.body = body;
    }

    /**
     * Chains to the body-only constructor, then records the supplier that onCreate reads to style
     * the button.
     */
    public EtaDelayDialog(@NonNull Activity activity, @NonNull String body, @NonNull RideSupplier supplier) {
        this(activity, body);
        this.rideSupplier = supplier;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eta_delay_dialog);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        closeIcon = (ImageView) findViewById(R.id.ivCloseIcon);
        closeIcon.setOnClickListener(this);

        gotItButton = (CustomButton) findViewById(R.id.btnGotIt);
        gotItButton.setOnClickListener(this);

        //Setup button colouring for SharedTaxi
        if(rideSupplier != null) {
            logger.verbose("Show ERA dialog for RideSupplier = " + rideSupplier);
            // SHARED_TAXI gets its own background, and every other supplier gets the viapass
            // background. The null check above avoids switching on a null enum.
            switch(rideSupplier) {
                case SHARED_TAXI:
                    gotItButton.setBackgroundResource(R.drawable.btn_got_it_shared_taxi);
                    break;
                default:
                    gotItButton.setBackgroundResource(R.drawable.btn_got_it_viapass);
                    break;
            }
        }

        bodyView = (CustomTextView) findViewById(R.id.tvBody);
        bodyView.setText(body);


        setCanceledOnTouchOutside(false);
        // With canceling disabled, the cancel listener below runs only when cancel() is called
        // from code.
        setCancelable(false);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logger.verbose("On cancel dialog");
                dismissSafely();
            }
        });
    }

    public void dismissSafely(){
        // Dismisses only while the dialog is showing and the activity is not finishing.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ivCloseIcon:
            case R.id.btnGotIt:
                logger.verbose("Close BTN was clicked");
                dismissSafely();
                break;
        }
    }
}
