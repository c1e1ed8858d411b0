package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.util.ViaLogger;

/**
 * A {@link Dialog} to display a welcome message.
 */
public class WelcomeDialog extends BaseDialog implements View.OnClickListener {

    private static final ViaLogger LOG = ViaLogger.forClass(WelcomeDialog.class);

    /**
     * the message view
     */
    private CustomTextView messageView;

    /**
     * the button to close the dialog
     */
    private CustomButton gotItButton;

    /**
     * the message to display
     */
    private String message;

    private DismissListener listener;

    /**
     * Required constructor for any dialog type.
     * @param message the message to display.
     */
    public WelcomeDialog(@NonNull Activity activity, @NonNull String message, @Nullable DismissListener listener) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside touches are ignored, but the back key cancels. Canceling dismisses and notifies
        // just like the button.
        setCanceledOnTouchOutside(false);

        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // closed.
                dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        // The listeners set above do not need the views, so they can come before the layout.
        setContentView(R.layout.welcome_message_dialog);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Uses the dialog's own context, since this class keeps no activity reference.
            getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }

        messageView = (CustomTextView) findViewById(R.id.tvWelcomeMessage);
        // The message is applied as given, with no empty check, unlike the other dialogs.
        messageView.setText(message);

        gotItButton = (CustomButton) findViewById(R.id.btnWelcomeGotIt);
        gotItButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWelcomeGotIt:
                // Dismisses without checking the activity state, then notifies the listener if one
                // was given.
                dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
                break;

            default:
                // nothing
        }
    }

    /**
     * the listener which is implemented by activities who want to listen for the custom actions in this dialog.
     */
    public interface DismissListener {
        /**
         * action clicked
         */
        public void onDismiss();
    }
}
