/*
 * Builds a yes/no message dialog about the scope of a change: the caller's message becomes the
 * title and the two explanations are joined into the body. Each answer calls both callbacks of its
 * side, one for editing and one for cancelling, and the listener's interface gives every callback
 * an empty default, so an editing flow overrides the edit pair and a cancelling flow the cancel
 * pair, and the other call does nothing. The optional icon is stored at construction and attached
 * in onCreate, once the title view exists.
 */
package via.rider.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.TextView;

import singapore.lta.R;

import via.rider.components.MessageDialog;

/**
 * Asks whether a change to a ride of a recurring series applies to the whole series ("yes") or
 * to this ride only ("no"). The message says what is changed; the two explanations say what each
 * answer means. The same dialog serves editing and cancelling: a listener implements the pair of
 * callbacks for its flow.
 */
public class EditScopeDialog extends MessageDialog {

    @DrawableRes
    private final int iconRes;

    /**
     * @param iconRes an icon shown above the message, or 0 for none
     */
    public EditScopeDialog(@NonNull Activity activity, @NonNull final EditScopeListener listener, String message,
                           String allExplanation, String singleExplanation, @DrawableRes int iconRes) {
        super(activity);
        // Kept until onCreate, because the title view does not exist while the constructor runs.
        this.iconRes = iconRes;
        withTitle(message);
        withMessage(join(allExplanation, singleExplanation));
        withCancelable(true);
        // Runs both "all" callbacks, the edit one first; only the overridden one has any effect.
        withPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
            listener.onEditAllInSeries();
            listener.onCancelAll();
        });
        // Runs both "single" callbacks, edit then cancel, in the same way.
        withNegativeButton(activity.getString(R.string.no), (dialog, which) -> {
            listener.onEditSingleRide();
            listener.onCancelSingle();
        });
    }

    /**
     * Example: ("A", "B") gives "A\nB"; ("", "B") gives "B"; ("A", null) gives "A". When both are
     * empty, second is returned as it is, which may be null.
     */
    private static String join(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + "\n" + second;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 marks "no icon", so the title keeps no drawable.
        if (iconRes != 0) {
            ((TextView) findViewById(R.id.tvDialogTitle)).setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        }
    }

    /**
     * The rider's answer. Editing flows implement the edit pair, cancelling flows the cancel pair.
     */
    public interface EditScopeListener {
        /** Edit every ride of the series. */
        default void onEditAllInSeries() {
        }

        /** Edit this ride only. */
        default void onEditSingleRide() {
        }

        /** Cancel every ride of the series. */
        default void onCancelAll() {
        }

        /** Cancel this ride only. */
        default void onCancelSingle() {
        }
    }
}
