/*
 * Shows a subscription announcement with a title, a body and up to two action buttons, and reports
 * which action the user chose. onCreate fills each view from the Announcement and hides any whose
 * text is empty. It maps buttons by action: DISMISS labels the first button and
 * OPEN_SUBSCRIPTION_FORM labels the second. Back presses and outside touches do not close the
 * dialog, so the user closes it through a button. Each button requests dismissal and then passes
 * its CardAction to the DetailsListener.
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

public class SubscriptionAnnouncementDialog extends BaseDialog implements View.OnClickListener {

    private static final ViaLogger LOG = ViaLogger.forClass(SubscriptionAnnouncementDialog.class);

    /**
     * listener notified of the action of the clicked button.
     */
    private DetailsListener listener;

    /**
     * data related to the announcement
     */
    private Announcement announcement;

    // announcement fields
    private CustomTextView title, message;
    /**
     * Their labels and visibility come from the announcement's ActionButtons in onCreate.
     */
    private CustomButton firstButton, secondButton;

    /**
     * Required constructor for any dialog type.
     */
    public SubscriptionAnnouncementDialog(@NonNull Activity activity, @Nullable Announcement selected, @NonNull DetailsListener listener) {
        super(activity, R.style.CustomDialogTheme);
        this.listener = listener;
        this.announcement = selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_subscription_announcement);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        title = (CustomTextView) findViewById(R.id.tvTitle);
        message = (CustomTextView) findViewById(R.id.tvMessage);
        firstButton = (CustomButton) findViewById(R.id.btnFirstAction);
        secondButton = (CustomButton) findViewById(R.id.btnSecondAction);

        firstButton.setOnClickListener(this);
        secondButton.setOnClickListener(this);

        // With a null announcement, every view keeps its layout defaults.
        if (announcement != null) {
            setTextOrHide(title, announcement.getTitle());
            setTextOrHide(message, announcement.getBody());
            if (announcement.getButtons() != null) {
                // Actions other than these two are ignored, and if two buttons share an action the
                // later label overwrites the earlier one. Example: DISMISS with the label Later,
                // plus OPEN_SUBSCRIPTION_FORM with an empty label, gives a visible first button
                // reading Later and a hidden second button. A button whose action never appears
                // keeps its layout default.
                for (ActionButton btn : announcement.getButtons()) {
                    if (CardAction.DISMISS.equals(btn.getAction())) {
                        setButtonTextOrHide(firstButton, btn.getLabel());
                    } else if (CardAction.OPEN_SUBSCRIPTION_FORM.equals(btn.getAction())) {
                        setButtonTextOrHide(secondButton, btn.getLabel());
                    }
                }
            }
        }
    }

    /**
     * Null or empty text hides the view with GONE, so it takes no space; otherwise the text is set
     * and the view is made visible.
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
     * Same rule as setTextOrHide, applied to a button.
     */
    private void setButtonTextOrHide(@NonNull CustomButton button, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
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
            // Dismissal is requested before the listener is told DISMISS.
            case R.id.btnFirstAction:
                LOG.debug("AnnouncementButtonAction.DISMISS");
                dismissIfActive();
                if (listener != null) {
                    listener.onDetailsLoaded(CardAction.DISMISS);
                }
                break;

            // Same order as the first button, but reports OPEN_SUBSCRIPTION_FORM.
            case R.id.btnSecondAction:
                LOG.debug("AnnouncementButtonAction.OPEN_SUBSCRIPTION_FORM");
                dismissIfActive();
                if (listener != null) {
                    listener.onDetailsLoaded(CardAction.OPEN_SUBSCRIPTION_FORM);
                }
                break;

            default:
                // nothing
        }
    }
}
