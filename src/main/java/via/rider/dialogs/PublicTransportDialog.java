/*
 * Builds a message dialog for a public transport proposal, with a fixed title, a body put together
 * from the pickup description and the route's line id, and confirm/cancel buttons that forward to
 * an optional listener. The body is fixed when the dialog is built and is not updated if the route
 * changes later.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import singapore.lta.R;

import via.rider.components.MessageDialog;
import via.rider.dialogs.base.DialogActionListener;
import via.rider.frontend.dto.TransitRoute;

/**
 * Shows a public transport proposal: where to board and which line to take, with "get directions"
 * (confirm) and cancel.
 */
public class PublicTransportDialog extends MessageDialog {

    public PublicTransportDialog(@NonNull Activity activity, @Nullable TransitRoute route,
                                 @Nullable String pickupDescription, @Nullable final DialogActionListener listener) {
        super(activity);
        withTitle(activity.getString(R.string.ride_supplier_public_transport));
        withMessage(buildMessage(route, pickupDescription));
        // The listener may be null, so each button checks before forwarding; without one, both
        // buttons only close the dialog as MessageDialog does.
        withPositiveButton(activity.getString(R.string.confirm_proposal_public_transport), (dialog, which) -> {
            if (listener != null) {
                listener.onConfirm();
            }
        });
        withNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    private static String buildMessage(@Nullable TransitRoute route, @Nullable String pickupDescription) {
        StringBuilder message = new StringBuilder();
        // Example: pickup "Stop A" and line "12" give "Stop A\n12"; no pickup and line "12" give
        // "12"; a null route and no pickup give "".
        if (!TextUtils.isEmpty(pickupDescription)) {
            message.append(pickupDescription);
        }
        if (route != null && !TextUtils.isEmpty(route.getLineId())) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(route.getLineId());
        }
        return message.toString();
    }
}
