/*
 * Shows a floating dialog built through chained with* calls, which store the title, message,
 * button texts, listeners and cancelability in fields. onCreate, which the platform runs once
 * before the first show, applies the cancel flags and fills the views through refreshViews, so
 * with* calls must come before showIfActive to take effect. Either button dismisses the dialog and
 * then reports to its listener. For screen readers, a window-state event is answered with all
 * non-empty texts joined in reading order.
 */
package via.rider.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import singapore.lta.R;

import via.rider.dialogs.BaseDialog;
import via.rider.util.ViaLogger;

/**
 * A dialog with a title, a message and positive/negative buttons.
 * - Dismisses and shows only while its activity is not finishing.
 * - Supplies its texts to talkback when the window state changes.
 */
public class MessageDialog extends BaseDialog implements View.OnClickListener {

    private static final ViaLogger logger = ViaLogger.forClass(MessageDialog.class);

    /**
     * Either listener may stay null; a click then only dismisses the dialog.
     */
    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnClickListener negativeListener = null;

    private CustomButton positiveButton;
    private CustomButton negativeButton;
    private CustomTextView titleView;
    private CustomTextView messageView;

    private View buttonsDivider;

    private String positiveText = null;
    private String negativeText = null;
    private String titleText = null;
    private String messageText = null;
    /**
     * Applied in onCreate. It is false by default, so back does not close the dialog unless
     * withCancelable(true) was called.
     */
    private boolean cancelable = false;

    /**
     * Kept so that dismiss and show can be skipped while this activity is finishing.
     */
    private Activity activity;

    public MessageDialog(@NonNull final Activity activity) {
        super(activity, R.style.CustomDialogThemeFloating);
        this.activity = activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Outside touches never cancel the dialog, even when cancelable is true.
        setCanceledOnTouchOutside(false);
        setCancelable(cancelable);

        setContentView(R.layout.custom_dialog);

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }

        titleView = findViewById(R.id.tvDialogTitle);
        messageView = findViewById(R.id.tvDialogMessage);
        positiveButton = findViewById(R.id.btnPositive);
        negativeButton = findViewById(R.id.btnNegative);
        buttonsDivider = findViewById(R.id.dialogButtonsDelimiter);

        refreshViews();
    }

    private void refreshViews() {
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(messageText)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(messageText);
            messageView.setVisibility(View.VISIBLE);
        }

        // The negative button and its divider are shown or hidden together; an empty or null text
        // hides both.
        negativeButton.setOnClickListener(this);
        if (TextUtils.isEmpty(negativeText)) {
            negativeButton.setVisibility(View.GONE);
            buttonsDivider.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
            buttonsDivider.setVisibility(View.VISIBLE);
        }

        positiveButton.setOnClickListener(this);
        // The positive button is never hidden; with no text set, it keeps whatever text the layout
        // gives it.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
    }

    @NonNull
    public MessageDialog withCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    @NonNull
    public MessageDialog withPositiveButton(
            @NonNull final String positiveText,
            @Nullable final DialogInterface.OnClickListener listener) {
        this.positiveText = positiveText;
        this.positiveListener = listener;
        return this;
    }

    @NonNull
    public MessageDialog withNegativeButton(
            @NonNull final String negativeText,
            @Nullable final DialogInterface.OnClickListener listener) {
        this.negativeText = negativeText;
        this.negativeListener = listener;
        return this;
    }

    @NonNull
    public MessageDialog withTitle(@Nullable final String title) {
        this.titleText = title;
        return this;
    }

    @NonNull
    public MessageDialog withMessage(@NonNull final String message) {
        messageText = message;
        return this;
    }

    @Override
    public void onClick(final View view) {
        // Both buttons dismiss the dialog before calling their listener, so a listener that shows
        // another dialog does so after this one is gone.
        switch (view.getId()) {

            case R.id.btnNegative:
                dismissIfShowing();
                if (negativeListener != null) {
                    negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                break;

            case R.id.btnPositive:
                dismissIfShowing();
                if (positiveListener != null) {
                    positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
        }
    }

    public void dismissIfShowing() {
        // The isShowing check keeps a second call, such as one from a listener after a button
        // click, from dismissing again.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    public MessageDialog showIfActive() {
        // Returns this either way, so the caller can keep chaining without knowing whether the
        // dialog appeared.
        if (!activity.isFinishing()) {
            show();
        }
        return this;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // The text is built in the order title, message, negative, positive, each followed by
            // the divider string. For example, title T, no message, negative N and positive P give
            // TDNDPD, where D is the divider.
            String textToSpeak = "";
            String talkbackDivider = activity.getResources().getString(R.string.talkback_divider);
            if (!TextUtils.isEmpty(titleText)) {
                textToSpeak += titleText;
                textToSpeak += talkbackDivider;
            }
            if (!TextUtils.isEmpty(messageText)) {
                textToSpeak += messageText;
                textToSpeak += talkbackDivider;
            }
            if (!TextUtils.isEmpty(negativeText)) {
                textToSpeak += negativeText;
                textToSpeak += talkbackDivider;
            }
            if (!TextUtils.isEmpty(positiveText)) {
                textToSpeak += positiveText;
                textToSpeak += talkbackDivider;
            }

            event.getText().add(textToSpeak);
            // Returning true after adding the text skips the default population, so only this
            // string is supplied for the event.
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }
}
