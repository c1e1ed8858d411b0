/*
 * Presents a voucher announcement with a title, a message, and two buttons whose actions go to a
 * DetailsListener. onCreate fills the views from the Announcement, hiding any with empty text, and
 * routes each ActionButton by its action: OPEN_PROMO labels the promo button and OPEN_BILLING
 * labels the billing button. A button click reports its CardAction and requests dismissal, in an
 * order that differs per button. A back press or an outside touch also closes the dialog, and this
 * class sets no cancel listener of its own for those.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.frontend.dto.ActionButton;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.CardAction;
import via.rider.listeners.DetailsListener;
import via.rider.util.ViaLogger;

public class VoucherDialog extends BaseDialog implements View.OnClickListener {

    private static final ViaLogger LOG = ViaLogger.forClass(VoucherDialog.class);

    /**
     * listener notified of the action of the clicked button.
     */
    private DetailsListener listener;

    /**
     * voucher data to show in dialog
     */
    private Announcement voucher;

    // voucher fields
    private CustomTextView title, message;
    /**
     * Their labels and visibility are set from the voucher's ActionButtons in onCreate.
     */
    private CustomButton promoButton, billingButton;

    /**
     * Required constructor for any dialog type.
     */
    public VoucherDialog(@NonNull Activity activity, @Nullable Announcement voucher, @NonNull DetailsListener listener) {
        super(activity, R.style.CustomDialogTheme);
        this.listener = listener;
        this.voucher = voucher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_voucher);

        // Unlike the subscription announcement, this dialog can be closed by a back press or a
        // touch outside it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        title = (CustomTextView) findViewById(R.id.tvTitle);
        message = (CustomTextView) findViewById(R.id.tvMessage);
        promoButton = (CustomButton) findViewById(R.id.btnPromo);
        billingButton = (CustomButton) findViewById(R.id.btnBilling);
        promoButton.setOnClickListener(this);
        billingButton.setOnClickListener(this);

        // A null voucher leaves every view with its layout defaults.
        if (voucher != null) {
            setTextOrHide(title, voucher.getTitle());
            setTextOrHide(message, voucher.getBody());

            if (voucher.getButtons() != null) {
                // Only OPEN_PROMO and OPEN_BILLING are used. For a repeated action the last label
                // wins, and an empty label hides that button.
                for (ActionButton button : voucher.getButtons()) {
                    if (CardAction.OPEN_PROMO.equals(button.getAction())) {
                        setButtonTextOrHide(promoButton, button.getLabel());
                    } else if (CardAction.OPEN_BILLING.equals(button.getAction())) {
                        setButtonTextOrHide(billingButton, button.getLabel());
                    }
                }
            }
        }
    }

    /**
     * Null or empty text hides the view with GONE; otherwise the text is set and the view is
     * shown.
     */
    private void setTextOrHide(@NonNull CustomTextView textView, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule for a button: null or empty text hides it; otherwise the text is set and the
     * button is shown.
     */
    private void setButtonTextOrHide(@NonNull CustomButton voucher, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            voucher.setText(text);
            voucher.setVisibility(View.VISIBLE);
        } else {
            voucher.setVisibility(View.GONE);
        }
    }

    /**
     * closes the dialog
     */
    public void dismissIfActive() {
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Dismissal is requested first, then OPEN_PROMO is reported.
            case R.id.btnPromo:
                LOG.debug("EmailVerification: welcome dialog: DISMISS");
                dismissIfActive();
                if (listener != null) {
                    listener.onDetailsLoaded(CardAction.OPEN_PROMO);
                }
                break;

            // The listener is told OPEN_BILLING while the dialog is still showing, and dismissal
            // is requested afterwards.
            case R.id.btnBilling:
                LOG.debug("EmailVerification: welcome dialog: ACTION");
                if (listener != null) {
                    listener.onDetailsLoaded(CardAction.OPEN_BILLING);
                }
                dismissIfActive();
                break;

            default:
                // nothing
        }
    }
}
