/*
 * Shows a non-cancellable dialog built from an optional Announcement: a title, a message, up to
 * two buttons and an optional remote image. In onCreate, each entry in the announcement's button
 * list is routed by its CardAction. DISMISS sets the label of the dismiss button. RESEND_EMAIL or
 * OPEN_MAIL sets the label of the action button and is remembered in selectedAction. Tapping the
 * action button passes that remembered action to the DetailsListener and then dismisses. Tapping
 * the dismiss button dismisses first and then calls the dismiss listener with a null view.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import singapore.lta.R;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.components.ResizableImageView;
import via.rider.frontend.dto.ActionButton;
import via.rider.frontend.dto.Announcement;
import via.rider.frontend.dto.CardAction;
import via.rider.listeners.DetailsListener;
import via.rider.util.ViaLogger;

public class EmailVerificationDialog extends BaseDialog implements View.OnClickListener{
    private final static ViaLogger logger = ViaLogger.forClass(EmailVerificationDialog.class);

    private Announcement content;
    private String imageUrl;
    /**
     * The action the action button reports on click. It stays null when no RESEND_EMAIL or
     * OPEN_MAIL button was supplied.
     */
    private CardAction selectedAction;

    private CustomTextView titleView;
    private CustomTextView messageView;
    private ResizableImageView imageView;
    private CustomButton dismissButton;
    private CustomButton actionButton;
    private View buttonsDelimiter;

    private DetailsListener actionListener;
    private View.OnClickListener dismissListener;

    public EmailVerificationDialog(@NonNull Activity activity, @Nullable Announcement content,
                                   String imageUrl, @NonNull View.OnClickListener dismissListener,
                                   @NonNull DetailsListener actionListener) {
        super(activity, R.style.CustomDialogTheme);

        this.actionListener = actionListener;
        this.dismissListener = dismissListener;
        this.content = content;
        this.imageUrl = imageUrl;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email_verification);
        // Back presses and outside taps are both disabled, so the dialog closes only through its
        // two buttons or a dismissSafely call.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        titleView = (CustomTextView) findViewById(R.id.tvWelcomeHeader);
        messageView = (CustomTextView) findViewById(R.id.tvWelcomeMessage);
        imageView = (ResizableImageView) findViewById(R.id.ivWelcomeImage);
        dismissButton = (CustomButton) findViewById(R.id.btnDismiss);
        actionButton = (CustomButton) findViewById(R.id.btnAction);
        buttonsDelimiter = findViewById(R.id.dialogButtonsDelimiter);

        dismissButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);


        // With a null announcement, the title, message, buttons and delimiter all keep their
        // layout state.
        if (content != null) {
            bindText(titleView, content.getTitle());
            bindText(messageView, content.getBody());

            // The delimiter is shown up front. bindButton hides it again if any routed button has
            // an empty label.
            buttonsDelimiter.setVisibility(View.VISIBLE);
            if (content.getButtons() != null) {
                // Buttons with other actions are ignored. If several entries carry an email
                // action, the last one wins for both the label and selectedAction.
                for (ActionButton actionButton : content.getButtons()) {
                    if (CardAction.DISMISS.equals(actionButton.getAction())) {
                        bindButton(dismissButton, actionButton.getLabel());
                    } else if (CardAction.RESEND_EMAIL.equals(actionButton.getAction()) ||
                                CardAction.OPEN_MAIL.equals(actionButton.getAction())) {
                        selectedAction = actionButton.getAction();
                        bindButton(this.actionButton, actionButton.getLabel());
                    }
                }
            }
        }


        // The image loads through the application-wide Glide instance. The transformed result is
        // cached on disk, cross-faded in and center-cropped. With an empty or null URL, the image
        // view keeps its layout content.
        if (!TextUtils.isEmpty(imageUrl)) {
                    Glide.with(ViaRiderApplication.getInstance()).load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .crossFade()
                    .centerCrop()
                    .into(imageView);
        }
    }

    /**
     * Bind text to a textview.
     * Hide the view if text is empty.
     */
    private void bindText(@NonNull CustomTextView toDisplayOn, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            toDisplayOn.setText(text);
            toDisplayOn.setVisibility(View.VISIBLE);
        } else {
            toDisplayOn.setVisibility(View.GONE);
        }
    }

    /**
     * An empty label hides the button and the delimiter that separates the two buttons. A hidden
     * button cannot be tapped, so its click path never runs.
     */
    private void bindButton(@NonNull CustomButton button, @Nullable String text) {
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        } else {
            buttonsDelimiter.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }
    }

    public void dismissSafely(){
        // Dismisses only while the dialog is actually showing and its activity is not finishing,
        // so repeated or late calls are no-ops.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnAction:
                logger.verbose("EmailVerification: welcome dialog: ACTION");
                if (actionListener != null) {
                    // Receives null when the announcement had no email action button.
                    actionListener.onDetailsLoaded(selectedAction);
                }
                dismissSafely();

                break;
            case R.id.btnDismiss:
                logger.verbose("EmailVerification: welcome dialog: DISMISS");
                dismissSafely();

                if (dismissListener != null) {
                    // Receives a null View, so the listener must not use its argument.
                    dismissListener.onClick(null);
                }
                break;
        }
    }
}
