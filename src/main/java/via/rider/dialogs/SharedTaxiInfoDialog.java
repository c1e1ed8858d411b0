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
import via.rider.frontend.dto.ActionButton;
import via.rider.frontend.dto.Announcement;

/**
 * Shows an Announcement. The button and close icon only notify the listener. Neither dismisses the
 * dialog, so it stays up until dismissIfActive or dismiss is called.
 */
public class SharedTaxiInfoDialog extends BaseDialog implements View.OnClickListener {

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
     * title of the announcement
     */
    private CustomTextView title;

    /**
     * subtitle of the announcement
     */
    private CustomTextView subtitle;

    /**
     * body of the announcement
     */
    private CustomTextView body;

    /**
     * the progress bar, hidden when the listener is notified
     */
    private ProgressBar progress;

    /**
     * the current info here
     */
    private Announcement info;

    /**
     * the listener notified when the dialog is closed
     */
    private DismissListener dismissListener;

    /**
     * the default constructor used to initialize the shared taxi info view
     */
    public SharedTaxiInfoDialog(Activity activity, Announcement info, DismissListener dismissListener) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
        this.dismissListener = dismissListener;
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shared_taxi_info_dialog_layout);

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
        progress = (ProgressBar) findViewById(R.id.progress_in_dialog);
        title = (CustomTextView) findViewById(R.id.tvTitle);
        subtitle = (CustomTextView) findViewById(R.id.tvSubtitle);
        body = (CustomTextView) findViewById(R.id.tvBody);
        closeIcon = (ImageView) findViewById(R.id.ivCloseIcon);

        // set the callbacks for all click actions
        closeIcon.setOnClickListener(this);

        gotItButton = (CustomButton) findViewById(R.id.btnGotIt);
        gotItButton.setOnClickListener(this);
        // With null info, every view keeps its layout text and stays visible.
        if (info != null) {

            // Empty fields are hidden rather than left blank, so no empty row takes space.
            if (!TextUtils.isEmpty(info.getTitle())) {
                title.setText(info.getTitle());
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(info.getSubtitle())) {
                subtitle.setText(info.getSubtitle());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(info.getBody())) {
                body.setText(info.getBody());
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }

            // Only the first button with a non-empty label is used, and only for its text. Its
            // action is not read. For example, labels "", "OK", "Later" give "OK".
            if (info.getButtons() != null && !info.getButtons().isEmpty()) {
                for (ActionButton btn : info.getButtons()) {
                    if (!TextUtils.isEmpty(btn.getLabel())) {
                        String goBtnLabel = btn.getLabel();
                        gotItButton.setText(goBtnLabel);
                        break;
                    }
                }
            }

        }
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
