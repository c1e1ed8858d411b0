/*
 * Builds a two-button message dialog for calling the driver, with the wording, icons and colours
 * taken from the call type chosen for the ride supplier. The texts and buttons are set in the
 * constructor through MessageDialog's builder methods; the icons and colours are applied in
 * onCreate, because they need the dialog's views. The phone number is only passed through: this
 * class never reads or formats it.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import singapore.lta.R;

import via.rider.components.MessageDialog;
import via.rider.components.config.DriverCallConfig;
import via.rider.frontend.dto.RideSupplier;

/**
 * Asks the rider to confirm calling the driver, styled for the ride's supplier
 * ({@link DriverCallConfig.DriverCallType}). Confirming hands the driver's (masked) number to the
 * listener, which places the call.
 */
public class CallPermissionDialog extends MessageDialog {

    /**
     * Chosen once from the supplier and kept, because onCreate needs it again for the icons and
     * colours.
     */
    private final DriverCallConfig.DriverCallType callType;

    public CallPermissionDialog(@NonNull Activity activity, @Nullable final String maskedPhoneNumber,
                                @Nullable RideSupplier supplier, @NonNull final CallListener listener) {
        super(activity);
        // The supplier may be null here; the call type that results depends on fromRideType.
        callType = DriverCallConfig.DriverCallType.fromRideType(supplier);
        withMessage(activity.getString(callType.getConfirmationTextResId()));
        withPositiveButton(activity.getString(callType.getPositiveTextResId()),
                (dialog, which) -> listener.onCall(maskedPhoneNumber));
        // No handler is given for cancel, so the listener hears nothing when the rider declines.
        withNegativeButton(activity.getString(R.string.cancel), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the message view and button that are looked up below come from
        // the layout that MessageDialog sets up.
        super.onCreate(savedInstanceState);
        TextView messageView = (TextView) findViewById(R.id.tvDialogMessage);
        // The supplier's icon goes above the message text, in the top slot.
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, callType.getIconResId(), 0, 0);
        TextView positiveButton = (TextView) findViewById(R.id.btnPositive);
        // The phone icon goes to the left of the button text, and the button's background and text
        // colours also come from the call type.
        positiveButton.setCompoundDrawablesWithIntrinsicBounds(callType.getPhoneIconResId(), 0, 0, 0);
        positiveButton.setBackgroundColor(ContextCompat.getColor(getContext(), callType.getBackgroundColorResId()));
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), callType.getTextColorResId()));
    }

    /**
     * Told when the rider confirmed the call.
     */
    public interface CallListener {
        void onCall(String phoneNumber);
    }
}
