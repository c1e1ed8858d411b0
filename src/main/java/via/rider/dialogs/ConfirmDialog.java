/*
 * Builds a yes/no message dialog with fixed resource texts, where only the positive answer is
 * wired to the listener.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;

import singapore.lta.R;

import via.rider.components.MessageDialog;

/**
 * Asks the rider to confirm removing a profile. Only "yes" reaches the listener.
 */
public class ConfirmDialog extends MessageDialog {

    public ConfirmDialog(@NonNull Activity activity, @NonNull final ConfirmListener listener) {
        super(activity);
        withMessage(activity.getString(R.string.delete_profile_confirmation));
        withPositiveButton(activity.getString(R.string.yes), (dialog, which) -> listener.onConfirm());
        // A null handler here means a "no" reaches nobody.
        withNegativeButton(activity.getString(R.string.no), null);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
