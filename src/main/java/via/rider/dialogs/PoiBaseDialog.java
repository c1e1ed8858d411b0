/*
 * Base for the dialogs shown for a point of interest: onCreate inflates the shared layout, finds
 * the views into protected fields, wires the clicks and the cancel listener, and only then calls
 * bindPoi, so a subclass fills views that already exist. Every outcome is reported to the optional
 * listener: the action button as the primary action, and the close icon, back or a touch outside
 * as the secondary one. The listener is a plain field that the subclass or caller sets, and every
 * call on it checks for null first.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ImageView;

import singapore.lta.R;

import via.rider.components.CustomButton;
import via.rider.components.CustomTextView;

/**
 * Dialog about a point of interest on the map: a coloured header with the POI icon and title, a
 * description, the POI id and one action button. Subclasses fill the views in {@link #bindPoi()}.
 * The action button reports {@link PoiSelectionListener#onPrimaryAction()}; the close icon and
 * cancelling report {@link PoiSelectionListener#onSecondaryAction()}. Either way the dialog closes.
 */
public abstract class PoiBaseDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Protected, so subclasses fill these in bindPoi; all of them are null until onCreate runs.
     */
    protected View headerLayout;
    protected ImageView imageView;
    protected ImageView closeIcon;
    protected CustomTextView titleView;
    protected CustomTextView descriptionView;
    protected CustomTextView poiIdView;
    protected CustomButton actionButton;
    /**
     * May stay null; the dialog then closes without reporting anything.
     */
    protected PoiSelectionListener listener;

    public PoiBaseDialog(@NonNull Activity activity, @StyleRes int themeResId) {
        super(activity, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_info_dialog);

        headerLayout = findViewById(R.id.llPoiHeader);
        imageView = (ImageView) findViewById(R.id.ivPoiIcon);
        closeIcon = (ImageView) findViewById(R.id.ivPoiClose);
        titleView = (CustomTextView) findViewById(R.id.tvPoiTitle);
        descriptionView = (CustomTextView) findViewById(R.id.tvPoiDescription);
        poiIdView = (CustomTextView) findViewById(R.id.tvPoiId);
        actionButton = (CustomButton) findViewById(R.id.btnPoiAction);

        actionButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        // Back and touches outside cancel the dialog, and cancel reports the secondary action
        // here. dismiss() does not fire this listener, so closing by the icon reports only once,
        // from onClick.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onSecondaryAction();
                }
            }
        });

        // Last, after every view lookup, so bindPoi can rely on all the fields being set.
        bindPoi();
    }

    /**
     * Fills the header, texts and button from the point of interest.
     */
    public abstract void bindPoi();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPoiAction) {
            // Dismisses first, then reports. If the activity is finishing the dismissal is
            // skipped, but the listener is still told.
            dismissSafely();
            if (listener != null) {
                listener.onPrimaryAction();
            }
        } else if (id == R.id.ivPoiClose) {
            dismissSafely();
            if (listener != null) {
                listener.onSecondaryAction();
            }
        }
    }

    /**
     * Does nothing when the activity is finishing or the dialog is not showing.
     */
    public void dismissSafely() {
        // Guards against dismissing over a finishing activity or dismissing twice.
        if (activity != null && !activity.isFinishing() && isShowing()) {
            dismiss();
        }
    }

    /**
     * What the user did with a point of interest offered as pickup or dropoff.
     */
    public interface PoiSelectionListener {
        /** The POI was chosen (the action button). */
        void onPrimaryAction();

        /** The POI dialog was closed without choosing it. */
        void onSecondaryAction();

        /**
         * No POI dialog could be offered for the selected marker. By default this is handled
         * like closing the dialog without a choice.
         */
        default void onPoiSelectionCanceled() {
            // Closing and failing to offer a dialog then lead to the same handling unless an
            // implementer overrides this.
            onSecondaryAction();
        }
    }
}
