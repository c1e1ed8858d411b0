package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;
import via.rider.frontend.subscription.HeaderText;

/**
 * Shows a HeaderText message. The button and close icon only notify the listener. The dialog stays
 * up until dismissIfActive or dismiss is called.
 */
public class ViaPassDialog extends BaseDialog implements View.OnClickListener {

    /**
     * the activity which will create this dialog
     */
    private Activity activity;

    /**
     * the canceling icon whose purpose is to cancel the dialog
     */
    private ImageView closeIcon;

    /**
     * the ok button for dismissing the dialog
     */
    private CustomButton gotItButton;

    /**
     * header of the viapass message
     */
    private CustomTextView header;

    /**
     * title of the viapass message
     */
    private CustomTextView title;

    /**
     * description of the viapass message
     */
    private CustomTextView subtitle;

    /**
     * the progress bar, hidden when the listener is notified
     */
    private ProgressBar progress;

    /**
     * the current info here
     */
    private HeaderText info;

    /**
     * the listener notified when the dialog is closed
     */
    private DismissListener dismissListener;

    /**
     * the default constructor used to initialize the ViaPass view
     */
    public ViaPassDialog(Activity activity, HeaderText info, DismissListener dismissListener) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.dismissListener = dismissListener;
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viapass_dialog_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        // disable clicking outside the dialog
        setCanceledOnTouchOutside(false);
        // Back key and outside touches are ignored. A cancel() call from code still notifies the
        // listener.
        setCancelable(false);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyDismissed();
            }
        });

        // initialize views
        header = (CustomTextView) findViewById(R.id.tvMessageHeader);
        title = (CustomTextView) findViewById(R.id.tvMessageTitle);
        subtitle = (CustomTextView) findViewById(R.id.tvMessageSubtitle);
        // Unlike the announcement dialogs, empty fields are not hidden. They keep their layout
        // text.
        if (info != null) {

            if (!TextUtils.isEmpty(info.getHeader())) {
                header.setText(info.getHeader());
            }

            if (!TextUtils.isEmpty(info.getTitle())) {
                title.setText(info.getTitle());
            }

            if (!TextUtils.isEmpty(info.getSubtitle())) {
                subtitle.setText(info.getSubtitle());
            }

        }
        // setLetterSpacing exists only from API 21. The value is in ems, so 0.05 adds a twentieth
        // of the text size between letters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            subtitle.setLetterSpacing(0.05F);
        }
        progress = (ProgressBar) findViewById(R.id.progress_in_dialog);
        closeIcon = (ImageView) findViewById(R.id.ivCloseIcon);

        // set the callbacks for all click actions
        closeIcon.setOnClickListener(this);

        gotItButton = (CustomButton) findViewById(R.id.btnGotIt);
        gotItButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Both controls take the same path: notify only, with no dismissal here.
            case R.id.btnGotIt:
            case R.id.ivCloseIcon:
                notifyDismissed();
                break;
        }
    }

    /**
     * closes the dialog
     */
    public void dismissIfActive() {
        // Does nothing once the activity is finishing or the dialog is not showing.
        if (activity != null && !activity.isFinishing() && this != null && isShowing()) {
            dismiss();
        }
    }

    /**
     * Hides the progress bar and notifies the dismiss listener that the dialog was closed.
     */
    private void notifyDismissed() {
        // With no listener, both controls do nothing, and the progress bar keeps its current
        // visibility.
        if (dismissListener != null) {
            progress.setVisibility(View.GONE);
            dismissListener.onDismiss();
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
