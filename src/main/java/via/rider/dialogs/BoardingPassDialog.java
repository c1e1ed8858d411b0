/*
 * Reuses the generic dialog layout, with the title showing the boarding code and the message
 * holding the optional details, and keeps one close button. State (pass, van, expanded,
 * dismissible) can be set before or after the views exist: each setter stores its value and
 * rebinds, bind and applyDismissible skip the views until onCreate has found them, and onCreate
 * then applies everything stored so far. Showing and hiding go through guards on the activity and
 * on isShowing, so repeated calls are harmless.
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
import via.rider.frontend.dto.BoardingPass;
import via.rider.frontend.van.VanInfo;

/**
 * Shows the rider's boarding pass for the current ride: the boarding code and, while expanded,
 * the boarding instructions, the boarding time and the van to board. The texts follow every new
 * pass set while the dialog shows. While not dismissible the rider cannot close it; the app hides
 * it when the ride moves on.
 */
public class BoardingPassDialog extends BaseDialog implements View.OnClickListener {

    private CustomTextView titleView;
    private CustomTextView messageView;
    private CustomButton closeButton;

    private BoardingPass boardingPass;
    private VanInfo vanInfo;
    private boolean expanded;
    /**
     * Starts true, so a dialog that is never told otherwise keeps its close button and can be
     * cancelled.
     */
    private boolean dismissible = true;

    public BoardingPassDialog(@NonNull Activity activity) {
        super(activity, R.style.CustomDialogThemeFloating);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        titleView = (CustomTextView) findViewById(R.id.tvDialogTitle);
        messageView = (CustomTextView) findViewById(R.id.tvDialogMessage);
        closeButton = (CustomButton) findViewById(R.id.btnPositive);
        // Only one button is wanted, so the negative button and the divider next to it are
        // removed.
        findViewById(R.id.btnNegative).setVisibility(View.GONE);
        findViewById(R.id.dialogButtonsDelimiter).setVisibility(View.GONE);
        closeButton.setText(R.string.ok);
        closeButton.setOnClickListener(this);
        // Must follow the lookup of closeButton; a setDismissible call made before onCreate could
        // only set the cancel flags, and this call now hides or shows the button to match.
        applyDismissible();
        // Last, so a pass and expanded state set before the dialog was first shown appear once the
        // views exist.
        bind();
    }

    /**
     * Either value may be null. Before onCreate, bind returns at once and the values wait for
     * onCreate; a null van only drops the plate line.
     */
    public void setBoardingPass(@Nullable BoardingPass boardingPass, @Nullable VanInfo vanInfo) {
        this.boardingPass = boardingPass;
        this.vanInfo = vanInfo;
        bind();
    }

    /**
     * Expanded shows the instructions, time and van under the code; collapsed only the code.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        bind();
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // Skips showing while the activity is finishing and when already showing, so a
            // repeated true does not show the dialog twice.
            if (activity != null && !activity.isFinishing() && !isShowing()) {
                show();
            }
        } else {
            dismissIfShowing();
        }
    }

    public boolean isVisible() {
        return isShowing();
    }

    /**
     * Whether the rider can close the dialog (its button, back, or a touch outside).
     */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        applyDismissible();
    }

    /**
     * May run before onCreate, from setDismissible, while closeButton is still null; onCreate
     * calls it again so the button follows the stored flag.
     */
    private void applyDismissible() {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
        if (closeButton != null) {
            closeButton.setVisibility(dismissible ? View.VISIBLE : View.GONE);
        }
    }

    public void dismissIfShowing() {
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    private void bind() {
        // Nothing to bind before onCreate or before a pass is given. A null pass also leaves
        // whatever texts were bound before in place.
        if (titleView == null || boardingPass == null) {
            return;
        }
        titleView.setText(boardingPass.getBoardingCode());
        // Example: expanded, instructions "Board at door 2", empty time and plate "SX1" give
        // "Board at door 2\nSX1"; collapsed gives "" whatever the pass holds.
        StringBuilder details = new StringBuilder();
        if (expanded) {
            append(details, boardingPass.getBoardingPassInstructions());
            append(details, boardingPass.getTimeStr());
            if (vanInfo != null) {
                append(details, vanInfo.getPlateNumber());
            }
        }
        messageView.setText(details.toString());
        // Collapsed, or expanded with no non-empty details, the message view is hidden rather than
        // left as an empty gap.
        messageView.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static void append(StringBuilder builder, @Nullable String line) {
        // Null and empty lines are skipped, and a newline goes only between lines, so the text
        // never begins or ends with a blank line.
        if (!TextUtils.isEmpty(line)) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPositive) {
            // Goes through the same finishing and isShowing guard as the setVisible(false) path.
            dismissIfShowing();
        }
    }
}
