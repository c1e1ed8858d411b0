package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.util.ViaLogger;

/**
 * {@link ConfirmationDialog} is a custom dialog with a title, a message, a close icon
 * and two buttons (a negative and a positive one).
 */

public class ConfirmationDialog extends BaseDialog implements View.OnClickListener {

    protected static final ViaLogger LOG = ViaLogger.forClass(ConfirmationDialog.class);

    /**
     * the two action buttons on this dialog type
     */
    private CustomButton negativeButton, positiveButton;

    /**
     * the canceling icon whose purpose is to cancel the dialog
     */
    private ImageView closeIcon;

    /**
     * the title view
     */
    private CustomTextView titleView;

    /**
     * the message view
     */
    private CustomTextView messageView;

    /**
     * title of the confirmation dialog
     */
    private String title;

    /**
     * message inside the dialog
     */
    private String message;

    /**
     * the positive button text
     */
    private String positiveText;

    /**
     * the negative button text
     */
    private String negativeText;

    /**
     * The parent activity of this dialog.
     */
    protected Activity activity;

    /**
     * clicks listener
     */
    private ConfirmationListener listener;

    /**
     * Creates the dialog with its texts and the listener for the component buttons.
     */
    public ConfirmationDialog(Activity activity, String title, String message, String negativeText, String positiveText,
        ConfirmationListener listener) {
        // Texts are only stored here. They are applied in onCreate, so changing these fields after
        // the dialog is first shown does not update the views.
        super(activity, R.style.CustomDialogTheme);
        this.activity = activity;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.negativeText = negativeText;
        this.positiveText = positiveText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.add_profile_dialog);

        // setStatusBarColor exists only from API 21. Older devices keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        // Canceling, for example with the back key, reports a negative result. The close icon does
        // the same, so the listener hears onNegativeClick for all three ways out.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyResult(false);
            }
        });

        // get all the custom views
        titleView = (CustomTextView) findViewById(R.id.tvTitle);
        messageView = (CustomTextView)findViewById(R.id.tvMessage);
        closeIcon = (ImageView) findViewById(R.id.ivDeleteProfileClose);
        negativeButton = (CustomButton) findViewById(R.id.btnNegative);
        positiveButton = (CustomButton) findViewById(R.id.btnPositive);
        // set the callbacks for all click actions
        closeIcon.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);

        // A null or empty value leaves the text defined in the layout.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
    }

    /**
     * Closes the dialog.
     */
    public void dismissIfActive() {
        // Does nothing once the activity is finishing or the dialog is not showing, so repeated
        // calls are harmless.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is notified before dismissal, so it runs while the dialog is still showing.
        switch (v.getId()) {
        case R.id.btnNegative:
            notifyResult(false);
            dismissIfActive();
            break;

        case R.id.btnPositive:
            notifyResult(true);
            dismissIfActive();
            break;

        case R.id.ivDeleteProfileClose:
            notifyResult(false);
            dismissIfActive();
            break;
        }
    }

    /**
     * Method that notifies the listener about the result of clicking
     * either the negative or the positive button.
     * @param isConfirmed true if the positive button has been clicked, false otherwise.
     */
    private void notifyResult(boolean isConfirmed) {
        // With no listener, clicks still dismiss the dialog and nothing else happens.
        if (listener != null) {
            if (isConfirmed) {
                listener.onPositiveClick();
            } else {
                listener.onNegativeClick();
            }
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // The window announcement reads title and message with no divider between them, then a
        // divider after each part. For example, "Delete", "Sure?", "No", "Yes" with divider ", "
        // gives "DeleteSure?, No, Yes, ". An empty part still gets its divider.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                String statement = "";
                String divider = activity.getResources().getString(R.string.talkback_divider);
                if (!TextUtils.isEmpty(title)) {
                    statement += title;
                }
                if (!TextUtils.isEmpty(message)) {
                    statement += message;
                }
                statement += divider;
                if (!TextUtils.isEmpty(negativeText)) {
                    statement += negativeText;
                }
                statement += divider;
                if (!TextUtils.isEmpty(positiveText)) {
                    statement += positiveText;
                }
                statement += divider;
                // populate list item text
                event.getText().add(statement);
                // Returning true keeps the default text population from adding to this statement.
                return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * this is the listener which redirect the click actions of the buttons
     */
    public interface ConfirmationListener {
        /**
         * onNegativeClick also covers the close icon and cancel.
         */
        public void onPositiveClick();
        public void onNegativeClick();
    }
}
